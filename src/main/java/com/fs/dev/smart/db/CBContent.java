/*
 * Holds one balance entry: a reference split by setCBRefer into type, date and number, four rule
 * strings, an amount, a havestock flag and four matured amounts. The class only stores and returns
 * values and does no arithmetic. JRPMContent.setRefer borrows a throwaway instance to split its
 * own references, and the tests build entries with setCBRefer plus the setters before handing them
 * to ProcedureUnity.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Class CBContent
 *
 * One balance entry, as a jcbl row holds it.
 */
public class CBContent
{
    /**
     * The three reference parts have no setters; setCBRefer is the only way to fill them, and they
     * stay null until it is called.
     */
    private String cbreftype;
    private Date cbrefdate;
    private String cbrefno;
    /**
     * Rule strings are kept as given and not parsed here; the tests pass forms such as "F -1", "M
     * 1", "F+1" and "C 1".
     */
    private String cashrule;
    private String margrule;
    private String availrule;
    private String availmargrule;
    /**
     * Amount of the entry; nothing here rejects a null.
     */
    private BigDecimal amt;
    /**
     * Kept as text; the tests pass "0" or "1".
     */
    private String havestock;
    /**
     * The four matured figures, stored and returned unchanged.
     */
    private BigDecimal matcashamt;
    private BigDecimal matmargamt;
    private BigDecimal matavail;
    private BigDecimal matavailmarg;

    /**
     * Constructor CBContent
     *
     */
    public CBContent()
    {
    }

    /**
     * Method setCBRefer
     *
     * Splits a reference such as "DH-20110707-00005" into cbreftype "DH", cbrefdate 2011-07-07
     * and cbrefno "00005".
     *
     * @param sRefer
     *
     */
    public void setCBRefer(String sRefer)
    {
        // String.split takes a regex, but "-" has no special meaning in one. Input with fewer than
        // three parts throws ArrayIndexOutOfBoundsException and null throws NullPointerException;
        // parts after the third are ignored, so "DH-20110707-00005-X" still gives number "00005".
        String[] sParts = sRefer.split("-");

        cbreftype = sParts[0];
        // BASIC_ISO_DATE reads yyyyMMdd, so "20110707" becomes 2011-07-07; a malformed date throws
        // DateTimeParseException after cbreftype has already been replaced, leaving the entry
        // partly updated.
        cbrefdate = Date.valueOf(LocalDate.parse(sParts[1], DateTimeFormatter.BASIC_ISO_DATE));
        cbrefno = sParts[2];
    }

    /**
     * Method getCbreftype
     *
     */
    public String getCbreftype()
    {
        return cbreftype;
    }

    /**
     * Method getCbrefdate
     *
     */
    public Date getCbrefdate()
    {
        return cbrefdate;
    }

    /**
     * Method getCbrefno
     *
     */
    public String getCbrefno()
    {
        return cbrefno;
    }

    /**
     * Method getCashrule
     *
     */
    public String getCashrule()
    {
        return cashrule;
    }

    /**
     * Method setCashrule
     *
     */
    public void setCashrule(String cashrule)
    {
        this.cashrule = cashrule;
    }

    /**
     * Method getMargrule
     *
     */
    public String getMargrule()
    {
        return margrule;
    }

    /**
     * Method setMargrule
     *
     */
    public void setMargrule(String margrule)
    {
        this.margrule = margrule;
    }

    /**
     * Method getAvailrule
     *
     */
    public String getAvailrule()
    {
        return availrule;
    }

    /**
     * Method setAvailrule
     *
     */
    public void setAvailrule(String availrule)
    {
        this.availrule = availrule;
    }

    /**
     * Method getAvailmargrule
     *
     */
    public String getAvailmargrule()
    {
        return availmargrule;
    }

    /**
     * Method setAvailmargrule
     *
     */
    public void setAvailmargrule(String availmargrule)
    {
        this.availmargrule = availmargrule;
    }

    /**
     * Method getAmt
     *
     */
    public BigDecimal getAmt()
    {
        return amt;
    }

    /**
     * Method setAmt
     *
     */
    public void setAmt(BigDecimal amt)
    {
        this.amt = amt;
    }

    /**
     * Method getHavestock
     *
     */
    public String getHavestock()
    {
        return havestock;
    }

    /**
     * Method setHavestock
     *
     */
    public void setHavestock(String havestock)
    {
        this.havestock = havestock;
    }

    /**
     * Method getMatcashamt
     *
     */
    public BigDecimal getMatcashamt()
    {
        return matcashamt;
    }

    /**
     * Method setMatcashamt
     *
     */
    public void setMatcashamt(BigDecimal matcashamt)
    {
        this.matcashamt = matcashamt;
    }

    /**
     * Method getMatmargamt
     *
     */
    public BigDecimal getMatmargamt()
    {
        return matmargamt;
    }

    /**
     * Method setMatmargamt
     *
     */
    public void setMatmargamt(BigDecimal matmargamt)
    {
        this.matmargamt = matmargamt;
    }

    /**
     * Method getMatavail
     *
     */
    public BigDecimal getMatavail()
    {
        return matavail;
    }

    /**
     * Method setMatavail
     *
     */
    public void setMatavail(BigDecimal matavail)
    {
        this.matavail = matavail;
    }

    /**
     * Method getMatavailmarg
     *
     */
    public BigDecimal getMatavailmarg()
    {
        return matavailmarg;
    }

    /**
     * Method setMatavailmarg
     *
     */
    public void setMatavailmarg(BigDecimal matavailmarg)
    {
        this.matavailmarg = matavailmarg;
    }
}

package com.fs.dev.smart.db;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class JRPMContent
 *
 * A jrpm row: the reference that the runner is asked about and the customer it belongs to.
 */
public class JRPMContent
{
    private String rpreftype;
    private Date rprefdate;
    private String rprefno;
    private String account;
    private String custacct;
    private String custcode;
    private String xchgmkt;
    private Date effdate;

    /**
     * Constructor JRPMContent
     *
     */
    public JRPMContent()
    {
    }

    /**
     * Method setRefer
     *
     * Splits a reference such as "RV-20110707-00005" in the same form as an entry's reference.
     *
     * @param sRefer
     *
     */
    public void setRefer(String sRefer)
    {
        CBContent oRefer = new CBContent();

        oRefer.setCBRefer(sRefer);
        rpreftype = oRefer.getCbreftype();
        rprefdate = oRefer.getCbrefdate();
        rprefno = oRefer.getCbrefno();
    }

    /**
     * Method fetchResult
     *
     * Takes the customer account, customer code, exchange market and effective date from the
     * current row; the account stays as set.
     *
     * @param oRS
     *
     */
    public void fetchResult(ResultSet oRS) throws SQLException
    {
        custacct = oRS.getString("s_custacct");
        custcode = oRS.getString("s_custcode");
        xchgmkt = oRS.getString("s_xchgmkt");
        effdate = oRS.getDate("s_effdate");
    }

    /**
     * Method setAccount
     *
     */
    public void setAccount(String account)
    {
        this.account = account;
    }

    /**
     * Method getAccount
     *
     */
    public String getAccount()
    {
        return account;
    }

    /**
     * Method getRpreftype
     *
     */
    public String getRpreftype()
    {
        return rpreftype;
    }

    /**
     * Method getRprefdate
     *
     */
    public Date getRprefdate()
    {
        return rprefdate;
    }

    /**
     * Method getRprefno
     *
     */
    public String getRprefno()
    {
        return rprefno;
    }

    /**
     * Method getCustacct
     *
     */
    public String getCustacct()
    {
        return custacct;
    }

    /**
     * Method getCustcode
     *
     */
    public String getCustcode()
    {
        return custcode;
    }

    /**
     * Method getXchgmkt
     *
     */
    public String getXchgmkt()
    {
        return xchgmkt;
    }

    /**
     * Method getEffdate
     *
     */
    public Date getEffdate()
    {
        return effdate;
    }
}

/*
 * Works out how a customer's settlement amounts split between cash and margin balances, and
 * between available and available-margin balances, by replaying ledger entries on top of a stored
 * balance snapshot. cbFindBF walks back from a date to an hmcbl snapshot, trying to get clear of
 * the open jcbl entries that span it, then adds the effect of the entries due between that
 * snapshot and the date. findMatBal starts from that result and replays the entries due on the
 * effective date until it reaches one target entry, whose four shares it returns. findMatCoBal
 * does the same from an hmcbls snapshot, replaying jcbls entries whose rules come from tcbr, and
 * marks an unreached target with -1. cbFindMatBal and cbFindMatBal2 hold the split rules for a
 * single entry; of the two, only the first reads a minimum margin balance from tcc2.
 */
package com.fs.dev.smart.store;

import com.fs.bean.EntityData;
import com.fs.bean.misc.KnSQL;
import com.fs.bean.util.AccessorBean;
import com.fs.bean.util.BeanFormat;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalBean;
import com.fs.dev.smart.db.CBContent;
import com.fs.dev.smart.db.JRPMContent;
import com.fs.dev.smart.utils.KnUtility;
import com.fs.dev.smart.utils.LibraryUnity;
import com.fs.interfaces.RelatableInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ProcedureUnity extends StoreUnity {
    /**
     * Shared helper for parsing decimal columns and for the date comparisons, month-end and
     * bank-date lookups used throughout.
     */
    private BeanUtility butil = new BeanUtility();

    public ProcedureUnity() {
    }

    /**
     * Links this store to a parent relatable through StoreUnity.
     */
    public ProcedureUnity(RelatableInterface parent) {
        super(parent);
    }

    /**
     * Returns the cash, margin, available and available-margin balances as they stand just before
     * pdate. It first takes the newest hmcbl snapshot before pdate that is not a month-end
     * posting. While an open jcbl entry spans that snapshot date, it steps back to an earlier
     * snapshot, until no entry spans it or a step finds nothing earlier. It then replays the jcbl
     * entries due after the start and before pdate, asks cbFindMatBal or cbFindMatBal2 for each
     * entry's shares and adds them to the balances with each rule's factor.
     */
    public EntityData cbFindBF(Connection connection,String custacct,
                               String custcode,String account,
                               String xchgmkt,Date pdate) throws Exception {
        EntityData e = new EntityData();
        e.addSchema("cashbalance",Types.DECIMAL);
        e.addSchema("margbalance",Types.DECIMAL);
        e.addSchema("availbalance",Types.DECIMAL);
        e.addSchema("availmargbalance",Types.DECIMAL);
        e.setRelatable(this);
        e.init(getGlobal());
        // Running balances: hmcbl rows overwrite them and the replay below adds to them.
        BigDecimal imgbalance     = new BigDecimal(0.00);
        BigDecimal advbalance     = new BigDecimal(0.00);
        BigDecimal cashbalance    = new BigDecimal(0.00);
        BigDecimal margbalance    = new BigDecimal(0.00);
        BigDecimal availbalance   = new BigDecimal(0.00);
        BigDecimal availmargbalance = new BigDecimal(0.00);
        KnUtility util = new KnUtility();
        BigDecimal _matcashamt  = new BigDecimal(0.00);
        BigDecimal _matmargamt  = new BigDecimal(0.00);
        BigDecimal _matavailamt   = new BigDecimal(0.00);
        BigDecimal _matavailmargamt = new BigDecimal(0.00);
        // fdate keeps the requested date as the fixed upper bound. sdate becomes the snapshot date
        // and starts at pdate, so it still has a value when no row is found.
        Date fdate  = pdate;
        Date sdate  = pdate;
        // The snapshot search window runs from util.minus(pdate,40) up to, but not including,
        // todate.
        Date begindate = util.minus(pdate,40);
        Date todate = pdate;
        // Set only when a snapshot row passes the month-end checks; if it ends false, the balances
        // are reset to zero below.
        boolean foundflag = false;
        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_postdate,s_imgbalance,s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
        knsql.append("from hmcbl ");
        knsql.append("where s_account = ?account ");
        knsql.append("and s_xchgmkt = ?xchgmkt ");
        knsql.append("and s_postdate >= ?begindate and s_postdate < ?todate ");
        knsql.append("order by s_postdate desc");
        knsql.setParameter("account",account);
        knsql.setParameter("xchgmkt",xchgmkt);
        knsql.setParameter("begindate",begindate);
        knsql.setParameter("todate",todate);
        // Rows come newest first, so the first row that passes the checks is the latest usable
        // snapshot before todate.
        ResultSet rs = knsql.executeQuery(connection);
        while (rs.next()) {
            sdate = rs.getDate("s_postdate");
            // Balances are read before the checks, but values from a skipped row never survive: a
            // later accepted row overwrites them, or the !foundflag branch zeroes them.
            imgbalance = butil.parseBigDecimal(rs.getString("s_imgbalance"));
            advbalance = butil.parseBigDecimal(rs.getString("s_advbalance"));
            cashbalance = butil.parseBigDecimal(rs.getString("s_cashbalance"));
            margbalance = butil.parseBigDecimal(rs.getString("s_margbalance"));
            availbalance = butil.parseBigDecimal(rs.getString("s_availbalance"));
            availmargbalance = butil.parseBigDecimal(rs.getString("s_availmargbalance"));
            if (sdate == null) continue;
            //  skip postings on the last calendar day or last bank day of a month
            java.util.Date ldate = butil.getLastDateOfMonth(sdate);
            if (butil.compareDate(sdate,ldate) == 0) continue;
            java.util.Date bdate = butil.getBankDate(ldate,0);
            if (butil.compareDate(sdate,bdate) != 0) {
                foundflag = true;
                break;
            }
        }
        close(rs);
        // xdate holds the sdate from the previous pass, and the loop ends when a pass leaves sdate
        // where it was. tdate becomes the earliest date among the entries spanning sdate.
        Date xdate = null;
        Date tdate = null;
        Date tdate2 = null;
        // Each pass asks jcbl whether any open entry spans sdate. If one does, it searches for a
        // snapshot before the earliest date of those entries.
        while (butil.compareDate(sdate,xdate) != 0) {
            boolean exitflag = false;
            knsql.clear();
            knsql.append("select min(s_cbrefdate) as minrefdate,min(s_duedate) as minduedate ");
            knsql.append("from jcbl ");
            knsql.append("where s_custacct = ?custacct ");
            knsql.append("and s_custcode = ?custcode ");
            // AND binds tighter than OR, so this keeps entries whose s_transtype2 sorts at or
            // above 'I', plus those with transtype1 '6' and transtype2 '4'.
            knsql.append("and (s_transtype2 >= 'I' or s_transtype1 = '6' and s_transtype2 = '4') ");
            knsql.append("and s_delflag = '0' and s_cbrefdate <> s_duedate ");
            // The two between tests accept an entry whose due date precedes its reference date as
            // well as one whose due date follows it, so sdate counts as inside either way.
            knsql.append("and (?sdate1 between s_cbrefdate and s_duedate or ?sdate2 between s_duedate and s_cbrefdate) ");
            knsql.setParameter("custacct",custacct);
            knsql.setParameter("custcode",custcode);
            knsql.setParameter("sdate1",sdate);
            knsql.setParameter("sdate2",sdate);
            rs = knsql.executeQuery(connection);
            // The min() query returns one row. A null minrefdate means no entry spans sdate, so
            // the current snapshot stands and the loop exits.
            while (rs.next()) {
                tdate = rs.getDate("minrefdate");
                tdate2 = rs.getDate("minduedate");
                if (tdate == null) {
                    tdate = sdate;
                    exitflag = true;
                    break;
                }
                // The earlier of the two minimums is taken, because an entry's due date may
                // precede its reference date. Example: minrefdate 10 March and minduedate 7 March
                // give tdate 7 March.
                if (butil.compareDate(tdate,tdate2) > 0) {
                    tdate = tdate2;
                }
                // Every spanning entry has a date no later than sdate, so tdate can equal pdate
                // only while sdate is still pdate, that is, when no snapshot was found. Stepping
                // back once lets the search below run with todate before pdate.
                if (butil.compareDate(tdate,fdate) == 0) {
                    tdate = util.minus(tdate,1);
                }
            }
            close(rs);
            if (exitflag) break;

            // Recording sdate before the search lets the loop condition see whether this pass
            // moved it. A search that returns no rows leaves sdate unchanged and ends the loop.
            xdate = sdate;
            if (butil.compareDate(tdate,fdate) != 0) {
                foundflag = false;
                // The new window is util.minus(tdate,40) up to tdate, so any snapshot found
                // predates the earliest date of the entries that spanned the old one.
                begindate = util.minus(tdate,40);
                todate = tdate;
                knsql.clear();
                knsql.append ("select s_postdate,s_imgbalance,s_advbalance,s_cashbalance,s_availbalance,s_margbalance,s_availmargbalance ");
                knsql.append("from hmcbl ");
                knsql.append("where s_account = ?account ");
                knsql.append("and s_xchgmkt = ?xchgmkt ");
                knsql.append("and s_postdate >= ?begindate and s_postdate < ?todate ");
                knsql.append("order by s_postdate desc");
                knsql.setParameter("account",account);
                knsql.setParameter("xchgmkt",xchgmkt);
                knsql.setParameter("begindate",begindate);
                knsql.setParameter("todate",todate);
                rs = knsql.executeQuery(connection);
                while (rs.next()) {
                    sdate = rs.getDate("s_postdate");
                    imgbalance = butil.parseBigDecimal(rs.getString("s_imgbalance"));
                    advbalance = butil.parseBigDecimal(rs.getString("s_advbalance"));
                    cashbalance = butil.parseBigDecimal(rs.getString("s_cashbalance"));
                    margbalance = butil.parseBigDecimal(rs.getString("s_margbalance"));
                    availbalance = butil.parseBigDecimal(rs.getString("s_availbalance"));
                    availmargbalance = butil.parseBigDecimal(rs.getString("s_availmargbalance"));
                    // Same month-end filter as the first search, written as nested tests instead
                    // of continue.
                    if (sdate != null) {
                        java.util.Date ldate = butil.getLastDateOfMonth(sdate);
                        if (butil.compareDate(sdate,ldate) != 0) {
                            java.util.Date bdate = butil.getBankDate(ldate,0);
                            if (butil.compareDate(sdate,bdate) != 0) {
                                foundflag = true;
                                break;
                            }
                        }
                    }
                }
                close(rs);
            }
        }

        // Without a usable snapshot, the replay starts from zero balances one util.minus step
        // before the earlier of sdate and tdate. Example: sdate 5 March and tdate 7 March give a
        // start of 4 March.
        if (!foundflag) {
            if (butil.compareDate(sdate,tdate) < 0) {
                sdate = util.minus(sdate,1);
            }
            else {
                sdate = util.minus(tdate,1);
            }
            imgbalance = new BigDecimal(0.00);
            advbalance = new BigDecimal(0.00);
            cashbalance = new BigDecimal(0.00);
            margbalance = new BigDecimal(0.00);
            availbalance = new BigDecimal(0.00);
            availmargbalance = new BigDecimal(0.00);
        }
        // A null left by hmcbl parsing becomes zero, so the additions below never meet a null.
        if (imgbalance == null) {
            imgbalance = new BigDecimal(0.00);
        }
        if (advbalance == null) {
            advbalance = new BigDecimal(0.00);
        }
        if (cashbalance == null) {
            cashbalance = new BigDecimal(0.00);
        }
        if (margbalance == null) {
            margbalance = new BigDecimal(0.00);
        }
        if (availbalance == null) {
            availbalance = new BigDecimal(0.00);
        }
        if (availmargbalance == null) {
            availmargbalance = new BigDecimal(0.00);
        }
        // Account type "6" selects cbFindMatBal, which reads the minimum margin balance, and
        // limits the replay to entries referenced after the start date. Other types use
        // cbFindMatBal2 and replay every entry due in the window.
        boolean cbmargin = isCustAcct("CBMARGIN",custacct);
        knsql.clear();
        knsql.append("select s_cbreftype,s_cashrule,s_margrule,s_availrule,s_availmargrule,s_amt,s_duedate,s_havestock,s_seqno,s_cbrefdate ");
        knsql.append("from jcbl ");
        knsql.append("where s_custacct = ?custacct and s_custcode = ?custcode ");
        // Both bounds are strict, so entries due on the start date or on pdate itself are not
        // replayed here. findMatBal replays those due on its effective date after calling this
        // method.
        knsql.append("and s_duedate > ?sdate and s_duedate < ?fdate ");
        knsql.append("and s_delflag  = '0' and s_xchgmkt = ?xchgmkt ");
        // Order matters: each entry's shares depend on the balances left by the entries before it,
        // so the replay follows due date, then sequence number.
        knsql.append("order by s_duedate,s_seqno ");
        knsql.setParameter("custacct",custacct);
        knsql.setParameter("custcode",custcode);
        knsql.setParameter("sdate",sdate);
        knsql.setParameter("fdate",fdate);
        knsql.setParameter("xchgmkt",xchgmkt);
        rs = knsql.executeQuery(connection);
        while (rs.next()) {
            Date cbrefdate = rs.getDate("s_cbrefdate");
            // For type "6" accounts, an entry referenced on or before the start date is skipped,
            // because compareDate must be above zero.
            if ((cbmargin && butil.compareDate(cbrefdate,sdate) > 0) || !cbmargin) {
                // Shares are reset for each entry, so an empty or null split result leaves no
                // earlier entry's shares behind.
                _matcashamt = new BigDecimal(0.00);
                _matmargamt = new BigDecimal(0.00);
                _matavailamt = new BigDecimal(0.00);
                _matavailmargamt = new BigDecimal(0.00);
                String cbreftype = rs.getString("s_cbreftype");
                String cashrule = rs.getString("s_cashrule");
                String margrule = rs.getString("s_margrule");
                String availrule = rs.getString("s_availrule");
                String availmargrule = rs.getString("s_availmargrule");
                BigDecimal amt = butil.parseBigDecimal(rs.getString("s_amt"));
                String havestock = rs.getString("s_havestock");
                EntityData cb = null;
                if (cbmargin) {
                    // The running balances are passed in, and pdate rather than the entry's own
                    // date is the date for the minimum margin lookup.
                    cb = cbFindMatBal (connection,cbreftype,cashrule,margrule,availrule,availmargrule,amt,havestock,cashbalance,margbalance,availbalance,availmargbalance,pdate);
                }
                else {
                    cb = cbFindMatBal2(connection,cbreftype,cashrule,margrule,availrule,availmargrule,amt,havestock,cashbalance,margbalance,availbalance,availmargbalance,pdate);
                }
                if (!(cb == null || cb.isEmpty())) {
                    _matcashamt = cb.getBigDecimal("matcashamt");
                    _matmargamt = cb.getBigDecimal("matmargamt");
                    _matavailamt = cb.getBigDecimal("matavailamt");
                    _matavailmargamt = cb.getBigDecimal("matavailmargamt");
                }
                if (cashrule == null) cashrule = "";
                if (margrule == null) margrule = "";
                if (availrule == null) availrule = "";
                if (availmargrule == null) availmargrule = "";
                // Each rule's factor is the trimmed text that util.subStr(rule,2,3) returns,
                // parsed as a BigDecimal, with blank taken as 0. The share times that factor is
                // added to the balance. Example: a factor of -1 on a cash share of 300 lowers
                // cashbalance by 300, and a blank factor changes nothing. Non-numeric text makes
                // new BigDecimal throw NumberFormatException.
                if (!"".equals(cashrule) && _matcashamt != null) {
                    String astr = util.subStr(cashrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                }
                if (!"".equals(margrule) && _matmargamt != null) {
                    String astr = util.subStr(margrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                }
                if (!"".equals(availrule) && _matavailamt != null) {
                    String astr = util.subStr(availrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                }
                if (!"".equals(availmargrule) && _matavailmargamt != null) {
                    String astr = util.subStr(availmargrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                }
            }
        }
        close(rs);
        // Only the four balances are returned. When there is no snapshot and no entry to replay,
        // all four are zero.
        e.setBigDecimal("cashbalance",cashbalance);
        e.setBigDecimal("margbalance",margbalance);
        e.setBigDecimal("availbalance",availbalance);
        e.setBigDecimal("availmargbalance",availmargbalance);
        return e;
    }

    /**
     * Adapter that unpacks a CBContent. Its stored mat cash, margin, available and
     * available-margin amounts are passed as the four balances, and its reference date is the date
     * for the minimum margin lookup.
     */
    public EntityData cbFindMatBal(Connection connection,CBContent cbcon)
                                               throws Exception {
        return cbFindMatBal(connection,
        cbcon.getCbreftype(),
        cbcon.getCashrule(),
        cbcon.getMargrule(),
        cbcon.getAvailrule(),
        cbcon.getAvailmargrule(),
        cbcon.getAmt(),
        cbcon.getHavestock(),
        cbcon.getMatcashamt(),
        cbcon.getMatmargamt(),
        cbcon.getMatavail(),
        cbcon.getMatavailmarg(),
        cbcon.getCbrefdate());
    }

    /**
     * Splits one entry's amount into a cash share and a margin share, and separately into an
     * available share and an available-margin share, from the entry's four rules and the current
     * balances. The first character of the cash (or available) rule picks the side filled first:
     * 'F' fills the cash side, anything else fills the margin side, and the other side gets the
     * rest. Balance updates made here reassign local parameters only, so callers apply the factors
     * to their own balances.
     */
    public EntityData cbFindMatBal(Connection connection,String mcbreftype,String cashrule,String margrule,String availrule,String availmargrule,BigDecimal amt,String havestock,BigDecimal cashbalance,BigDecimal margbalance,BigDecimal availbalance,BigDecimal availmargbalance,Date pdate) throws Exception {
        EntityData e = new EntityData();
        e.addSchema("matcashamt",Types.DECIMAL);
        e.addSchema("matmargamt",Types.DECIMAL);
        e.addSchema("matavailamt",Types.DECIMAL);
        e.addSchema("matavailmargamt",Types.DECIMAL);
        e.setRelatable(this);
        e.init(getGlobal());
        BigDecimal zero = new BigDecimal(0.00);
        BigDecimal _matcashamt = new BigDecimal(0.00);
        BigDecimal _matmargamt = new BigDecimal(0.00);
        BigDecimal _matavailamt = new BigDecimal(0.00);
        BigDecimal _matavailmargamt = new BigDecimal(0.00);
        // Minimum margin balance from tcc2. It stays zero when no MINMARGBALANCE row is in effect.
        BigDecimal _minmargbal = new BigDecimal(0.00);
        // A zero or null amount on any type other than "TR" skips the work, and all four shares
        // are returned as zero.
        if ((amt != null && amt.compareTo(zero) != 0) || "TR".equals(mcbreftype)) {
            KnSQL knsql = new KnSQL(this);
            knsql.append("select * from tcc2 ");
            knsql.append("where s_colname='MINMARGBALANCE' ");
            // With a pdate, only rows in effect by then, or without a date, count. Only the first
            // row of the descending order is read.
            if (pdate != null) {
                knsql.append("and (s_effdate <= ?effdate or s_effdate is null) ");
                knsql.setParameter("effdate",pdate);
            }
            knsql.append("order by s_effdate desc");
            ResultSet rs = knsql.executeQuery(connection);
            if (rs.next()) {
                String colval = rs.getString("s_colval");
                if (colval == null) {
                    colval = "0";
                }
                // A non-numeric s_colval makes new BigDecimal throw, which fails the whole call.
                _minmargbal = new BigDecimal(colval);
            }
            close(rs);
            if (amt == null) {
                amt = new BigDecimal(0.00);
            }
            if (cashbalance == null) {
                cashbalance = new BigDecimal(0.00);
            }
            if (margbalance == null) {
                margbalance = new BigDecimal(0.00);
            }
            if (availbalance == null) {
                availbalance = new BigDecimal(0.00);
            }
            if (availmargbalance == null) {
                availmargbalance = new BigDecimal(0.00);
            }
            KnUtility util = new KnUtility();
            String _cashrule = cashrule == null ? "" : cashrule;
            String _margrule = margrule == null ? "" : margrule;
            String _availrule = availrule == null ? "" : availrule;
            String _availmargrule = availmargrule == null ? "" : availmargrule;
            // A split needs both rules of the pair. With only the cash rule, the whole amount is
            // the cash share; with only the margin rule, both shares stay zero.
            if (!"".equals(_cashrule) && !"".equals(_margrule)) {
                // Rules need at least two characters, since charAt(1) is read on whichever rule
                // leads.
                if (_cashrule.charAt(0) == 'F') {
                    // A '+' in the second position gives the whole amount to the cash side with no
                    // cap.
                    if (_cashrule.charAt(1) == '+') {
                        _matcashamt = amt.add(zero);
                    }
                    else {
                        // For "BU" and "EW" entries, the minimum margin balance is held back from
                        // the cash share unless the amount is below it. Example: amt 10000,
                        // minimum 2000 and cashbalance 5000 give 8000, which the cap below cuts to
                        // 5000, leaving a margin share of 5000.
                        if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                            if (amt.compareTo(_minmargbal) < 0) {
                                _matcashamt = amt.add(zero);
                            }
                            else {
                                _matcashamt = amt.subtract(_minmargbal);
                            }
                        }
                        else {
                            _matcashamt = amt.add(zero);
                        }
                        // The cash share is capped at the cash balance on hand; what is left of
                        // the amount goes to the margin side.
                        if (_matcashamt.compareTo(cashbalance) > 0) {
                            _matcashamt = cashbalance.add(zero);
                        }
                    }

                    String astr = util.subStr(_cashrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                    // The margin share is the remainder, so in this branch the two shares add up
                    // to amt.
                    _matmargamt = amt.subtract(_matcashamt);
                    astr = util.subStr(_margrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                }
                else {
                    // Margin side first: a '+' in the margin rule's second position gives it the
                    // whole amount.
                    if (_margrule.charAt(1) == '+') {
                        _matmargamt = amt.add(zero);
                    }
                    else {
                        // With stock ("1"), only the margin balance above the minimum can be used;
                        // without stock, the whole margin balance can. Example: margbalance 7000,
                        // minimum 2000 and amt 10000 give a margin share of 5000 and a cash share
                        // of 5000.
                        if ("1".equals(havestock)) {
                            if (margbalance.compareTo(_minmargbal) > 0) {
                                _matmargamt = margbalance.subtract(_minmargbal);
                            }
                            else {
                                _matmargamt = new BigDecimal(0.00);
                            }
                        }
                        else {
                            _matmargamt = margbalance.add(zero);
                        }
                        // Capping the margin share at amt keeps the cash remainder from going
                        // negative.
                        if (_matmargamt.compareTo(amt) > 0) {
                            _matmargamt = amt.add(zero);
                        }
                    }
                    String astr = util.subStr(_margrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                    _matcashamt = amt.subtract(_matmargamt);
                    astr = util.subStr(_cashrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                }
            }
            else if (!"".equals(_cashrule) && "".equals(_margrule)) {
                _matcashamt = amt.add(zero);
            }

            // The available pair repeats the same split against the available and available-margin
            // balances, independently of the cash pair.
            if (!"".equals(_availrule) && !"".equals(_availmargrule)) {
                if (_availrule.charAt(0) == 'F') {
                    if (_availrule.charAt(1) == '+') {
                        _matavailamt = amt.add(zero);
                    }
                    else {
                        if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                            if (amt.compareTo(_minmargbal) < 0) {
                                _matavailamt = amt.add(zero);
                            }
                            else {
                                _matavailamt = amt.subtract(_minmargbal);
                            }
                        }
                        else {
                            _matavailamt = amt.add(zero);
                        }
                        // The available share is capped at the available balance, and the rest
                        // goes to the available-margin side.
                        if (_matavailamt.compareTo(availbalance) > 0) {
                            _matavailamt = availbalance.add(zero);
                        }
                    }

                    String astr = util.subStr(_availrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                    // The available-margin share is the remainder, so in this branch the two
                    // shares add up to amt.
                    _matavailmargamt = amt.subtract(_matavailamt);
                    astr = util.subStr(_availmargrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                }
                else {
                    if (_availmargrule.charAt(1) == '+') {
                        _matavailmargamt = amt.add(zero);
                    }
                    else {
                        if ("1".equals(havestock)) {
                            // Same stock rule as the margin side: only the available-margin
                            // balance above the minimum counts when the entry has stock.
                            if (availmargbalance.compareTo(_minmargbal) > 0) {
                                _matavailmargamt = availmargbalance.subtract(_minmargbal);
                            }
                            else {
                                _matavailmargamt = new BigDecimal(0.00);
                            }
                        }
                        else {
                            _matavailmargamt = availmargbalance.add(zero);
                        }
                        if (_matavailmargamt.compareTo(amt) > 0) {
                            _matavailmargamt = amt.add(zero);
                        }
                    }
                    String astr = util.subStr(_availmargrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    BigDecimal avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                    _matavailamt = amt.subtract(_matavailmargamt);
                    astr = util.subStr(_availrule,2,3).trim();
                    if (astr.equals("")) astr = "0";
                    avalue = new BigDecimal(astr);
                    avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                }
            }
            else if (!"".equals(_availrule) && "".equals(_availmargrule)) {
                _matavailamt = amt.add(zero);
            }
        }
        e.setBigDecimal("matcashamt",_matcashamt);
        e.setBigDecimal("matmargamt",_matmargamt);
        e.setBigDecimal("matavailamt",_matavailamt);
        e.setBigDecimal("matavailmargamt",_matavailmargamt);

        return e;
    }
    /**
     * Same CBContent unpacking as the cbFindMatBal adapter, routed to cbFindMatBal2.
     */
    public EntityData cbFindMatBal2(Connection connection,CBContent cbcon)
                                               throws Exception {
        return cbFindMatBal2(connection,
        cbcon.getCbreftype(),
        cbcon.getCashrule(),
        cbcon.getMargrule(),
        cbcon.getAvailrule(),
        cbcon.getAvailmargrule(),
        cbcon.getAmt(),
        cbcon.getHavestock(),
        cbcon.getMatcashamt(),
        cbcon.getMatmargamt(),
        cbcon.getMatavail(),
        cbcon.getMatavailmarg(),
        cbcon.getCbrefdate());
    }

    /**
     * Same split as cbFindMatBal, but it runs for every amount, including zero or null (taken as
     * zero), and never reads tcc2, so the minimum margin balance stays zero. With that zero, "BU"
     * and "EW" entries hold nothing back, and an entry with stock can use the whole margin balance
     * when it is positive and nothing when it is zero or below.
     */
    public EntityData cbFindMatBal2(Connection connection,String mcbreftype,String cashrule,String margrule,String availrule,String availmargrule,BigDecimal amt,String havestock,BigDecimal cashbalance,BigDecimal margbalance,BigDecimal availbalance,BigDecimal availmargbalance,Date pdate) throws Exception {
        EntityData e = new EntityData();
        e.addSchema("matcashamt",Types.DECIMAL);
        e.addSchema("matmargamt",Types.DECIMAL);
        e.addSchema("matavailamt",Types.DECIMAL);
        e.addSchema("matavailmargamt",Types.DECIMAL);
        e.setRelatable(this);
        e.init(getGlobal());
        BigDecimal zero = new BigDecimal(0.00);
        BigDecimal _matcashamt = new BigDecimal(0.00);
        BigDecimal _matmargamt = new BigDecimal(0.00);
        BigDecimal _matavailamt = new BigDecimal(0.00);
        BigDecimal _matavailmargamt = new BigDecimal(0.00);
        // Stays at zero in this variant; the comparisons below still use it.
        BigDecimal _minmargbal = new BigDecimal(0.00);
        if (amt == null) {
            amt = new BigDecimal(0.00);
        }
        if (cashbalance == null) {
            cashbalance = new BigDecimal(0.00);
        }
        if (margbalance == null) {
            margbalance = new BigDecimal(0.00);
        }
        if (availbalance == null) {
            availbalance = new BigDecimal(0.00);
        }
        if (availmargbalance == null) {
            availmargbalance = new BigDecimal(0.00);
        }
        KnUtility util = new KnUtility();
        String _cashrule = cashrule == null ? "" : cashrule;
        String _margrule = margrule == null ? "" : margrule;
        String _availrule = availrule == null ? "" : availrule;
        String _availmargrule = availmargrule == null ? "" : availmargrule;
        // Cash side first when the cash rule starts with 'F'; otherwise margin side first, as in
        // cbFindMatBal.
        if (!"".equals(_cashrule) && !"".equals(_margrule)) {
            if (_cashrule.charAt(0) == 'F') {
                if (_cashrule.charAt(1) == '+') {
                    _matcashamt = amt.add(zero);
                }
                else {
                    if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                        // Both branches give amt here because the minimum is zero, so the
                        // cash-balance cap below is what limits the share. Example: amt 10000 with
                        // cashbalance 4000 gives a cash share of 4000 and a margin share of 6000.
                        if (amt.compareTo(_minmargbal) < 0) {
                            _matcashamt = amt.add(zero);
                        }
                        else {
                            _matcashamt = amt.subtract(_minmargbal);
                        }
                    }
                    else {
                        _matcashamt = amt.add(zero);
                    }
                    if (_matcashamt.compareTo(cashbalance) > 0) {
                        _matcashamt = cashbalance.add(zero);
                    }
                }

                String astr = util.subStr(_cashrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                _matmargamt = amt.subtract(_matcashamt);
                astr = util.subStr(_margrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
            }
            else {
                if (_margrule.charAt(1) == '+') {
                    _matmargamt = amt.add(zero);
                }
                else {
                    if ("1".equals(havestock)) {
                        // Example: with stock, margbalance 3000 and amt 5000 give a margin share
                        // of 3000 and a cash share of 2000. A margbalance of -500 gives 0 and
                        // 5000.
                        if (margbalance.compareTo(_minmargbal) > 0) {
                            _matmargamt = margbalance.subtract(_minmargbal);
                        }
                        else {
                            _matmargamt = new BigDecimal(0.00);
                        }
                    }
                    else {
                        _matmargamt = margbalance.add(zero);
                    }
                    if (_matmargamt.compareTo(amt) > 0) {
                        _matmargamt = amt.add(zero);
                    }
                }
                String astr = util.subStr(_margrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                _matcashamt = amt.subtract(_matmargamt);
                astr = util.subStr(_cashrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
            }
        }
        else if (!"".equals(_cashrule) && "".equals(_margrule)) {
            _matcashamt = amt.add(zero);
        }

        // The available pair follows the same steps against the available balances, with the same
        // two-character minimum on the leading rule.
        if (!"".equals(_availrule) && !"".equals(_availmargrule)) {
            if (_availrule.charAt(0) == 'F') {
                if (_availrule.charAt(1) == '+') {
                    _matavailamt = amt.add(zero);
                }
                else {
                    if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                        if (amt.compareTo(_minmargbal) < 0) {
                            _matavailamt = amt.add(zero);
                        }
                        else {
                            _matavailamt = amt.subtract(_minmargbal);
                        }
                    }
                    else {
                        _matavailamt = amt.add(zero);
                    }
                    if (_matavailamt.compareTo(availbalance) > 0) {
                        _matavailamt = availbalance.add(zero);
                    }
                }

                String astr = util.subStr(_availrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                _matavailmargamt = amt.subtract(_matavailamt);
                astr = util.subStr(_availmargrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
            }
            else {
                if (_availmargrule.charAt(1) == '+') {
                    _matavailmargamt = amt.add(zero);
                }
                else {
                    if ("1".equals(havestock)) {
                        if (availmargbalance.compareTo(_minmargbal) > 0) {
                            _matavailmargamt = availmargbalance.subtract(_minmargbal);
                        }
                        else {
                            _matavailmargamt = new BigDecimal(0.00);
                        }
                    }
                    else {
                        _matavailmargamt = availmargbalance.add(zero);
                    }
                    if (_matavailmargamt.compareTo(amt) > 0) {
                        _matavailmargamt = amt.add(zero);
                    }
                }
                String astr = util.subStr(_availmargrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                _matavailamt = amt.subtract(_matavailmargamt);
                astr = util.subStr(_availrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
            }
        }
        else if (!"".equals(_availrule) && "".equals(_availmargrule)) {
            _matavailamt = amt.add(zero);
        }

        e.setBigDecimal("matcashamt",_matcashamt);
        e.setBigDecimal("matmargamt",_matmargamt);
        e.setBigDecimal("matavailamt",_matavailamt);
        e.setBigDecimal("matavailmargamt",_matavailmargamt);

        return e;
    }

    /**
     * Appends this class and its revision marker to the text from the superclass.
     */
    public String fetchVersion() {
        return super.fetchVersion() + ProcedureUnity.class + "=$Revision$\n";
    }

    /**
     * Returns the four shares of one target entry, identified by cbreftype, cbrefdate and cbrefno
     * and due on effdate, plus the havestock flag recorded on it. Opening balances come from
     * cbFindBF as of effdate. The entries due that day are then replayed in sequence order, each
     * adding its shares to the balances, until the target is reached, so its shares reflect every
     * earlier entry of the day.
     */
    public EntityData findMatBal(Connection connection,
                             String custacct, String custcode,
                             String account, String xchgmkt,
                             String cbreftype, Date cbrefdate,
                             String cbrefno, Date effdate, Date yesterday,
                             String havestock) throws Exception {
        EntityData e = new EntityData();
        e.addSchema("matcashamt",Types.DECIMAL);
        e.addSchema("matmargamt",Types.DECIMAL);
        e.addSchema("matavailamt",Types.DECIMAL);
        e.addSchema("matavailmargamt",Types.DECIMAL);
        e.addSchema("havestock",Types.VARCHAR);
        e.setRelatable(this);
        e.init(getGlobal());
        BigDecimal zero = new BigDecimal(0.00);
        BigDecimal _matcashamt = new BigDecimal(0.00);
        BigDecimal _matmargamt = new BigDecimal(0.00);
        BigDecimal _matavailamt = new BigDecimal(0.00);
        BigDecimal _matavailmargamt = new BigDecimal(0.00);
        String _havestock = havestock;
        KnUtility util = new KnUtility();
        BigDecimal cashbalance   = new BigDecimal(0.00);
        BigDecimal margbalance   = new BigDecimal(0.00);
        BigDecimal availbalance  = new BigDecimal(0.00);
        BigDecimal availmargbalance = new BigDecimal(0.00);
        // cbFindBF leaves out entries due on effdate itself, which is why they are replayed here.
        EntityData bf = cbFindBF(connection,custacct,custcode,account,xchgmkt,effdate);
        if (!(bf == null || bf.isEmpty())) {
            cashbalance = bf.getBigDecimal("cashbalance");
            margbalance = bf.getBigDecimal("margbalance");
            availbalance = bf.getBigDecimal("availbalance");
            availmargbalance = bf.getBigDecimal("availmargbalance");
        }
        if (cashbalance == null) {
            cashbalance = new BigDecimal(0.00);
        }
        if (margbalance == null) {
            margbalance = new BigDecimal(0.00);
        }
        if (availbalance == null) {
            availbalance = new BigDecimal(0.00);
        }
        if (availmargbalance == null) {
            availmargbalance = new BigDecimal(0.00);
        }
        String mcbreftype = "";
        Date mcbrefdate = cbrefdate;
        // These hold their starting values until a row is read; the match test after the loop
        // decides whether shares are returned.
        String mcbrefno = "00000";
        boolean cbmargin = isCustAcct("CBMARGIN",custacct);

        KnSQL knsql = new KnSQL(this);
        knsql.append("select s_cbreftype,s_cbrefdate,s_cbrefno,s_cashrule,s_margrule,s_availrule,s_availmargrule,s_amt,s_duedate,s_seqno,s_havestock ");
        knsql.append("from jcbl ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_duedate = ?effdate ");
        knsql.append("and s_delflag = '0' ");
        knsql.append("and s_xchgmkt = ?xchgmkt ");
        knsql.append("order by s_seqno ");
        knsql.setParameter("custacct",custacct);
        knsql.setParameter("custcode",custcode);
        knsql.setParameter("effdate",effdate);
        knsql.setParameter("xchgmkt",xchgmkt);
        ResultSet rs = knsql.executeQuery(connection);
        // A row with a null reference type stops the replay, and the target then counts as not
        // found.
        while (rs.next()) {
            mcbreftype = rs.getString("s_cbreftype");
            mcbrefdate = rs.getDate("s_cbrefdate");
            mcbrefno = rs.getString("s_cbrefno");
            if (mcbreftype == null) break;
            _matcashamt = new BigDecimal(0.00);
            _matmargamt = new BigDecimal(0.00);
            _matavailamt = new BigDecimal(0.00);
            _matavailmargamt = new BigDecimal(0.00);
            String cashrule = rs.getString("s_cashrule");
            String margrule = rs.getString("s_margrule");
            String availrule = rs.getString("s_availrule");
            String availmargrule = rs.getString("s_availmargrule");
            BigDecimal amt = butil.parseBigDecimal(rs.getString("s_amt"));
            // The row's own havestock replaces the caller's and is returned when the target is
            // found.
            _havestock = rs.getString("s_havestock");
            EntityData cb = null;
            if (cbmargin) {
                // effdate is the date for the minimum margin lookup.
                cb = cbFindMatBal(connection,mcbreftype,cashrule,margrule,availrule,availmargrule,amt,_havestock,cashbalance,margbalance,availbalance,availmargbalance,effdate);
            }
            else {
                cb = cbFindMatBal2(connection,mcbreftype,cashrule,margrule,availrule,availmargrule,amt,_havestock,cashbalance,margbalance,availbalance,availmargbalance,effdate);
            }
            if (!(cb == null || cb.isEmpty())) {
                _matcashamt = cb.getBigDecimal("matcashamt");
                _matmargamt = cb.getBigDecimal("matmargamt");
                _matavailamt = cb.getBigDecimal("matavailamt");
                _matavailmargamt = cb.getBigDecimal("matavailmargamt");
            }
            if (cashrule == null) cashrule = "";
            if (margrule == null) margrule = "";
            if (availrule == null) availrule = "";
            if (availmargrule == null) availmargrule = "";
            // The target's own factors are applied too before the loop stops, though only its
            // shares leave this method.
            if (!"".equals(cashrule) && _matcashamt != null) {
                String astr = util.subStr(cashrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
            }
            if (!"".equals(margrule) && _matmargamt != null) {
                String astr = util.subStr(margrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
            }
            if (!"".equals(availrule) && _matavailamt != null) {
                String astr = util.subStr(availrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
            }
            if (!"".equals(availmargrule) && _matavailmargamt != null) {
                String astr = util.subStr(availmargrule,2,3).trim();
                if (astr.equals("")) astr = "0";
                BigDecimal avalue = new BigDecimal(astr);
                avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
            }

            // cbreftype and cbrefno are dereferenced here, so both must be non-null. The reference
            // date is matched through compareDate.
            if (cbreftype.equals(mcbreftype) && cbrefno.equals(mcbrefno) && (butil.compareDate(mcbrefdate,cbrefdate) == 0)) {
                break;
            }
        }
        close(rs);
        // A target not found among the day's entries yields zero shares and the caller's
        // havestock.
        if (!(cbreftype.equals(mcbreftype) && cbrefno.equals(mcbrefno) && (butil.compareDate(mcbrefdate,cbrefdate) == 0))) {
            _matcashamt = new BigDecimal(0.00);
            _matmargamt = new BigDecimal(0.00);
            _matavailamt = new BigDecimal(0.00);
            _matavailmargamt      = new BigDecimal(0.00);
            _havestock = havestock;
        }
        e.setBigDecimal("matcashamt",_matcashamt);
        e.setBigDecimal("matmargamt",_matmargamt);
        e.setBigDecimal("matavailamt",_matavailamt);
        e.setBigDecimal("matavailmargamt",_matavailmargamt);
        e.setString("havestock",_havestock);
        return e;
    }

    /**
     * Like findMatBal, but it starts from an hmcbls snapshot on the last posting date before
     * cbrefdate. It replays jcbls entries referenced after that date up to cbrefdate, with rules
     * looked up in tcbr for each entry. The caller's havestock governs every entry's split, and a
     * target that is not reached returns -1 for all four shares instead of zero.
     */
    public EntityData findMatCoBal(Connection connection,
                             String custacct, String custcode,
                             String account, String xchgmkt,
                             String cbreftype, Date cbrefdate,
                             String cbrefno, Date effdate, Date yesterday,
                             String havestock) throws Exception {
        EntityData e = new EntityData();
        e.addSchema("matcashamt",Types.DECIMAL);
        e.addSchema("matmargamt",Types.DECIMAL);
        e.addSchema("matavailamt",Types.DECIMAL);
        e.addSchema("matavailmargamt",Types.DECIMAL);
        e.addSchema("havestock",Types.VARCHAR);
        e.setRelatable(this);
        e.init(getGlobal());
        BigDecimal zero = new BigDecimal(0.00);
        // -1 marks not found. Shares are reset to zero for each entry, so a target that is found
        // never keeps this value.
        BigDecimal _matcashamt = new BigDecimal(-1.00);
        BigDecimal _matmargamt = new BigDecimal(-1.00);
        BigDecimal _matavailamt = new BigDecimal(-1.00);
        BigDecimal _matavailmargamt = new BigDecimal(-1.00);
        BigDecimal _minmargbal = new BigDecimal(0.00);
        KnUtility util = new KnUtility();
        BigDecimal imgbalance = new BigDecimal(0.00);
        BigDecimal advbalance = new BigDecimal(0.00);
        BigDecimal cashbalance = new BigDecimal(0.00);
        BigDecimal margbalance = new BigDecimal(0.00);
        BigDecimal availbalance = new BigDecimal(0.00);
        BigDecimal availmargbalance = new BigDecimal(0.00);

        // The minimum margin balance is read once, as of effdate, and used for every entry
        // replayed below.
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * from tcc2 ");
        knsql.append("where s_colname='MINMARGBALANCE' ");
        if (effdate != null) {
            knsql.append("and (s_effdate <= ?effdate or s_effdate is null) ");
            knsql.setParameter("effdate",effdate);
        }
        knsql.append("order by s_effdate desc");
        ResultSet rs = knsql.executeQuery(connection);
        if (rs.next()) {
            String colval = rs.getString("s_colval");
            if (colval == null) {
                colval = "0";
            }
            _minmargbal = new BigDecimal(colval);
        }
        close(rs);
        Date yesterday1 = null;
        knsql.clear();
        // The latest hmcbls posting date before cbrefdate becomes the snapshot date; this query
        // has no customer or account filter.
        knsql.append("select max(s_postdate) as maxdate from hmcbls where s_postdate < ?cbrefdate ");
        knsql.setParameter("cbrefdate",cbrefdate);
        rs = knsql.executeQuery(connection);
        if (rs.next()) {
            yesterday1 = rs.getDate("maxdate");
        }
        close(rs);
        if (yesterday1 != null) {
            yesterday = yesterday1;
        }
        else {
            // With no earlier posting, a given yesterday on or after cbrefdate is replaced by the
            // bank date one before cbrefdate, so the window below starts before cbrefdate. An
            // earlier yesterday is kept, and so is this one if getBankDate returns null.
            if (butil.compareDate(yesterday,cbrefdate) >= 0) {
                java.util.Date bankdate = butil.getBankDate(cbrefdate,-1);
                if (bankdate != null) {
                    yesterday = new Date(bankdate.getTime());
                }
            }
        }
        knsql.clear();
        knsql.append("select * from hmcbls ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_account  = ?account ");
        knsql.append("and s_xchgmkt  = ?xchgmkt ");
        knsql.append("and s_postdate = ?yesterday ");
        knsql.setParameter("custacct",custacct);
        knsql.setParameter("custcode",custcode);
        knsql.setParameter("account",account);
        knsql.setParameter("xchgmkt",xchgmkt);
        knsql.setParameter("yesterday",yesterday);
        // With no snapshot row for this customer, account and exchange market on that date, all
        // balances stay at zero.
        rs = knsql.executeQuery(connection);
        if (rs.next()) {
            imgbalance = butil.parseBigDecimal(rs.getString("s_imgbalance"));
            advbalance = butil.parseBigDecimal(rs.getString("s_advbalance"));
            cashbalance = butil.parseBigDecimal(rs.getString("s_cashbalance"));
            margbalance = butil.parseBigDecimal(rs.getString("s_margbalance"));
            availbalance = butil.parseBigDecimal(rs.getString("s_availbalance"));
            availmargbalance = butil.parseBigDecimal(rs.getString("s_availmargbalance"));
        }
        close(rs);
        if (imgbalance == null) {
            imgbalance = new BigDecimal(0.00);
        }
        if (advbalance == null) {
            advbalance = new BigDecimal(0.00);
        }
        if (cashbalance == null) {
            cashbalance = new BigDecimal(0.00);
        }
        if (margbalance == null) {
            margbalance = new BigDecimal(0.00);
        }
        if (availbalance == null) {
            availbalance = new BigDecimal(0.00);
        }
        if (availmargbalance == null) {
            availmargbalance = new BigDecimal(0.00);
        }

        String mcbreftype = "";
        Date mcbrefdate = cbrefdate;
        String mcbrefno = "00000";
        // The tcbr rule query is built once and re-run for each entry with fresh parameters.
        KnSQL knsql2 = new KnSQL(this);
        knsql2.append("select s_imgrule,s_advrule,s_cashrule,s_availrule,s_margrule,s_availmargrule ");
        knsql2.append("from tcbr ");
        knsql2.append("where s_cbreftype = ?cbreftype ");
        knsql2.append("and s_transtype1 = ?transtype1 ");
        knsql2.append("and s_transtype2 = ?transtype2 ");
        knsql2.append("and s_subtype = ?subtype ");
        knsql2.append("and s_reverseflag = '0' ");
        knsql.clear();
        // Entries are filtered by customer and account but not by exchange market, and taken in
        // sequence order over the half-open window (yesterday, cbrefdate].
        knsql.append("select s_cbreftype,s_cbrefdate,s_cbrefno,s_subtype,s_amt,s_seqno,s_transtype1,s_transtype2 ");
        knsql.append("from jcbls ");
        knsql.append("where s_custacct = ?custacct ");
        knsql.append("and s_custcode = ?custcode ");
        knsql.append("and s_account = ?account ");
        knsql.append("and (s_cbrefdate >  ?yesterday and s_cbrefdate <= ?cbrefdate) ");
        knsql.append("and s_delflag = '0' ");
        knsql.append("order by s_seqno ");
        knsql.setParameter("custacct",custacct);
        knsql.setParameter("custcode",custcode);
        knsql.setParameter("account",account);
        knsql.setParameter("yesterday",yesterday);
        knsql.setParameter("cbrefdate",cbrefdate);
        rs = knsql.executeQuery(connection);
        while (rs.next()) {
            mcbreftype = rs.getString("s_cbreftype");
            mcbrefdate = rs.getDate("s_cbrefdate");
            mcbrefno = rs.getString("s_cbrefno");
            // A null reference type ends the replay, and the target then counts as not found.
            if (mcbreftype == null) break;
            String subtype = rs.getString("s_subtype");
            String transtype1 = rs.getString("s_transtype1");
            String transtype2 = rs.getString("s_transtype2");
            BigDecimal amt = butil.parseBigDecimal(rs.getString("s_amt"));
            if (amt == null) amt = new BigDecimal(0.00);
            // Each entry's shares start at zero, so the target never reports an earlier entry's.
            _matcashamt = new BigDecimal(0.00);
            _matmargamt = new BigDecimal(0.00);
            _matavailamt = new BigDecimal(0.00);
            _matavailmargamt = new BigDecimal(0.00);
            knsql2.setParameter("cbreftype",mcbreftype);
            knsql2.setParameter("transtype1",transtype1);
            knsql2.setParameter("transtype2",transtype2);
            knsql2.setParameter("subtype",subtype);
            ResultSet rs2 = knsql2.executeQuery(connection);
            // Only non-reversing rules are looked up. An entry without a matching tcbr row has zero
            // shares and leaves the balances unchanged.
            if (rs2.next()) {
                String _imgrule = rs2.getString("s_imgrule");
                String _advrule = rs2.getString("s_advrule");
                String _cashrule = rs2.getString("s_cashrule");
                String _margrule = rs2.getString("s_margrule");
                String _availrule = rs2.getString("s_availrule");
                String _availmargrule = rs2.getString("s_availmargrule");
                if (_imgrule == null) {
                    _imgrule = "";
                }
                if (_advrule == null) {
                    _advrule = "";
                }
                if (_cashrule == null) {
                    _cashrule = "";
                }
                if (_margrule == null) {
                    _margrule = "";
                }
                if (_availrule == null) {
                    _availrule = "";
                }
                if (_availmargrule == null) {
                    _availmargrule = "";
                }

                // The split mirrors cbFindMatBal, using the caller's havestock for every entry and
                // the minimum read at the top.
                if (!"".equals(_cashrule) && !"".equals(_margrule)) {
                    if (_cashrule.charAt(0) == 'F') {
                        if (_cashrule.charAt(1) == '+') {
                            _matcashamt = amt.add(zero);
                        }
                        else {
                            // "BU" and "EW" entries hold back the minimum from the cash share,
                            // then the cash-balance cap applies, exactly as in cbFindMatBal.
                            if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                                if (amt.compareTo(_minmargbal) < 0) {
                                    _matcashamt = amt.add(zero);
                                }
                                else {
                                    _matcashamt = amt.subtract(_minmargbal);
                                }
                            }
                            else {
                                _matcashamt = amt.add(zero);
                            }
                            if (_matcashamt.compareTo(cashbalance) > 0) {
                                _matcashamt = cashbalance.add(zero);
                            }
                        }

                        String astr = util.subStr(_cashrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        BigDecimal avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                        _matmargamt = amt.subtract(_matcashamt);
                        astr = util.subStr(_margrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                    }
                    else {
                        if (_margrule.charAt(1) == '+') {
                            _matmargamt = amt.add(zero);
                        }
                        else {
                            // The caller's havestock is used here, not a flag from each entry as
                            // in findMatBal.
                            if ("1".equals(havestock)) {
                                if (margbalance.compareTo(_minmargbal) > 0) {
                                    _matmargamt = margbalance.subtract(_minmargbal);
                                }
                                else {
                                    _matmargamt = new BigDecimal(0.00);
                                }
                            }
                            else {
                                _matmargamt = margbalance.add(zero);
                            }
                            if (_matmargamt.compareTo(amt) > 0) {
                                _matmargamt = amt.add(zero);
                            }
                        }
                        String astr = util.subStr(_margrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        BigDecimal avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matmargamt); margbalance = margbalance.add(avalue);
                        _matcashamt = amt.subtract(_matmargamt);
                        astr = util.subStr(_cashrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matcashamt); cashbalance = cashbalance.add(avalue);
                    }
                }
                else if (!"".equals(_cashrule) && "".equals(_margrule)) {
                    _matcashamt = amt.add(zero);
                }

                // The available pair runs independently of the cash pair, against the available
                // balances.
                if (!"".equals(_availrule) && !"".equals(_availmargrule)) {
                    if (_availrule.charAt(0) == 'F') {
                        if (_availrule.charAt(1) == '+') {
                            _matavailamt = amt.add(zero);
                        }
                        else {
                            if ("BU".equals(mcbreftype) || "EW".equals(mcbreftype)) {
                                if (amt.compareTo(_minmargbal) < 0) {
                                    _matavailamt = amt.add(zero);
                                }
                                else {
                                    _matavailamt = amt.subtract(_minmargbal);
                                }
                            }
                            else {
                                _matavailamt = amt.add(zero);
                            }
                            if (_matavailamt.compareTo(availbalance) > 0) {
                                _matavailamt = availbalance.add(zero);
                            }
                        }

                        String astr = util.subStr(_availrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        BigDecimal avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                        _matavailmargamt = amt.subtract(_matavailamt);
                        astr = util.subStr(_availmargrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                    }
                    else {
                        if (_availmargrule.charAt(1) == '+') {
                            _matavailmargamt = amt.add(zero);
                        }
                        else {
                            if ("1".equals(havestock)) {
                                if (availmargbalance.compareTo(_minmargbal) > 0) {
                                    _matavailmargamt = availmargbalance.subtract(_minmargbal);
                                }
                                else {
                                    _matavailmargamt = new BigDecimal(0.00);
                                }
                            }
                            else {
                                _matavailmargamt = availmargbalance.add(zero);
                            }
                            if (_matavailmargamt.compareTo(amt) > 0) {
                                _matavailmargamt = amt.add(zero);
                            }
                        }
                        String astr = util.subStr(_availmargrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        BigDecimal avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matavailmargamt); availmargbalance = availmargbalance.add(avalue);
                        _matavailamt = amt.subtract(_matavailmargamt);
                        astr = util.subStr(_availrule,2,3).trim();
                        if (astr.equals("")) astr = "0";
                        avalue = new BigDecimal(astr);
                        avalue = avalue.multiply(_matavailamt); availbalance = availbalance.add(avalue);
                    }
                }
                else if (!"".equals(_availrule) && "".equals(_availmargrule)) {
                    _matavailamt = amt.add(zero);
                }
            }
            close(rs2);
            // The loop stops at the target, so later entries in the window never touch the
            // balances or the shares.
            if (cbreftype.equals(mcbreftype) && cbrefno.equals(mcbrefno) && (butil.compareDate(mcbrefdate,cbrefdate) == 0)) break;
        }
        close(rs);
        // Unreached target: all four shares are set back to -1.
        if (!(cbreftype.equals(mcbreftype) && cbrefno.equals(mcbrefno) && (butil.compareDate(mcbrefdate,cbrefdate) == 0))) {
            _matcashamt = new BigDecimal(-1.00);
            _matmargamt = new BigDecimal(-1.00);
            _matavailamt = new BigDecimal(-1.00);
            _matavailmargamt = new BigDecimal(-1.00);
        }
        e.setBigDecimal("matcashamt",_matcashamt);
        e.setBigDecimal("matmargamt",_matmargamt);
        e.setBigDecimal("matavailamt",_matavailamt);
        e.setBigDecimal("matavailmargamt",_matavailmargamt);
        // The caller's havestock is returned unchanged in every case.
        e.setString("havestock",havestock);
        return e;
    }

    /**
     * Fills the given JRPMContent from the jrpm row matching its reference type, date and number,
     * and returns the same object. With no match, this method leaves it as it was.
     */
    private JRPMContent getJRPM(Connection connection,JRPMContent jrpm) throws Exception {
        KnSQL knsql = new KnSQL(this);
        knsql.append("select * from jrpm ");
        knsql.append("where s_rpreftype = ?rpreftype ");
        knsql.append("and s_rprefdate = ?rprefdate ");
        knsql.append("and s_rprefno = ?rprefno ");
        knsql.setParameter("rpreftype",jrpm.getRpreftype());
        knsql.setParameter("rprefdate",jrpm.getRprefdate());
        knsql.setParameter("rprefno",jrpm.getRprefno());
        ResultSet rs = knsql.executeQuery(connection);
        if (rs.next()) {
            jrpm.fetchResult(rs);
        }
        close(rs);
        return jrpm;
    }

    /**
     * Classifies an account type code by keyword, ignoring case. Each keyword is paired with a
     * comma-separated code list, handed to butil.isInset together with custacct. Example:
     * ("CBMARGIN","6") tests against the list "6", which is how cbFindBF and findMatBal choose
     * cbFindMatBal. Null arguments and unknown keywords give false.
     */
    public boolean isCustAcct(String keyword,String custacct) {
        if ((keyword == null) || (custacct == null)) return false;
        if ("ALLCASH".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"1,5,7,9,A,B,C,D,E,F,H,I,J,O,G,V");
        if ("CASH".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"1");
        if ("FMCASH".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"5");
        if ("ALLMARGIN".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"2,3,4,6");
        if ("PMARGIN".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"2");
        if ("CMARGIN".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"3");
        if ("SMARGIN".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"4");
        if ("CBMARGIN".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"6");
        if ("INTERNET".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"I,J");
        if ("CASHBALANCE".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"H");
        if ("OPTIONS".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"O");
        if ("FUTURES".equalsIgnoreCase(keyword)) return butil.isInset(custacct,"F,G");
        return false;
    }

    /**
     * Command-line harness: reads flags, loads a jrpm row, and prints the result of findMatBal or
     * findMatCoBal for it. Any exception is printed to standard error, with the vendor error code
     * for an SQLException.
     */
    public static void main(String[] args) {
        try {
            // Defaults used when no flag overrides them.
            String section = "SBA";
            String action = "findmatbal";
            BeanFormat format = new BeanFormat();
            Date sdate = new Date(System.currentTimeMillis());
            BigDecimal amt = new BigDecimal(15000.00);
            String account = "00189990";
            String refer = "RV-20110707-00005";
            String cbrefer = "DH-20110707-00005";
            if (args.length > 0) {
                int isz = args.length;
                // Each flag takes the next argument as its value when one exists. That value is
                // then scanned as a flag on the next pass but matches nothing unless it spells
                // one.
                for (int i = 0; i < isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-ms")) {
                        if (args.length > i + 1) {
                            section = args[i+1];
                        }
                    }
                    else if (para.equalsIgnoreCase("-act")) {
                        if (args.length > i + 1) {
                            action = args[i+1];
                        }
                    }
                    else if (para.equalsIgnoreCase("-ac")) {
                        if (args.length > i + 1) {
                            account = args[i+1];
                        }
                    }
                    else if (para.equalsIgnoreCase("-amt")) {
                        if (args.length > i + 1) {
                            // A non-numeric value makes new BigDecimal throw
                            // NumberFormatException, which the catch below prints.
                            amt = new BigDecimal(args[i+1]);
                        }
                    }
                    else if (para.equalsIgnoreCase("-date")) {
                        if (args.length > i + 1) {
                            // Date.valueOf needs the yyyy-[m]m-[d]d form and throws
                            // IllegalArgumentException otherwise, which the catch below prints.
                            sdate = Date.valueOf(args[i+1]);
                        }
                    }
                    else if (para.equalsIgnoreCase("-refer")) {
                        if (args.length > i + 1) {
                            refer = args[i+1];
                        }
                    }
                    else if (para.equalsIgnoreCase("-cbref")) {
                        if (args.length > i + 1) {
                            cbrefer = args[i+1];
                        }
                    }
                }
            }
            CBContent cbcon = new CBContent();
            cbcon.setCBRefer(cbrefer);
            JRPMContent jrpm = new JRPMContent();
            jrpm.setAccount(account);
            jrpm.setRefer(refer);
            Connection connection = StoreUnity.getNewConnection(section,false);
            AccessorBean a = new AccessorBean();
            a.setFsUser("testuser");
            a.setFsBranch("00");
            a.setFsDate(format.formatDate(sdate,"dd/MM/yyyy"));
            GlobalBean g = new GlobalBean();
            g.obtain(a);
            ProcedureUnity u = new ProcedureUnity();
            jrpm = u.getJRPM(connection,jrpm);
            EntityData e = null;
            // Any other action leaves e null and prints "result : null".
            if ("findmatbal".equals(action)) {
                e = u.testFindMatBal(connection,jrpm,cbcon);
            }
            else if ("findmatcobal".equals(action)) {
                e = u.testFindMatCoBal(connection,jrpm,cbcon);
            }
            System.out.println("result : " + e);
        }
        catch (Exception ex) {
            ex.printStackTrace(System.err);
            if (ex instanceof SQLException) {
                System.err.println("ERROR CODE : " + ((SQLException)ex).getErrorCode());
            }
        }
    }

    /**
     * Derives yesterday as the bank date one before the jrpm effective date, then calls findMatBal
     * with the CBContent's target reference. getTime is called on the bank date directly, so
     * getBankDate must return a date here.
     */
    private EntityData testFindMatBal(Connection connection,JRPMContent jrpm,CBContent cbcon) throws Exception {
        Date effdate = jrpm.getEffdate();
        java.util.Date bankdate = butil.getBankDate(effdate,-1);
        Date yesterday = new Date(bankdate.getTime());

        return findMatBal(connection,jrpm.getCustacct(),jrpm.getCustcode(),jrpm.getAccount(),jrpm.getXchgmkt(),
                          cbcon.getCbreftype(),cbcon.getCbrefdate(),cbcon.getCbrefno(),effdate,yesterday,
                          cbcon.getHavestock());
    }

    /**
     * Same setup as testFindMatBal, for findMatCoBal. There the derived yesterday is only a
     * fallback, used when hmcbls has no posting before the target's reference date.
     */
    private EntityData testFindMatCoBal(Connection connection,JRPMContent jrpm,CBContent cbcon) throws Exception {
        Date effdate = jrpm.getEffdate();
        java.util.Date bankdate = butil.getBankDate(effdate,-1);
        Date yesterday = new Date(bankdate.getTime());

        return findMatCoBal(connection,jrpm.getCustacct(),jrpm.getCustcode(),jrpm.getAccount(),jrpm.getXchgmkt(),
                          cbcon.getCbreftype(),cbcon.getCbrefdate(),cbcon.getCbrefno(),effdate,yesterday,
                          cbcon.getHavestock());
    }
}

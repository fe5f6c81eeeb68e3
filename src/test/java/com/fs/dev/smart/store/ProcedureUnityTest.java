/*
 * Each test gets a fresh database from open(), seeds tables with insert, calls one ProcedureUnity
 * routine and checks the returned shares with assertShares. loadDay's one-customer day serves both
 * the direct findMatBal test and the main test, which finds the data through a second named
 * database and the SBA_ settings rather than a passed connection.
 */
package com.fs.dev.smart.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.bean.EntityData;
import com.fs.dev.smart.db.CBContent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Balance routines against an in-memory H2 made from the shipped schema.sql. Expected figures are
 * worked out by hand from the rules in ProcedureUnity's comments.
 */
class ProcedureUnityTest
{
    /**
     * Column order for jcbl rows; every jcbl insert passes its 15 values in this order.
     */
    static final String JCBL = "s_custacct,s_custcode,s_xchgmkt,s_cbreftype,s_cbrefdate,s_cbrefno,s_duedate,s_seqno,"
            + "s_delflag,s_cashrule,s_margrule,s_availrule,s_availmargrule,s_amt,s_havestock";
    static final String BALANCES = "s_cashbalance,s_margbalance,s_availbalance,s_availmargbalance";
    static final String[] MAT = {"matcashamt", "matmargamt", "matavailamt", "matavailmargamt"};
    static final String[] BF = {"cashbalance", "margbalance", "availbalance", "availmargbalance"};
    static final Date JUL7 = Date.valueOf("2011-07-07");

    private Connection conn;
    private ProcedureUnity unit = new ProcedureUnity();

    @BeforeEach
    void open() throws Exception
    {
        // Without DB_CLOSE_DELAY, H2 drops the in-memory proc database when close() closes its
        // only connection, so rows never carry over between tests and schema.sql builds it afresh
        // next time.
        conn = DriverManager.getConnection("jdbc:h2:mem:proc;INIT=RUNSCRIPT FROM 'classpath:schema.sql'", "sa", "");
    }

    @AfterEach
    void close() throws Exception
    {
        conn.close();
    }

    static void insert(Connection c, String table, String columns, Object... values) throws Exception
    {
        // One marker per value, e.g. three values give "?,?,?"; the column list must name as many
        // columns or H2 rejects the statement.
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        try (PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + columns + ") values (" + marks + ")"))
        {
            for (int i = 0; i < values.length; i++)
            {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** A jrpm row, a 5000 cash posting on 07-05 and two entries due 07-07, the second-sequenced one inserted first. */
    static void loadDay(Connection c) throws Exception
    {
        // Reference RV-20110707-00005 with customer account 1 and code C001 is what
        // mainPrintsTargetSharesFromSettings asks about through -refer.
        insert(c, "jrpm", "s_rpreftype,s_rprefdate,s_rprefno,s_custacct,s_custcode,s_xchgmkt,s_effdate",
                "RV", JUL7, "00005", "1", "C001", "SET", JUL7);
        // Base balance dated two days before the entries: 5000 cash and 5000 available for account
        // 00189990.
        insert(c, "hmcbl", "s_account,s_xchgmkt,s_postdate," + BALANCES, "00189990", "SET", Date.valueOf("2011-07-05"), 5000, 0, 5000, 0);
        // Target entry DH, sequence 2, amount 9000, havestock 1; it is inserted before the RC row,
        // so the expected figures hold only if entries are taken by sequence, not by insertion.
        insert(c, "jcbl", JCBL, "1", "C001", "SET", "DH", JUL7, "00005", JUL7, 2, "0", "F -1", "M 1", "F -1", "M 1", 9000, "1");
        insert(c, "jcbl", JCBL, "1", "C001", "SET", "RC", JUL7, "00001", JUL7, 1, "0", "F+1", "M 1", "F+1", "M 1", 2000, "0");
    }

    static void assertShares(EntityData e, String[] names, int... expected)
    {
        for (int i = 0; i < names.length; i++)
        {
            // compareTo ignores scale, so an expected 7000 matches a returned 7000.00; a null
            // share makes compareTo throw NullPointerException instead of failing the assertion.
            assertEquals(0, new BigDecimal(expected[i]).compareTo(e.getBigDecimal(names[i])), names[i] + " in " + e);
        }
    }

    @Test
    void cbFindBFSkipsMonthEndBankDayAndAppliesEntriesDueInWindow() throws Exception
    {
        // 2011-07-31 is a Sunday, so Friday 07-29 is July's last bank day and is skipped.
        insert(conn, "hmcbl", "s_account,s_xchgmkt,s_postdate," + BALANCES, "A1", "SET", Date.valueOf("2011-07-29"), 9999, 0, 9999, 0);
        insert(conn, "hmcbl", "s_account,s_xchgmkt,s_postdate," + BALANCES, "A1", "SET", Date.valueOf("2011-07-28"), 1000, 0, 1000, 0);
        // Due on the start date and on pdate: outside the window.
        insert(conn, "jcbl", JCBL, "1", "C1", "SET", "RC", Date.valueOf("2011-07-28"), "1", Date.valueOf("2011-07-28"), 1, "0", "F+1", "", "F+1", "", 300, "0");
        insert(conn, "jcbl", JCBL, "1", "C1", "SET", "RC", Date.valueOf("2011-08-05"), "2", Date.valueOf("2011-08-05"), 1, "0", "F+1", "", "F+1", "", 777, "0");
        // Cash rule alone: the whole 500 goes to cash (1500). Then 2000 against 1500 cash: cash
        // takes 1500 (-1 gives 0) and margin the other 500.
        insert(conn, "jcbl", JCBL, "1", "C1", "SET", "RC", Date.valueOf("2011-08-01"), "3", Date.valueOf("2011-08-01"), 1, "0", "F+1", "", "F+1", "", 500, "0");
        insert(conn, "jcbl", JCBL, "1", "C1", "SET", "DH", Date.valueOf("2011-08-02"), "4", Date.valueOf("2011-08-02"), 1, "0", "F -1", "M 1", "F -1", "M 1", 2000, "0");

        // The expected shares also show that the 300 and 777 entries are left out: with the 300,
        // cash would reach 1800 and margin only 200; with the 777, cash would end at 777 rather
        // than 0.
        EntityData e = unit.cbFindBF(conn, "1", "C1", "A1", "SET", Date.valueOf("2011-08-05"));

        assertShares(e, BF, 0, 500, 0, 500);
    }

    @Test
    void cbFindMatBalHoldsBackMinimumMargin() throws Exception
    {
        // Two minimum-margin settings; JUL7 falls after the 2011 one and before the 2012 one, so
        // the expected figures use 200, not 999.
        insert(conn, "tcc2", "s_colname,s_colval,s_effdate", "MINMARGBALANCE", "200", Date.valueOf("2011-01-01"));
        insert(conn, "tcc2", "s_colname,s_colval,s_effdate", "MINMARGBALANCE", "999", Date.valueOf("2012-01-01"));
        BigDecimal zero = BigDecimal.ZERO;

        // BU: 1000 less the 200 minimum is 800, capped at the 500 cash; available keeps 800 of 2000.
        assertShares(unit.cbFindMatBal(conn, "BU", "F -1", "M 1", "F -1", "M 1", new BigDecimal(1000), "0",
                new BigDecimal(500), zero, new BigDecimal(2000), zero, JUL7), MAT, 500, 500, 800, 200);
        // Margin first with havestock "1": 700 margin less 200 is 500; 150 available-margin is under
        // the minimum, so 0.
        assertShares(unit.cbFindMatBal(conn, "SE", "C 1", "M -1", "C 1", "M -1", new BigDecimal(1000), "1",
                zero, new BigDecimal(700), zero, new BigDecimal(150), JUL7), MAT, 500, 500, 1000, 0);
        // An empty amount on any type but TR counts as zero and gives zero shares.
        assertShares(unit.cbFindMatBal(conn, "SE", "F+1", "M 1", "F+1", "M 1", null, "0",
                zero, zero, zero, zero, JUL7), MAT, 0, 0, 0, 0);

        // entry("BU", "0", 500, 0, 2000, 0) carries the same rules, amount, havestock and balances
        // as the first call, with JUL7 as its reference date, so the CBContent overload must give
        // the same four shares.
        assertShares(unit.cbFindMatBal(conn, entry("BU", "0", 500, 0, 2000, 0)), MAT, 500, 500, 800, 200);
    }

    @Test
    void cbFindMatBal2HoldsNothingBack() throws Exception
    {
        insert(conn, "tcc2", "s_colname,s_colval,s_effdate", "MINMARGBALANCE", "200", Date.valueOf("2011-01-01"));
        BigDecimal zero = BigDecimal.ZERO;

        // Same input as the first cbFindMatBal call; only the available pair differs, 1000 and 0
        // against 800 and 200, because no minimum is held back.
        assertShares(unit.cbFindMatBal2(conn, "BU", "F -1", "M 1", "F -1", "M 1", new BigDecimal(1000), "0",
                new BigDecimal(500), zero, new BigDecimal(2000), zero, JUL7), MAT, 500, 500, 1000, 0);

        CBContent cb = entry("SE", "1", 0, 700, 0, 150);
        cb.setCashrule("C 1");
        cb.setAvailrule("C 1");
        // Both expected pairs add up to the 1000 amount: 300 plus 700, and 850 plus 150.
        assertShares(unit.cbFindMatBal2(conn, cb), MAT, 300, 700, 850, 150);
    }

    private static CBContent entry(String type, String havestock, int cash, int marg, int avail, int availmarg)
    {
        CBContent cb = new CBContent();
        cb.setCBRefer(type + "-20110707-00001");
        cb.setCashrule("F -1");
        cb.setMargrule("M 1");
        cb.setAvailrule("F -1");
        cb.setAvailmargrule("M 1");
        cb.setAmt(new BigDecimal(1000));
        cb.setHavestock(havestock);
        cb.setMatcashamt(new BigDecimal(cash));
        cb.setMatmargamt(new BigDecimal(marg));
        cb.setMatavail(new BigDecimal(avail));
        cb.setMatavailmarg(new BigDecimal(availmarg));
        return cb;
    }

    @Test
    void findMatBalWalksEntriesInSequenceToTarget() throws Exception
    {
        loadDay(conn);

        // RC adds 2000 to the 5000 cash; DH's 9000 is then capped at the 7000 cash.
        EntityData e = unit.findMatBal(conn, "1", "C001", "00189990", "SET", "DH", JUL7, "00005", JUL7, null, "X");
        assertShares(e, MAT, 7000, 2000, 7000, 2000);
        // Shares print with two decimals and havestock comes from the DH row; the text order
        // follows the order the fields were declared with addSchema.
        assertEquals("{matcashamt=7000.00, matmargamt=2000.00, matavailamt=7000.00, matavailmargamt=2000.00, havestock=1}",
                e.toString());

        // No entry 99999 exists, so the expected result is zero shares and havestock taken from
        // the last argument, "X".
        EntityData missing = unit.findMatBal(conn, "1", "C001", "00189990", "SET", "DH", JUL7, "99999", JUL7, null, "X");
        assertShares(missing, MAT, 0, 0, 0, 0);
        assertTrue(missing.toString().endsWith("havestock=X}"));
    }

    @Test
    void findMatCoBalAppliesTcbrRulesFromHmcblsBase() throws Exception
    {
        insert(conn, "hmcbls", "s_custacct,s_custcode,s_account,s_xchgmkt,s_postdate," + BALANCES,
                "1", "C001", "00189990", "SET", Date.valueOf("2011-07-06"), 5000, 0, 5000, 0);
        String tcbr = "s_cbreftype,s_transtype1,s_transtype2,s_subtype,s_reverseflag,s_cashrule,s_margrule,s_availrule,s_availmargrule";
        insert(conn, "tcbr", tcbr, "RC", "1", "A", "0", "0", "F+1", "M 1", "F+1", "M 1");
        // The two DH rules differ only in reverseflag; the expected 7000 cash fits the "0" rule,
        // since the "1" rule with F+1 would take cash to 16000.
        insert(conn, "tcbr", tcbr, "DH", "1", "A", "0", "1", "F+1", "M 1", "F+1", "M 1");
        insert(conn, "tcbr", tcbr, "DH", "1", "A", "0", "0", "F -1", "M 1", "F -1", "M 1");
        String jcbls = "s_custacct,s_custcode,s_account,s_cbreftype,s_cbrefdate,s_cbrefno,s_seqno,s_transtype1,s_transtype2,s_subtype,s_delflag,s_amt";
        insert(conn, "jcbls", jcbls, "1", "C001", "00189990", "DH", JUL7, "00005", 2, "1", "A", "0", "0", 9000);
        insert(conn, "jcbls", jcbls, "1", "C001", "00189990", "RC", JUL7, "00001", 1, "1", "A", "0", "0", 2000);
        // After DH, an SE entry with an empty amount whose rule has only the cash pair.
        insert(conn, "tcbr", tcbr, "SE", "1", "A", "0", "0", "F+1", "", "", "");
        // Null amount for the SE entry; the second call below targets it and expects zero shares.
        insert(conn, "jcbls", jcbls, "1", "C001", "00189990", "SE", JUL7, "00009", 3, "1", "A", "0", "0", null);

        EntityData e = unit.findMatCoBal(conn, "1", "C001", "00189990", "SET", "DH", JUL7, "00005", JUL7, JUL7, "0");
        assertShares(e, MAT, 7000, 2000, 7000, 2000);
        assertShares(unit.findMatCoBal(conn, "1", "C001", "00189990", "SET", "SE", JUL7, "00009", JUL7, JUL7, "0"), MAT, 0, 0, 0, 0);

        EntityData missing = unit.findMatCoBal(conn, "1", "C001", "00189990", "SET", "DH", JUL7, "99999", JUL7, JUL7, "0");
        // Unlike findMatBal, a missing reference here is expected to give -1 for every share.
        assertShares(missing, MAT, -1, -1, -1, -1);
    }

    @Test
    void isCustAcctMatchesKeywordLists()
    {
        // Lower-case "cbmargin" matches, so the keyword comparison is expected to ignore case; a
        // null keyword or a null value gives false.
        assertTrue(unit.isCustAcct("cbmargin", "6"));
        assertTrue(unit.isCustAcct("ALLCASH", "H"));
        assertTrue(unit.isCustAcct("FUTURES", "G"));
        assertFalse(unit.isCustAcct("CASH", "5"));
        assertFalse(unit.isCustAcct("NOSUCH", "1"));
        assertFalse(unit.isCustAcct("CASH", null));
        assertFalse(unit.isCustAcct(null, "1"));
    }

    @Test
    void fetchVersionListsTheClassChain()
    {
        // Class.toString puts "class " before the name, and the lines run from the base class to
        // the subclass.
        assertEquals("class com.fs.dev.smart.utils.LibraryUnity=$Revision$\n"
                + "class com.fs.dev.smart.store.StoreUnity=$Revision$\n"
                + "class com.fs.dev.smart.store.ProcedureUnity=$Revision$\n", unit.fetchVersion());
    }

    @Test
    void mainPrintsTargetSharesFromSettings() throws Exception
    {
        // DB_CLOSE_DELAY=-1 keeps the runner database alive after its connections close, so
        // connections made later from the SBA_URL setting still see the rows loadDay wrote.
        String url = "jdbc:h2:mem:runner;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (Connection c = DriverManager.getConnection(url, "sa", ""))
        {
            loadDay(c);
            // System properties win over global.properties in GlobalVariable, so these settings
            // reach the run without a settings file.
            System.setProperty("SBA_DRIVER", "org.h2.Driver");
            System.setProperty("SBA_URL", url);
            System.setProperty("SBA_USER", "sa");
            System.setProperty("SBA_PASSWORD", "");
            System.setOut(new PrintStream(printed, true));
            ProcedureUnity.main(new String[] {"-act", "findmatbal", "-refer", "RV-20110707-00005", "-cbref", "DH-20110707-00005"});
        }
        finally
        {
            // Restored in finally so that a failing main does not leave later tests with a
            // redirected System.out or stray SBA_ settings.
            System.setOut(out);
            for (String key : new String[] {"SBA_DRIVER", "SBA_URL", "SBA_USER", "SBA_PASSWORD"})
            {
                System.clearProperty(key);
            }
        }
        // Same shares and text as the direct findMatBal call, after a "result : " prefix.
        assertEquals("result : {matcashamt=7000.00, matmargamt=2000.00, matavailamt=7000.00, matavailmargamt=2000.00, havestock=1}",
                printed.toString().trim());
    }
}

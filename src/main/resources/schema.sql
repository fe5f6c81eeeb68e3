-- The tables ProcedureUnity reads, with the columns its SQL names.
CREATE TABLE IF NOT EXISTS hmcbl (
    s_account VARCHAR(20), s_xchgmkt VARCHAR(10), s_postdate DATE,
    s_imgbalance DECIMAL(18,2), s_advbalance DECIMAL(18,2), s_cashbalance DECIMAL(18,2),
    s_availbalance DECIMAL(18,2), s_margbalance DECIMAL(18,2), s_availmargbalance DECIMAL(18,2)
);
CREATE TABLE IF NOT EXISTS hmcbls (
    s_custacct VARCHAR(10), s_custcode VARCHAR(20), s_account VARCHAR(20), s_xchgmkt VARCHAR(10), s_postdate DATE,
    s_imgbalance DECIMAL(18,2), s_advbalance DECIMAL(18,2), s_cashbalance DECIMAL(18,2),
    s_availbalance DECIMAL(18,2), s_margbalance DECIMAL(18,2), s_availmargbalance DECIMAL(18,2)
);
CREATE TABLE IF NOT EXISTS jcbl (
    s_custacct VARCHAR(10), s_custcode VARCHAR(20), s_xchgmkt VARCHAR(10),
    s_cbreftype VARCHAR(10), s_cbrefdate DATE, s_cbrefno VARCHAR(20), s_duedate DATE, s_seqno INTEGER,
    s_transtype1 VARCHAR(10), s_transtype2 VARCHAR(10), s_delflag VARCHAR(1),
    s_cashrule VARCHAR(10), s_margrule VARCHAR(10), s_availrule VARCHAR(10), s_availmargrule VARCHAR(10),
    s_amt DECIMAL(18,2), s_havestock VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS jcbls (
    s_custacct VARCHAR(10), s_custcode VARCHAR(20), s_account VARCHAR(20),
    s_cbreftype VARCHAR(10), s_cbrefdate DATE, s_cbrefno VARCHAR(20), s_seqno INTEGER,
    s_transtype1 VARCHAR(10), s_transtype2 VARCHAR(10), s_subtype VARCHAR(10), s_delflag VARCHAR(1),
    s_amt DECIMAL(18,2)
);
CREATE TABLE IF NOT EXISTS tcc2 (
    s_colname VARCHAR(40), s_colval VARCHAR(40), s_effdate DATE
);
CREATE TABLE IF NOT EXISTS tcbr (
    s_cbreftype VARCHAR(10), s_transtype1 VARCHAR(10), s_transtype2 VARCHAR(10), s_subtype VARCHAR(10),
    s_reverseflag VARCHAR(1), s_imgrule VARCHAR(10), s_advrule VARCHAR(10), s_cashrule VARCHAR(10),
    s_margrule VARCHAR(10), s_availrule VARCHAR(10), s_availmargrule VARCHAR(10)
);
CREATE TABLE IF NOT EXISTS jrpm (
    s_rpreftype VARCHAR(10), s_rprefdate DATE, s_rprefno VARCHAR(20),
    s_custacct VARCHAR(10), s_custcode VARCHAR(20), s_xchgmkt VARCHAR(10), s_effdate DATE
);

-- The store's tables (the stand-in runs this on first use).
-- Naming rules: one table per entity, found by its table comment (the entity's name). The key is fid. A plain
-- property p is column f<p>. A reference property p (base data) is column f<p>id holding the referenced fid,
-- commented with the target entity's name. Where a name can't follow this, the column comment says
-- "<property> <target>" (or "<property>" alone for a plain property). An entry collection e of entity X has its
-- own table commented 'X.e', key fentryid, parent fid, order fseq. Base data shared with organisations has a use
-- table <table>_U (fdataid, fuseorgid); fctrlstrategy '5' shares a record with all.

CREATE SEQUENCE gl_id_seq START WITH 900000000;

CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_org_org IS 'bos_org';

CREATE TABLE t_org_structure (fid BIGINT PRIMARY KEY, fview BIGINT, forgid BIGINT, fparentid BIGINT,
  fisleaf CHAR(1) DEFAULT '1');
COMMENT ON TABLE t_org_structure IS 'bos_org_structure';
COMMENT ON COLUMN t_org_structure.forgid IS 'bos_org';
COMMENT ON COLUMN t_org_structure.fparentid IS 'bos_org';

CREATE TABLE t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  famtprecision INT DEFAULT 2);
COMMENT ON TABLE t_bd_currency IS 'bd_currency';

CREATE TABLE t_bd_periodtype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_bd_periodtype IS 'bd_periodtype';

CREATE TABLE t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fperiodtypeid BIGINT,
  fperiodyear INT, fperiodnumber INT, fbegindate TIMESTAMP, fenddate TIMESTAMP, fisadjustperiod CHAR(1) DEFAULT '0');
COMMENT ON TABLE t_bd_period IS 'bd_period';
COMMENT ON COLUMN t_bd_period.fperiodtypeid IS 'bd_periodtype';

CREATE TABLE t_bd_accountbookstype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  faccounttype CHAR(1) DEFAULT '1');
COMMENT ON TABLE t_bd_accountbookstype IS 'bd_accountbookstype';

CREATE TABLE t_bd_accounttable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_bd_accounttable IS 'bd_accounttable';

CREATE TABLE t_bd_accountbooks (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), forgid BIGINT, fbookstypeid BIGINT,
  faccounttableid BIGINT, fperiodtypeid BIGINT, fbasecurrencyid BIGINT, fstartperiodid BIGINT);
COMMENT ON TABLE t_bd_accountbooks IS 'gl_accountbook';
COMMENT ON COLUMN t_bd_accountbooks.forgid IS 'bos_org';
COMMENT ON COLUMN t_bd_accountbooks.fbookstypeid IS 'bd_accountbookstype';
COMMENT ON COLUMN t_bd_accountbooks.faccounttableid IS 'bd_accounttable';
COMMENT ON COLUMN t_bd_accountbooks.fperiodtypeid IS 'bd_periodtype';
COMMENT ON COLUMN t_bd_accountbooks.fbasecurrencyid IS 'bd_currency';
COMMENT ON COLUMN t_bd_accountbooks.fstartperiodid IS 'bd_period';

CREATE TABLE t_gl_cashflowitem (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_gl_cashflowitem IS 'gl_cashflowitem';

CREATE TABLE t_gl_assist_bd (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(30), fassval BIGINT);
COMMENT ON TABLE t_gl_assist_bd IS 'gl_assist_bd';

CREATE TABLE t_gl_assist_txt (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(30),
  fassval VARCHAR(255));
COMMENT ON TABLE t_gl_assist_txt IS 'gl_assist_txt';

-- The store's tables (the stand-in runs this on first use).
-- Naming rules: one table per entity, found by its table comment (the entity's name). The key is fid. A plain
-- property p is column f<p>. A reference property p (base data) is column f<p>id holding the referenced fid,
-- commented with the target entity's name. Where a name can't follow this, the column comment says
-- "<property> <target>" (or "<property>" alone for a plain property). An entry collection e of entity X has its
-- own table commented 'X.e', key fentryid, parent fid, order fseq. Base data shared with organisations has a use
-- table <table>_U (fdataid, fuseorgid); fctrlstrategy '5' shares a record with all. A reference to assistant data
-- names its assist type (the assistant-data group id) as a third word: '<property> bos_assistantdata_detail <id>'.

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

CREATE TABLE t_gl_cashflowitem (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(50), fname VARCHAR(100),
  fisassist CHAR(1) DEFAULT '0', flevel INT DEFAULT 1);
COMMENT ON TABLE t_gl_cashflowitem IS 'gl_cashflowitem';

CREATE TABLE t_gl_assist_bd (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(30), fassval BIGINT);
COMMENT ON TABLE t_gl_assist_bd IS 'gl_assist_bd';

CREATE TABLE t_gl_assist_txt (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fhg BIGINT, fasstype VARCHAR(30),
  fassval VARCHAR(255));
COMMENT ON TABLE t_gl_assist_txt IS 'gl_assist_txt';

-- Customers, their groups and bank entries, and assistant data (assist values by record property).
CREATE TABLE t_bd_customer (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fgroupid BIGINT,
  findustryid BIGINT, fctrlstrategy CHAR(1), fstatus CHAR(1), fmasterid BIGINT);
COMMENT ON TABLE t_bd_customer IS 'bd_customer';
COMMENT ON COLUMN t_bd_customer.fgroupid IS 'bd_customergroup';
COMMENT ON COLUMN t_bd_customer.findustryid IS 'industry bos_assistantdata_detail 502';
CREATE TABLE t_bd_customer_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bd_customer_bank (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fbankid BIGINT);
COMMENT ON TABLE t_bd_customer_bank IS 'bd_customer.entry_bank';
COMMENT ON COLUMN t_bd_customer_bank.fbankid IS 'bd_bebank';
CREATE TABLE t_bd_customergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fctrlstrategy CHAR(1),
  fstandardid BIGINT);
COMMENT ON TABLE t_bd_customergroup IS 'bd_customergroup';
COMMENT ON COLUMN t_bd_customergroup.fstandardid IS 'bd_customergroupstandard';
CREATE TABLE t_bd_customergroup_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bd_customergroupdetail (fid BIGINT PRIMARY KEY, fcustomerid BIGINT, fgroupid BIGINT);
COMMENT ON TABLE t_bd_customergroupdetail IS 'bd_customergroupdetail';
COMMENT ON COLUMN t_bd_customergroupdetail.fcustomerid IS 'bd_customer';
COMMENT ON COLUMN t_bd_customergroupdetail.fgroupid IS 'bd_customergroup';
CREATE TABLE t_bd_bebank (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fctrlstrategy CHAR(1));
COMMENT ON TABLE t_bd_bebank IS 'bd_bebank';
CREATE TABLE t_bd_bebank_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bos_assistantdatagroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_bos_assistantdatagroup IS 'bos_assistantdatagroup';
CREATE TABLE t_bos_assistantdata_detail (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(50),
  fname VARCHAR(100), fgroupid BIGINT, fparentid BIGINT, fctrlstrategy CHAR(1));
COMMENT ON TABLE t_bos_assistantdata_detail IS 'bos_assistantdata_detail';
COMMENT ON COLUMN t_bos_assistantdata_detail.fgroupid IS 'bos_assistantdatagroup';
COMMENT ON COLUMN t_bos_assistantdata_detail.fparentid IS 'bos_assistantdata_detail';
CREATE TABLE t_bos_assistantdata_detail_u (fdataid BIGINT, fuseorgid BIGINT);

-- Accounts (versions of one account share fmasterid), their dimensions, assist types and assist groups.
CREATE TABLE T_BD_ACCOUNT (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(50), fname VARCHAR(100),
  fparentid BIGINT, fisleaf CHAR(1) DEFAULT '1', faccounttableid BIGINT, fstartdate TIMESTAMP, fenddate TIMESTAMP,
  fstatus CHAR(1) DEFAULT 'C', fctrlstrategy CHAR(1), flongnumber VARCHAR(200), flevel INT DEFAULT 1,
  fdc VARCHAR(2) DEFAULT '1');
COMMENT ON TABLE T_BD_ACCOUNT IS 'bd_accountview';
COMMENT ON COLUMN T_BD_ACCOUNT.fparentid IS 'bd_accountview';
COMMENT ON COLUMN T_BD_ACCOUNT.faccounttableid IS 'bd_accounttable';
CREATE TABLE T_BD_ACCOUNT_U (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bd_asstacttype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fflexfield VARCHAR(30),
  fvaluesource VARCHAR(50), fvaluetype CHAR(1) DEFAULT '1', fassistanttypeid BIGINT);
COMMENT ON TABLE t_bd_asstacttype IS 'bd_asstacttype';
COMMENT ON COLUMN t_bd_asstacttype.fassistanttypeid IS 'assistanttype bos_assistantdatagroup';
CREATE TABLE T_BD_AccountAsstActItem (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fasstactitemid BIGINT);
COMMENT ON TABLE T_BD_AccountAsstActItem IS 'bd_accountview.checkitementry';
COMMENT ON COLUMN T_BD_AccountAsstActItem.fasstactitemid IS 'asstactitem bd_asstacttype';
CREATE TABLE t_gl_assist (fid BIGINT PRIMARY KEY, fvalue VARCHAR(1000));
COMMENT ON TABLE t_gl_assist IS 'gl_assist';

-- Vouchers and their entries.
CREATE TABLE t_gl_voucher (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), forgid BIGINT, fbookid BIGINT,
  fbooktypeid BIGINT, fperiodid BIGINT, fbookeddate TIMESTAMP, fbizdate TIMESTAMP, flocalcurid BIGINT);
COMMENT ON TABLE t_gl_voucher IS 'gl_voucher';
COMMENT ON COLUMN t_gl_voucher.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_voucher.fbookid IS 'gl_accountbook';
COMMENT ON COLUMN t_gl_voucher.fbooktypeid IS 'bd_accountbookstype';
COMMENT ON COLUMN t_gl_voucher.fperiodid IS 'bd_period';
COMMENT ON COLUMN t_gl_voucher.flocalcurid IS 'bd_currency';
CREATE TABLE t_gl_voucherentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, faccountid BIGINT,
  fassgrpid BIGINT, fcurrencyid BIGINT, fentrydc VARCHAR(2), fdebitori DECIMAL(19,2) DEFAULT 0,
  fcreditori DECIMAL(19,2) DEFAULT 0, fdebitlocal DECIMAL(19,2) DEFAULT 0, fcreditlocal DECIMAL(19,2) DEFAULT 0,
  fexpiredate TIMESTAMP);
COMMENT ON TABLE t_gl_voucherentry IS 'gl_voucher.entries';
COMMENT ON COLUMN t_gl_voucherentry.faccountid IS 'bd_accountview';
COMMENT ON COLUMN t_gl_voucherentry.fassgrpid IS 'gl_assist';
COMMENT ON COLUMN t_gl_voucherentry.fcurrencyid IS 'bd_currency';

-- Write-off schemes: the accounts (master ids) whose debits and credits are matched.
CREATE TABLE t_gl_reciprocalscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), forgid BIGINT,
  faccounttableid BIGINT);
COMMENT ON TABLE t_gl_reciprocalscheme IS 'gl_reciprocalscheme';
COMMENT ON COLUMN t_gl_reciprocalscheme.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_reciprocalscheme.faccounttableid IS 'bd_accounttable';
CREATE TABLE t_gl_reciprocalscheme_acct (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fbasedataid BIGINT);
COMMENT ON TABLE t_gl_reciprocalscheme_acct IS 'gl_reciprocalscheme.accounts';
COMMENT ON COLUMN t_gl_reciprocalscheme_acct.fbasedataid IS 'fbasedataid bd_accountview';

CREATE TABLE t_gl_balance (fid BIGINT PRIMARY KEY, forgid BIGINT, fbooktypeid BIGINT, faccounttableid BIGINT,
  fperiodid BIGINT, faccountid BIGINT, fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT,
  fbeginlocal DECIMAL(19,2) DEFAULT 0, fbeginfor DECIMAL(19,2) DEFAULT 0, fbeginqty DECIMAL(19,2) DEFAULT 0,
  fdebitlocal DECIMAL(19,2) DEFAULT 0, fdebitfor DECIMAL(19,2) DEFAULT 0, fdebitqty DECIMAL(19,2) DEFAULT 0,
  fcreditlocal DECIMAL(19,2) DEFAULT 0, fcreditfor DECIMAL(19,2) DEFAULT 0, fcreditqty DECIMAL(19,2) DEFAULT 0,
  fyeardebitlocal DECIMAL(19,2) DEFAULT 0, fyeardebitfor DECIMAL(19,2) DEFAULT 0,
  fyeardebitqty DECIMAL(19,2) DEFAULT 0, fyearcreditlocal DECIMAL(19,2) DEFAULT 0,
  fyearcreditfor DECIMAL(19,2) DEFAULT 0, fyearcreditqty DECIMAL(19,2) DEFAULT 0,
  fendlocal DECIMAL(19,2) DEFAULT 0, fendfor DECIMAL(19,2) DEFAULT 0, fendqty DECIMAL(19,2) DEFAULT 0);
COMMENT ON TABLE t_gl_balance IS 'gl_balance';
COMMENT ON COLUMN t_gl_balance.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_balance.fbooktypeid IS 'bd_accountbookstype';
COMMENT ON COLUMN t_gl_balance.faccounttableid IS 'bd_accounttable';
COMMENT ON COLUMN t_gl_balance.fperiodid IS 'bd_period';
COMMENT ON COLUMN t_gl_balance.faccountid IS 'bd_accountview';
COMMENT ON COLUMN t_gl_balance.fassgrpid IS 'gl_assist';
COMMENT ON COLUMN t_gl_balance.fcurrencyid IS 'bd_currency';

CREATE TABLE t_gl_cashflowitem_U (fdataid BIGINT, fuseorgid BIGINT);

CREATE TABLE t_bd_customergroupstandard (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_bd_customergroupstandard IS 'bd_customergroupstandard';

CREATE TABLE t_gl_cashflow (fid BIGINT PRIMARY KEY, forgid BIGINT, fbooktypeid BIGINT, fperiodid BIGINT,
  fcfitemid BIGINT, fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT, famount DECIMAL(19,2) DEFAULT 0,
  fyearamount DECIMAL(19,2) DEFAULT 0);
COMMENT ON TABLE t_gl_cashflow IS 'gl_cashflow';
COMMENT ON COLUMN t_gl_cashflow.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_cashflow.fbooktypeid IS 'bd_accountbookstype';
COMMENT ON COLUMN t_gl_cashflow.fperiodid IS 'bd_period';
COMMENT ON COLUMN t_gl_cashflow.fcfitemid IS 'cfitem gl_cashflowitem';
COMMENT ON COLUMN t_gl_cashflow.fassgrpid IS 'assgrp gl_assist';
COMMENT ON COLUMN t_gl_cashflow.fcurrencyid IS 'bd_currency';

-- Floating-dimension balance fetch: assist types of the ledger (flexid 2), the customer group tree and the group
-- standard of each group detail (read by "standard#group" ranges).
ALTER TABLE t_bd_asstacttype ADD COLUMN fflexid BIGINT;
ALTER TABLE t_bd_customergroup ADD COLUMN fparentid BIGINT;
ALTER TABLE t_bd_customergroup ADD COLUMN fisleaf CHAR(1) DEFAULT '1';
COMMENT ON COLUMN t_bd_customergroup.fparentid IS 'bd_customergroup';
ALTER TABLE t_bd_customergroupdetail ADD COLUMN fstandardid BIGINT;
COMMENT ON COLUMN t_bd_customergroupdetail.fstandardid IS 'bd_customergroupstandard';

CREATE TABLE t_gl_reportedit (fid BIGINT PRIMARY KEY, ftype VARCHAR(20), faccounttableid BIGINT, fbooktypeid BIGINT,
  forgid BIGINT, frowno INT, fproject BIGINT);
COMMENT ON TABLE t_gl_reportedit IS 'gl_reportedit';
COMMENT ON COLUMN t_gl_reportedit.faccounttableid IS 'bd_accounttable';
COMMENT ON COLUMN t_gl_reportedit.fbooktypeid IS 'bd_accountbookstype';
COMMENT ON COLUMN t_gl_reportedit.forgid IS 'bos_org';
CREATE TABLE t_gl_reportedit_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, faccountid BIGINT,
  fsign INT DEFAULT 1);
COMMENT ON TABLE t_gl_reportedit_entry IS 'gl_reportedit.entryentity';
COMMENT ON COLUMN t_gl_reportedit_entry.faccountid IS 'bd_accountview';

-- Voucher sync into deputy books: vouchers and their entries, conversion rules, relations, voucher types,
-- accounts, assist types and groups, exchange rates, account mapping.
ALTER TABLE t_bd_accountbooks ADD COLUMN fexratetableid BIGINT;
ALTER TABLE t_bd_accountbooks ADD COLUMN fdefaultvouchertypeid BIGINT;
COMMENT ON COLUMN t_bd_accountbooks.fexratetableid IS 'bd_exratetable';
COMMENT ON COLUMN t_bd_accountbooks.fdefaultvouchertypeid IS 'gl_vouchertype';
ALTER TABLE t_gl_cashflowitem ADD COLUMN fdirection CHAR(1);
ALTER TABLE t_gl_cashflowitem ADD COLUMN fisdealactivity CHAR(1) DEFAULT '0';
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_sec_user IS 'bos_user';
CREATE TABLE t_bos_entityobject (fid VARCHAR(50) PRIMARY KEY, fname VARCHAR(100));
COMMENT ON TABLE t_bos_entityobject IS 'bos_entityobject';
CREATE TABLE t_bd_exratetable (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
COMMENT ON TABLE t_bd_exratetable IS 'bd_exratetable';
-- fquotetype: '0' direct (local = original x rate), '1' indirect (local = original / rate).
CREATE TABLE t_bd_exrate (fid BIGINT PRIMARY KEY, fexratetableid BIGINT, forgcurid BIGINT, fcurid BIGINT,
  fexcval DECIMAL(19,6), fquotetype CHAR(1) DEFAULT '0', feffectdate TIMESTAMP, fexpirydate TIMESTAMP);
COMMENT ON TABLE t_bd_exrate IS 'bd_exrate';
COMMENT ON COLUMN t_bd_exrate.fexratetableid IS 'bd_exratetable';
COMMENT ON COLUMN t_bd_exrate.forgcurid IS 'bd_currency';
COMMENT ON COLUMN t_bd_exrate.fcurid IS 'bd_currency';
-- ftype: '1' asset, '2' liability, '3' common, '4' equity, '5' cost, '6' profit and loss.
CREATE TABLE t_bd_accounttype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), ftype CHAR(1));
COMMENT ON TABLE t_bd_accounttype IS 'bd_accounttype';
-- facctcurrency: 'allcurrency', 'descurrency' (the currencies listed in currencyentry) or 'nocurrency'.
ALTER TABLE T_BD_ACCOUNT ADD COLUMN (faccounttypeid BIGINT, fenable CHAR(1) DEFAULT '1',
  facctcurrency VARCHAR(20) DEFAULT 'allcurrency', fisassist CHAR(1) DEFAULT '0', fisqty CHAR(1) DEFAULT '0',
  faccheck CHAR(1) DEFAULT '0', fiscash CHAR(1) DEFAULT '0', fisbank CHAR(1) DEFAULT '0',
  fiscashequivalent CHAR(1) DEFAULT '0');
COMMENT ON COLUMN T_BD_ACCOUNT.faccounttypeid IS 'bd_accounttype';
CREATE TABLE t_bd_accountcurrency (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fcurrencyid BIGINT);
COMMENT ON TABLE t_bd_accountcurrency IS 'bd_accountview.currencyentry';
COMMENT ON COLUMN t_bd_accountcurrency.fcurrencyid IS 'bd_currency';
CREATE TABLE t_gl_vouchertype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
  fisdefault CHAR(1) DEFAULT '0', fislimitmultdc CHAR(1) DEFAULT '0', fctrlstrategy CHAR(1));
COMMENT ON TABLE t_gl_vouchertype IS 'gl_vouchertype';
CREATE TABLE t_gl_vouchertype_u (fdataid BIGINT, fuseorgid BIGINT);
-- fbillstatus: 'A' saved, 'B' submitted; fsourcetype 'c' = balance carry-forward.
ALTER TABLE t_gl_voucher ADD COLUMN (fvouchertypeid BIGINT, fisreverse BOOLEAN, fsourcetype VARCHAR(10),
  fsourcesysid VARCHAR(50), fsourcebill BIGINT, fsourcebilltypeid VARCHAR(50), fvdescription VARCHAR(255),
  fcreatorid BIGINT, fsubmitterid BIGINT, fauditorid BIGINT, fposterid BIGINT, fcashierid BIGINT, fmodifierid BIGINT,
  fmainstatus VARCHAR(10), fsuppstatus VARCHAR(10), fdebitlocamount DECIMAL(19,2), fcreditlocamount DECIMAL(19,2),
  fischeck VARCHAR(10), fsendnotice VARCHAR(10), fispost BOOLEAN, fposttime TIMESTAMP, fauditdate TIMESTAMP,
  fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, ferrorstatus VARCHAR(10), ferrormsg VARCHAR(255), fbillstatus CHAR(1),
  fattachment INT);
COMMENT ON COLUMN t_gl_voucher.fvouchertypeid IS 'gl_vouchertype';
COMMENT ON COLUMN t_gl_voucher.fsourcesysid IS 'sourcesys bos_devportal_bizapp';
COMMENT ON COLUMN t_gl_voucher.fsourcebilltypeid IS 'bos_entityobject';
COMMENT ON COLUMN t_gl_voucher.fcreatorid IS 'bos_user';
COMMENT ON COLUMN t_gl_voucher.fsubmitterid IS 'bos_user';
COMMENT ON COLUMN t_gl_voucher.fauditorid IS 'bos_user';
COMMENT ON COLUMN t_gl_voucher.fposterid IS 'bos_user';
COMMENT ON COLUMN t_gl_voucher.fcashierid IS 'bos_user';
COMMENT ON COLUMN t_gl_voucher.fmodifierid IS 'bos_user';
ALTER TABLE t_gl_voucherentry ADD COLUMN (fedescription VARCHAR(255), fmeasureunitid BIGINT, foriamount DECIMAL(19,2),
  flocalrate DECIMAL(19,6), fbusinessnum VARCHAR(50), fbiznumrecord VARCHAR(255), fquantity DECIMAL(19,6),
  fprice DECIMAL(19,6), fmaincfitemid BIGINT, fmaincfassgrpid BIGINT, fmaincfamount DECIMAL(19,2),
  fsuppcfitemid BIGINT, fsuppcfamount DECIMAL(19,2), feorgid BIGINT, feperiodid BIGINT);
COMMENT ON COLUMN t_gl_voucherentry.fmeasureunitid IS 'measureunit bd_measureunits';
COMMENT ON COLUMN t_gl_voucherentry.fmaincfitemid IS 'gl_cashflowitem';
COMMENT ON COLUMN t_gl_voucherentry.fmaincfassgrpid IS 'gl_assist';
COMMENT ON COLUMN t_gl_voucherentry.fsuppcfitemid IS 'gl_cashflowitem';
COMMENT ON COLUMN t_gl_voucherentry.feorgid IS 'bos_org';
COMMENT ON COLUMN t_gl_voucherentry.feperiodid IS 'bd_period';
-- ftargetstatus 'A' saves the new vouchers, else submits; fismergeentry null or 'A' merges entries by fentrymerge
-- ({"dcdiff":bool,"despdiff":bool,"pricediff":bool}); fexeway 'ontime' runs on real-time sync;
-- fvoucherfilterjson: the vouchers it applies to ({"filterRow":[{"fieldName","compareType","value"}]}).
CREATE TABLE t_gl_voucher_rulecondition (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), forgid BIGINT,
  fcreateorgid BIGINT, fenable CHAR(1) DEFAULT '1', fctrlstrategy CHAR(1), fvoucherfilterjson VARCHAR(2000),
  ftargetstatus CHAR(1), fentrymerge VARCHAR(255), fismergeentry CHAR(1), fexeway VARCHAR(20));
COMMENT ON TABLE t_gl_voucher_rulecondition IS 'gl_voucher_rulecondition';
COMMENT ON COLUMN t_gl_voucher_rulecondition.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_voucher_rulecondition.fcreateorgid IS 'bos_org';
CREATE TABLE t_gl_voucher_rulecondition_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_gl_voucher_ruletargetbt (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fbasedataid BIGINT);
COMMENT ON TABLE t_gl_voucher_ruletargetbt IS 'gl_voucher_rulecondition.targetaccbooktype';
COMMENT ON COLUMN t_gl_voucher_ruletargetbt.fbasedataid IS 'fbasedataid bd_accountbookstype';
CREATE TABLE t_gl_voucher_relation (fid BIGINT PRIMARY KEY, fsrcvoucherid BIGINT, fdestvoucherid BIGINT,
  fcreatedate TIMESTAMP, fsrcbookid BIGINT, fdestbookid BIGINT, fruleid BIGINT);
COMMENT ON TABLE t_gl_voucher_relation IS 'gl_voucher_relation';
COMMENT ON COLUMN t_gl_voucher_relation.fsrcbookid IS 'gl_accountbook';
COMMENT ON COLUMN t_gl_voucher_relation.fdestbookid IS 'gl_accountbook';
-- Account mapping of an org from a source to a destination account table, account by account.
CREATE TABLE t_gl_accountmap (fid BIGINT PRIMARY KEY, forgid BIGINT, fsrcaccounttableid BIGINT,
  fdestaccounttableid BIGINT, fsrcaccountid BIGINT, fdestaccountid BIGINT);
COMMENT ON TABLE t_gl_accountmap IS 'gl_accountmap';
COMMENT ON COLUMN t_gl_accountmap.forgid IS 'bos_org';
COMMENT ON COLUMN t_gl_accountmap.fsrcaccounttableid IS 'bd_accounttable';
COMMENT ON COLUMN t_gl_accountmap.fdestaccounttableid IS 'bd_accounttable';
COMMENT ON COLUMN t_gl_accountmap.fsrcaccountid IS 'bd_accountview';
COMMENT ON COLUMN t_gl_accountmap.fdestaccountid IS 'bd_accountview';
-- Assist-dimension default values: the value of a flex field on an account (master id) of an org's account table.
CREATE TABLE t_bd_flexdefaultvalue (fid BIGINT PRIMARY KEY, forgid BIGINT, faccounttableid BIGINT,
  faccountmasterid BIGINT, fflexfield VARCHAR(30), fvalue VARCHAR(255));
COMMENT ON TABLE t_bd_flexdefaultvalue IS 'bd_flexdefaultvalue';
COMMENT ON COLUMN t_bd_flexdefaultvalue.forgid IS 'bos_org';
COMMENT ON COLUMN t_bd_flexdefaultvalue.faccounttableid IS 'bd_accounttable';

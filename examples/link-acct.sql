-- link-acct example: org 1001, main book type 0001, account table T01 (period type 500), periods 2024/1-3.
-- Cash 1002 has leaves 1002.01 and 1002.02 without dimensions; receivables 1122 has leaves 1122.01 and
-- 1122.02 with the customer dimension (0002, flex field f0002).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, '1001', 'Org 1001');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (600, 'CNY', 'Yuan'), (601, 'USD', 'Dollar');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (500, 'PT', 'Months');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (501, '202401', 500, 2024, 1, '2024-01-01', '2024-01-31'),
  (502, '202402', 500, 2024, 2, '2024-02-01', '2024-02-29'),
  (503, '202403', 500, 2024, 3, '2024-03-01', '2024-03-31');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname, faccounttype) VALUES (200, '0001', 'Main', '1');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (300, 'T01', 'Accounts');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid,
  fstartperiodid) VALUES (400, 'B01', 100, 200, 300, 500, 600, 501);
INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield, fvaluetype, fvaluesource) VALUES (700, '0002', 'f0002', '1', 'bd_customer');
INSERT INTO t_bd_customer (fid, fnumber, fname) VALUES (801, 'C001', 'Customer 1'), (802, 'C002', 'Customer 2');
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, flevel, fisleaf, fparentid, fdc, fmasterid, faccounttableid,
  fstartdate, fenddate, fstatus, fctrlstrategy) VALUES
  (1, '1002', '1002', 1, '0', 0, '1', 1, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (2, '1002.01', '1002.01', 2, '1', 1, '1', 2, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (3, '1002.02', '1002.02', 2, '1', 1, '1', 3, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (4, '1122', '1122', 1, '0', 0, '1', 4, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (5, '1122.01', '1122.01', 2, '1', 4, '1', 5, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (6, '1122.02', '1122.02', 2, '1', 4, '1', 6, 300, '2000-01-01', '2100-01-01', 'C', '5');
INSERT INTO T_BD_AccountAsstActItem (fentryid, fid, fseq, fasstactitemid) VALUES (51, 5, 1, 700), (61, 6, 1, 700);

-- ACCT example: org 1001, main book type 0001, account table T01, periods 2023/12 and 2024/1-3 (CNY books).
-- Receivables 1122 has leaves 1122.01 and 1122.02 with the customer dimension (0002, flex field f0002);
-- payables 2201 has leaf 2201.01 with the customer dimension; 2202 is a leaf without dimensions.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, '1001', 'Org 1001');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (600, 'CNY', 'Yuan'), (601, 'USD', 'Dollar');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (500, 'PT', 'Months');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (512, '202312', 500, 2023, 12, '2023-12-01', '2023-12-31'),
  (501, '202401', 500, 2024, 1, '2024-01-01', '2024-01-31'),
  (502, '202402', 500, 2024, 2, '2024-02-01', '2024-02-29'),
  (503, '202403', 500, 2024, 3, '2024-03-01', '2024-03-31');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname, faccounttype) VALUES (200, '0001', 'Main', '1');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (300, 'T01', 'Accounts');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid)
  VALUES (400, 'B01', 100, 200, 300, 500, 600);
INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield, fvaluetype, fvaluesource) VALUES (700, '0002', 'f0002', '1', 'bd_customer');
INSERT INTO t_bd_customer (fid, fnumber, fname) VALUES (801, 'C001', 'Customer 1'), (802, 'C002', 'Customer 2'),
  (803, 'C003', 'Customer 3');
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, flevel, fisleaf, fparentid, fdc, fmasterid, faccounttableid,
  fstartdate, fenddate, fstatus, fctrlstrategy) VALUES
  (1, '1122', '1122', 1, '0', 0, '1', 1, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (2, '1122.01', '1122.01', 2, '1', 1, '1', 2, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (3, '1122.02', '1122.02', 2, '1', 1, '1', 3, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (4, '2201', '2201', 1, '0', 0, '-1', 4, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (5, '2201.01', '2201.01', 2, '1', 4, '-1', 5, 300, '2000-01-01', '2100-01-01', 'C', '5'),
  (6, '2202', '2202', 1, '1', 0, '-1', 6, 300, '2000-01-01', '2100-01-01', 'C', '5');
INSERT INTO T_BD_AccountAsstActItem (fentryid, fid, fseq, fasstactitemid) VALUES (21, 2, 1, 700), (31, 3, 1, 700),
  (51, 5, 1, 700);
-- assist groups: hg 901..903 = customer C001..C003
INSERT INTO t_gl_assist (fid, fvalue) VALUES (901, '{"f0002":801}'), (902, '{"f0002":802}'), (903, '{"f0002":803}');
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (901, 'f0002', 801), (902, 'f0002', 802), (903, 'f0002', 803);
-- balances in CNY, periods 2 (502) and 3 (503); the year started with period 2's opening balance
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fassgrpid, fcurrencyid,
  fbeginlocal, fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) VALUES
  (1, 100, 200, 300, 502, 2, 901, 600, 1000, 500, 200, 500, 200, 1300),
  (2, 100, 200, 300, 503, 2, 901, 600, 1300, 0, 1500, 500, 1700, -200),
  (3, 100, 200, 300, 502, 2, 902, 600, 300, 0, 0, 0, 0, 300),
  (4, 100, 200, 300, 503, 2, 902, 600, 300, 400, 0, 400, 0, 700),
  (5, 100, 200, 300, 502, 3, 903, 600, 0, 100, 0, 100, 0, 100),
  (6, 100, 200, 300, 503, 3, 903, 600, 100, 0, 150, 100, 150, -50),
  (7, 100, 200, 300, 502, 5, 901, 600, -800, 0, 0, 0, 0, -800),
  (8, 100, 200, 300, 503, 5, 901, 600, -800, 300, 100, 300, 100, -600),
  (9, 100, 200, 300, 503, 5, 902, 600, 0, 50, 0, 50, 0, 50),
  (10, 100, 200, 300, 502, 6, 0, 600, -400, 0, 100, 0, 100, -500),
  (11, 100, 200, 300, 503, 6, 0, 600, -500, 200, 0, 200, 100, -300);

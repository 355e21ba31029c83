-- Floating-dimension example: org 100001, main book type BT01, account table 31, periods 2023/11-12 and 2024/5-6.
-- Dimensions: CUST (f0001, customers), REGION (f0002, assistant data of group 601), PROJ (f0003, text).
-- Receivables 1122 has leaves 1122.01 and 1122.02 (CUST, REGION, PROJ); payables 2202 is a leaf (CUST, REGION);
-- expenses 6601 has leaves 6601.01 (CUST, REGION, PROJ) and 6601.02 (REGION, PROJ); 6602 is a leaf (REGION, PROJ).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1001, '100001', 'Org 100001');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (21, 'PT', 'Months');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (2311, '202311', 21, 2023, 11, '2023-11-01', '2023-11-30'), (2312, '202312', 21, 2023, 12, '2023-12-01', '2023-12-31'),
  (2405, '202405', 21, 2024, 5, '2024-05-01', '2024-05-31'), (2406, '202406', 21, 2024, 6, '2024-06-01', '2024-06-30');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname, faccounttype) VALUES (11, 'BT01', 'Main', '1');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (31, 'T31', 'Accounts');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid)
  VALUES (41, 'B41', 1001, 11, 31, 21, 1);
INSERT INTO t_bd_asstacttype (fid, fnumber, fflexfield, fvaluetype, fvaluesource, fassistanttypeid, fflexid) VALUES
  (71, 'CUST', 'f0001', '1', 'bd_customer', NULL, 2), (72, 'REGION', 'f0002', '2', 'bos_assistantdata_detail', 601, 2),
  (73, 'PROJ', 'f0003', '3', NULL, NULL, 2);
INSERT INTO t_bd_customer (fid, fmasterid, fnumber, fname, fctrlstrategy) VALUES (7001, 7001, 'C001', 'Customer 1', '5'),
  (7002, 7002, 'C002', 'Customer 2', '5'), (7003, 7003, 'C003', 'Customer 3', '5');
-- customer groups G01 (C001, C002) and G02 (C003) of standard CS01; standard CS02 puts C003 in G01
INSERT INTO t_bd_customergroupstandard (fid, fnumber, fname) VALUES (7201, 'CS01', 'By size'), (7202, 'CS02', 'By risk');
INSERT INTO t_bd_customergroup (fid, fnumber, fname, fparentid, fisleaf) VALUES (7101, 'G01', 'Large', 0, '1'),
  (7102, 'G02', 'Small', 0, '1');
INSERT INTO t_bd_customergroupdetail (fid, fcustomerid, fgroupid, fstandardid) VALUES (7301, 7001, 7101, 7201),
  (7302, 7002, 7101, 7201), (7303, 7003, 7102, 7201), (7304, 7003, 7101, 7202);
INSERT INTO t_bos_assistantdatagroup (fid, fnumber, fname) VALUES (601, 'REGION', 'Regions');
INSERT INTO t_bos_assistantdata_detail (fid, fmasterid, fnumber, fname, fgroupid, fparentid, fctrlstrategy) VALUES
  (7401, 7401, 'R01', 'North', 601, 0, '5'), (7402, 7402, 'R02', 'South', 601, 0, '5');
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, flevel, fisleaf, fparentid, fdc, fmasterid, faccounttableid,
  fstartdate, fenddate, fstatus, fctrlstrategy) VALUES
  (5001, '1122', '1122', 1, '0', 0, '1', 5001, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5002, '1122.01', '1122.01', 2, '1', 5001, '1', 5002, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5003, '1122.02', '1122.02', 2, '1', 5001, '1', 5003, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5011, '2202', '2202', 1, '1', 0, '-1', 5011, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5021, '6601', '6601', 1, '0', 0, '1', 5021, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5022, '6601.01', '6601.01', 2, '1', 5021, '1', 5022, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5023, '6601.02', '6601.02', 2, '1', 5021, '1', 5023, 31, '2000-01-01', '2100-01-01', 'C', '1'),
  (5031, '6602', '6602', 1, '1', 0, '1', 5031, 31, '2000-01-01', '2100-01-01', 'C', '1');
INSERT INTO T_BD_ACCOUNT_U (fdataid, fuseorgid) VALUES (5001, 1001), (5002, 1001), (5003, 1001), (5011, 1001),
  (5021, 1001), (5022, 1001), (5023, 1001), (5031, 1001);
INSERT INTO T_BD_AccountAsstActItem (fentryid, fid, fseq, fasstactitemid) VALUES (50021, 5002, 1, 71),
  (50022, 5002, 2, 72), (50023, 5002, 3, 73), (50031, 5003, 1, 71), (50032, 5003, 2, 72), (50033, 5003, 3, 73),
  (50111, 5011, 1, 71), (50112, 5011, 2, 72), (50221, 5022, 1, 71), (50222, 5022, 2, 72), (50223, 5022, 3, 73),
  (50232, 5023, 2, 72), (50233, 5023, 3, 73), (50312, 5031, 2, 72), (50313, 5031, 3, 73);
-- assist groups: 901 C001/R01/P01, 902 C002/R01/P02, 903 C001/R02/P01, 904 C003/R02/P02, 905 R01/P01,
-- 906 R02/P02, 907 C001/R01, 909 C003/R01
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (901, 'f0001', 7001), (901, 'f0002', 7401),
  (902, 'f0001', 7002), (902, 'f0002', 7401), (903, 'f0001', 7001), (903, 'f0002', 7402), (904, 'f0001', 7003),
  (904, 'f0002', 7402), (905, 'f0002', 7401), (906, 'f0002', 7402), (907, 'f0001', 7001), (907, 'f0002', 7401),
  (909, 'f0001', 7003), (909, 'f0002', 7401);
INSERT INTO t_gl_assist_txt (fhg, fasstype, fassval) VALUES (901, 'f0003', 'P01'), (902, 'f0003', 'P02'),
  (903, 'f0003', 'P01'), (904, 'f0003', 'P02'), (905, 'f0003', 'P01'), (906, 'f0003', 'P02');
-- balances in CNY: 2024/6 closing balances of 1122 and 2202, 2024/5 movements of 6601 and 6602, 2023/12 of 1122.01
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fassgrpid, fcurrencyid,
  fdebitlocal, fcreditlocal, fendlocal) VALUES
  (1, 1001, 11, 31, 2406, 5002, 901, 1, 0, 0, 1000), (2, 1001, 11, 31, 2406, 5002, 902, 1, 0, 0, 500),
  (3, 1001, 11, 31, 2406, 5003, 903, 1, 0, 0, 300), (4, 1001, 11, 31, 2406, 5003, 904, 1, 0, 0, -200),
  (5, 1001, 11, 31, 2406, 5011, 907, 1, 0, 0, -500), (6, 1001, 11, 31, 2406, 5011, 909, 1, 0, 0, 100),
  (7, 1001, 11, 31, 2405, 5022, 901, 1, 400, 100, 300), (8, 1001, 11, 31, 2405, 5022, 904, 1, 50, 0, 50),
  (9, 1001, 11, 31, 2405, 5023, 905, 1, 200, 20, 180), (10, 1001, 11, 31, 2405, 5031, 906, 1, 70, 0, 70),
  (11, 1001, 11, 31, 2405, 5031, 905, 1, 0, 30, -30), (12, 1001, 11, 31, 2406, 5022, 901, 1, 999, 0, 1299),
  (13, 1001, 11, 31, 2312, 5002, 901, 1, 0, 0, 700);

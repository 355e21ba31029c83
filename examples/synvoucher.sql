-- Org O1 (100, under 10) keeps a main book in CNY (1001, account table 500) and a deputy book in USD (1002,
-- account table 600); rule 900 copies its vouchers into book type 12. Voucher 7001 is a cash sale with cash-flow
-- items, 7002 a credit sale with customer and department dimensions, 7003 was copied before (relation 9501).
-- The deputy book's receivable checks customers and projects; its project defaults to P01.
INSERT INTO t_org_org VALUES (10, 'G', 'Group'), (100, 'O1', 'Org One');
INSERT INTO t_org_structure VALUES (1, 1, 100, 10, '1');
INSERT INTO t_sec_user VALUES (1, 'u1', 'User One');
INSERT INTO t_bd_currency VALUES (1, 'CNY', '人民币', 2), (2, 'USD', '美元', 2);
INSERT INTO t_bd_periodtype VALUES (20, 'PT', 'Natural');
INSERT INTO t_bd_period VALUES (2306, '2023-06', '2023-06', 20, 2023, 6, '2023-06-01', '2023-06-30', '0');
INSERT INTO t_bd_accountbookstype VALUES (11, 'MAIN', '主账簿', '1'), (12, 'USD', '美元账簿', '2');
INSERT INTO t_bd_accounttable VALUES (500, 'CN', 'CN table'), (600, 'US', 'US table');
INSERT INTO t_bd_exratetable VALUES (30, 'ER', 'Rates');
INSERT INTO t_gl_vouchertype VALUES (40, 'PZ', '记', '1', '0', '5');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid,
  fexratetableid, fdefaultvouchertypeid) VALUES (1001, 'B1', 100, 11, 500, 20, 1, 30, 40),
  (1002, 'B2', 100, 12, 600, 20, 2, 30, 40);
INSERT INTO t_bd_exrate VALUES (1, 30, 1, 2, 0.14, '0', '2023-01-01', '2023-12-31');
INSERT INTO t_bd_accounttype VALUES (1, 'ZC', '资产', '1'), (6, 'SY', '损益', '6');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesource) VALUES (71, 'KH', '客户', 'f0001', '1', 'bd_customer'),
  (72, 'BM', '部门', 'f0002', '1', 'bos_adminorg'), (73, 'XM', '项目', 'f0003', '3', NULL);
INSERT INTO t_bd_customer (fid, fnumber, fname, fmasterid) VALUES (3001, 'C01', '客户一', 3001);
INSERT INTO T_BD_ACCOUNT (fid, fmasterid, fnumber, fname, faccounttableid, faccounttypeid, fdc, fstartdate, fenddate,
  fisassist, faccheck, fiscash, fctrlstrategy) VALUES
  (1001, 1001, '1001', '库存现金', 500, 1, '1', '2000-01-01', '2999-12-31', '0', '0', '1', '5'),
  (1122, 1122, '1122', '应收账款', 500, 1, '1', '2000-01-01', '2999-12-31', '1', '0', '0', '5'),
  (6001, 6001, '6001', '主营业务收入', 500, 6, '-1', '2000-01-01', '2999-12-31', '0', '0', '0', '5'),
  (2001, 2001, '1001', 'Cash', 600, 1, '1', '2000-01-01', '2999-12-31', '0', '0', '1', '5'),
  (2122, 2122, '1122', 'Receivable', 600, 1, '1', '2000-01-01', '2999-12-31', '1', '1', '0', '5'),
  (2601, 2601, '6001', 'Revenue', 600, 6, '-1', '2000-01-01', '2999-12-31', '0', '0', '0', '5');
INSERT INTO T_BD_AccountAsstActItem VALUES (1, 1122, 1, 71), (2, 1122, 2, 72), (3, 2122, 1, 71), (4, 2122, 2, 73);
INSERT INTO t_bd_flexdefaultvalue VALUES (1, 100, 600, 2122, 'f0003', 'P01');
INSERT INTO t_gl_accountmap VALUES (1, 100, 500, 600, 1001, 2001), (2, 100, 500, 600, 1122, 2122),
  (3, 100, 500, 600, 6001, 2601);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname, fdirection, fisdealactivity) VALUES
  (801, 801, 'CI01', '销售商品收到的现金', 'i', '1'), (811, 811, 'CS01', '净利润', 'i', '0');
INSERT INTO t_gl_assist VALUES (5001, '{"f0001":3001,"f0002":4001}');
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (5001, 'f0001', 3001), (5001, 'f0002', 4001);
INSERT INTO t_bos_entityobject VALUES ('gl_voucher', '凭证');
INSERT INTO t_gl_voucher_rulecondition VALUES (900, 'R1', 100, 100, '1', '5', '', 'A',
  '{"dcdiff":false,"despdiff":false,"pricediff":false}', 'A', 'ontime');
INSERT INTO t_gl_voucher_ruletargetbt VALUES (1, 900, 1, 12);
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbookid, fbooktypeid, fperiodid, fvouchertypeid, flocalcurid,
  fbookeddate, fbizdate, fsourcetype, fcreatorid, fbillstatus) VALUES
  (7001, 'PZ-001', 100, 1001, 11, 2306, 40, 1, '2023-06-15', '2023-06-15', 'a', 1, 'C'),
  (7002, 'PZ-002', 100, 1001, 11, 2306, 40, 1, '2023-06-15', '2023-06-15', 'a', 1, 'C'),
  (7003, 'PZ-003', 100, 1001, 11, 2306, 40, 1, '2023-06-15', '2023-06-15', 'a', 1, 'C');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, fedescription, faccountid, fcurrencyid, fentrydc, fdebitori,
  fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid, fmaincfitemid, fmaincfamount, fsuppcfitemid,
  fsuppcfamount) VALUES
  (1, 7001, 1, '收款', 1001, 1, '1', 100, 0, 100, 0, 1, 0, NULL, 0, NULL, 0),
  (2, 7001, 2, '销售A', 6001, 1, '-1', 0, 40, 0, 40, 1, 0, 801, 33.33, NULL, 0),
  (3, 7001, 3, '销售B', 6001, 1, '-1', 0, 30, 0, 30, 1, 0, 801, 33.33, NULL, 0),
  (4, 7001, 4, '销售B', 6001, 1, '-1', 0, 30, 0, 30, 1, 0, 801, 33.34, NULL, 0),
  (5, 7002, 1, '赊销', 1122, 1, '1', 200, 0, 200, 0, 1, 5001, NULL, 0, NULL, 0),
  (6, 7002, 2, '销售C', 6001, 1, '-1', 0, 66.67, 0, 66.67, 1, 0, NULL, 0, 811, -66.67),
  (7, 7002, 3, '销售D', 6001, 1, '-1', 0, 66.67, 0, 66.67, 1, 0, NULL, 0, 811, -66.67),
  (8, 7002, 4, '销售E', 6001, 1, '-1', 0, 66.66, 0, 66.66, 1, 0, NULL, 0, 811, -66.66),
  (9, 7003, 1, '收款', 1001, 1, '1', 50, 0, 50, 0, 1, 0, NULL, 0, NULL, 0),
  (10, 7003, 2, '销售F', 6001, 1, '-1', 0, 50, 0, 50, 1, 0, 801, 50, NULL, 0);
INSERT INTO t_gl_voucher_relation VALUES (9501, 7003, 7103, '2023-06-20', 1001, 1002, 900);

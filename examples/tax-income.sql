-- tax-income: the cash-flow data (org 100001, main book type 200001, monthly periods of 2024, CNY), the book on
-- account table 30, org 100001 a leaf of org 99 in view 1. Revenue (6001, 6051: credit) and expense (6401, 6601:
-- debit) balances for May and June; an income layout: 7001 revenue = 6001 + 6051, 7002 cost = 6401,
-- 7003 gross profit = 6001 - 6401, 7004 selling expense = 6601.
RUNSCRIPT FROM 'examples/cashflow.sql';
UPDATE t_bd_accountbooks SET faccounttableid = 30 WHERE fid = 300001;
INSERT INTO t_org_org VALUES (99, '0099', 'Group 99');
INSERT INTO t_org_structure (fid, fview, forgid, fparentid, fisleaf) VALUES (1, 1, 99, 0, '0'), (2, 1, 100001, 99, '1');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (30, 'AT01', 'Accounts');
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, fdc, fmasterid, faccounttableid) VALUES
  (6001, '6001', '6001', '-1', 6001, 30), (6051, '6051', '6051', '-1', 6051, 30),
  (6401, '6401', '6401', '1', 6401, 30), (6601, '6601', '6601', '1', 6601, 30);
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fcurrencyid, fdebitlocal,
  fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) VALUES
  (1, 100001, 200001, 30, 202405, 6001, 1, 0, 1000, 0, 1000, -1000),
  (2, 100001, 200001, 30, 202405, 6051, 1, 0, 50, 0, 50, -50),
  (3, 100001, 200001, 30, 202405, 6401, 1, 600, 0, 600, 0, 600),
  (4, 100001, 200001, 30, 202405, 6601, 1, 100, 0, 100, 0, 100),
  (5, 100001, 200001, 30, 202406, 6001, 1, 0, 1500.50, 0, 2500.50, -2500.50),
  (6, 100001, 200001, 30, 202406, 6051, 1, 0, 0, 0, 50, -50),
  (7, 100001, 200001, 30, 202406, 6401, 1, 800, 0, 1400, 0, 1400),
  (8, 100001, 200001, 30, 202406, 6601, 1, 120.25, 0, 220.25, 0, 220.25);
INSERT INTO t_gl_reportedit VALUES (1, 'income', 30, 200001, 100001, 1, 7001), (2, 'income', 30, 200001, 100001, 2, 7002),
  (3, 'income', 30, 200001, 100001, 3, 7003), (4, 'income', 30, 200001, 100001, 4, 7004);
INSERT INTO t_gl_reportedit_entry VALUES (1, 1, 1, 6001, 1), (2, 1, 2, 6051, 1), (3, 2, 1, 6401, 1),
  (4, 3, 1, 6001, 1), (5, 3, 2, 6401, -1), (6, 4, 1, 6601, 1);

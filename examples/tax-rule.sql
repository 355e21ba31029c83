-- tax-rule: the tax-income data (on the cash-flow data), a deputy book of type 200002 for org 100001, balance-sheet
-- accounts 1001 (debit) and 2202 (credit) with balances for January (year opening) and June, and a balance-sheet
-- layout: 8001 cash = 1001, 8002 payables = 2202, 8003 net = 1001 - 2202.
RUNSCRIPT FROM 'examples/tax-income.sql';
INSERT INTO t_bd_accountbookstype VALUES (200002, 'BT02', 'Deputy book', '2');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid,
  fstartperiodid) VALUES (300002, 'B1001-2', 100001, 200002, 30, 1, 1, 202401);
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, fdc, fmasterid, faccounttableid) VALUES
  (1001, '1001', '1001', '1', 1001, 30), (2202, '2202', '2202', '-1', 2202, 30);
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fcurrencyid, fbeginlocal,
  fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal, fendlocal) VALUES
  (11, 100001, 200001, 30, 202401, 1001, 1, 5000, 1000, 400, 1000, 400, 5600),
  (12, 100001, 200001, 30, 202406, 1001, 1, 6000, 2500.50, 1000, 4500.50, 2000, 7500.50),
  (13, 100001, 200001, 30, 202401, 2202, 1, -3000, 0, 500, 0, 500, -3500),
  (14, 100001, 200001, 30, 202406, 2202, 1, -4000, 200, 0, 200, 1000, -3800);
INSERT INTO t_gl_reportedit VALUES (11, 'balancesheet', 30, 200001, 100001, 1, 8001),
  (12, 'balancesheet', 30, 200001, 100001, 2, 8002), (13, 'balancesheet', 30, 200001, 100001, 3, 8003);
INSERT INTO t_gl_reportedit_entry VALUES (11, 11, 1, 1001, 1), (12, 12, 1, 2202, 1), (13, 13, 1, 1001, 1),
  (14, 13, 2, 2202, -1);

-- link-acctcf example: the data of cashflow-bcm.sql (org 1001, main book type BT01 starting 2024/1, monthly periods
-- of 2024, items CF01..CF03, customers C001..C003 as assist KH, customer group G01 of standard STD holding C002 and
-- C003), plus org view 10, item CF02 at level 2, and account table T01 (accounts of levels 1 and 2) for the book.
RUNSCRIPT FROM 'examples/cashflow-bcm.sql';
INSERT INTO t_org_structure (fid, fview, forgid, fparentid) VALUES (1, 10, 100001, 0);
UPDATE t_gl_cashflowitem SET flevel = 2 WHERE fnumber = 'CF02';
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (300, 'T01', 'Accounts');
UPDATE t_bd_accountbooks SET faccounttableid = 300 WHERE fid = 300001;
INSERT INTO T_BD_ACCOUNT (fid, fnumber, flongnumber, flevel, fisleaf, fparentid, faccounttableid) VALUES
  (1, '1002', '1002', 1, '0', 0, 300), (2, '1002.01', '1002.01', 2, '1', 1, 300);

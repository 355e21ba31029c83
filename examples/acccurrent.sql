-- Org 1001 keeps book type 01 (periods of type 20, account table 500, local currency CNY); org 9999 keeps none.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, '1001', 'Org 1001'), (999, '9999', 'Org 9999');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'US dollar');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (20, 'M', 'Months');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
 (2404, '202404', 20, 2024, 4, '2024-04-01', '2024-04-30'),
 (2405, '202405', 20, 2024, 5, '2024-05-01', '2024-05-31'),
 (2406, '202406', 20, 2024, 6, '2024-06-01', '2024-06-30'),
 (2407, '202407', 20, 2024, 7, '2024-07-01', '2024-07-31');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname) VALUES (11, '01', 'Main');
INSERT INTO t_bd_accounttable (fid, fnumber, fname) VALUES (500, 'T500', 'Accounts');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid)
 VALUES (300, 'B1001', 100, 11, 500, 20, 1);

-- Accounts: 1122 receivables with the customer dimension (f0001), 1002 bank, 6001 revenue.
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource) VALUES (41, '0001', 'Customer', 'f0001', 'bd_customer');
INSERT INTO T_BD_ACCOUNT (fid, fmasterid, fnumber, fname, fparentid, fisleaf, faccounttableid, fstartdate, fenddate, fctrlstrategy) VALUES
 (1122, 1122, '1122', 'Receivables', 0, '1', 500, '2000-01-01', '2999-12-31', '5'),
 (1002, 1002, '1002', 'Bank', 0, '1', 500, '2000-01-01', '2999-12-31', '5'),
 (6001, 6001, '6001', 'Revenue', 0, '1', 500, '2000-01-01', '2999-12-31', '5');
INSERT INTO T_BD_AccountAsstActItem (fentryid, fid, fseq, fasstactitemid) VALUES (1, 1122, 1, 41);
INSERT INTO t_bd_customer (fid, fnumber, fname, fctrlstrategy, fstatus) VALUES (701, 'C001', 'Customer 1', '5', 'C'), (702, 'C002', 'Customer 2', '5', 'C');
INSERT INTO t_gl_assist (fid, fvalue) VALUES (801, '{"f0001":701}'), (802, '{"f0001":702}');

-- Vouchers of org 1001 (C001: invoices 1000 and 2000, one receipt of 1200; C002: 1500 CNY and 100 USD at 7.10;
-- one invoice of July, after the period end).
INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbookid, fbooktypeid, fperiodid, fbookeddate, fbizdate, flocalcurid) VALUES
 (1, 'V1', 100, 300, 11, 2404, '2024-04-10', '2024-04-10', 1),
 (2, 'V2', 100, 300, 11, 2405, '2024-05-20', '2024-05-20', 1),
 (3, 'V3', 100, 300, 11, 2406, '2024-06-15', '2024-06-15', 1),
 (4, 'V4', 100, 300, 11, 2406, '2024-06-20', '2024-06-20', 1),
 (5, 'V5', 100, 300, 11, 2406, '2024-06-25', '2024-06-25', 1),
 (6, 'V6', 100, 300, 11, 2407, '2024-07-05', '2024-07-05', 1);
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal, fexpiredate) VALUES
 (11, 1, 1, 1122, 801, 1, '1', 1000, 0, 1000, 0, '2024-05-10'),
 (12, 1, 2, 6001, 0, 1, '-1', 0, 1000, 0, 1000, NULL),
 (21, 2, 1, 1122, 801, 1, '1', 2000, 0, 2000, 0, '2024-07-20'),
 (22, 2, 2, 6001, 0, 1, '-1', 0, 2000, 0, 2000, NULL),
 (31, 3, 1, 1122, 802, 1, '1', 1500, 0, 1500, 0, '2024-07-15'),
 (32, 3, 2, 6001, 0, 1, '-1', 0, 1500, 0, 1500, NULL),
 (41, 4, 1, 1002, 0, 1, '1', 1200, 0, 1200, 0, NULL),
 (42, 4, 2, 1122, 801, 1, '-1', 0, 1200, 0, 1200, NULL),
 (51, 5, 1, 1122, 802, 2, '1', 100, 0, 710, 0, '2024-07-25'),
 (52, 5, 2, 6001, 0, 2, '-1', 0, 100, 0, 710, NULL),
 (61, 6, 1, 1122, 801, 1, '1', 300, 0, 300, 0, '2024-08-05'),
 (62, 6, 2, 6001, 0, 1, '-1', 0, 300, 0, 300, NULL);

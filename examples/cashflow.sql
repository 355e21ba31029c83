-- Cash flow amounts: one org and main book, monthly periods of 2024 and December 2023, three items (CF03 is a later
-- version: id 5013, master id 5003), customers as the assist KH (flex field f0001), regions as the assist QY (assistant
-- data, flex field f0002; R11 lies under R1) and the cash rows of December, May and June.
INSERT INTO t_org_org VALUES (100001, '1001', 'Org 1001');
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan');
INSERT INTO t_bd_periodtype VALUES (1, 'M', 'Monthly');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (202312, '202312', 1, 2023, 12, '2023-12-01', '2023-12-31'),
  (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31'), (202402, '202402', 1, 2024, 2, '2024-02-01', '2024-02-29'),
  (202403, '202403', 1, 2024, 3, '2024-03-01', '2024-03-31'), (202404, '202404', 1, 2024, 4, '2024-04-01', '2024-04-30'),
  (202405, '202405', 1, 2024, 5, '2024-05-01', '2024-05-31'), (202406, '202406', 1, 2024, 6, '2024-06-01', '2024-06-30'),
  (202407, '202407', 1, 2024, 7, '2024-07-01', '2024-07-31'), (202408, '202408', 1, 2024, 8, '2024-08-01', '2024-08-31'),
  (202409, '202409', 1, 2024, 9, '2024-09-01', '2024-09-30'), (202410, '202410', 1, 2024, 10, '2024-10-01', '2024-10-31'),
  (202411, '202411', 1, 2024, 11, '2024-11-01', '2024-11-30'), (202412, '202412', 1, 2024, 12, '2024-12-01', '2024-12-31');
INSERT INTO t_bd_accountbookstype VALUES (200001, 'BT01', 'Main book', '1');
INSERT INTO t_bd_accountbooks (fid, fnumber, forgid, fbookstypeid, faccounttableid, fperiodtypeid, fbasecurrencyid,
  fstartperiodid) VALUES (300001, 'B1001', 100001, 200001, 0, 1, 1, 202401);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname) VALUES (5001, 5001, 'CF01', 'Cash from sales'),
  (5002, 5002, 'CF02', 'Cash paid for goods'),
  (5013, 5003, 'CF03', 'Taxes paid');
INSERT INTO t_gl_cashflowitem_U VALUES (5001, 100001), (5002, 100001), (5013, 100001);
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource, fvaluetype)
  VALUES (601, 'KH', 'Customer', 'f0001', 'bd_customer', '1');
INSERT INTO t_bd_customer (fid, fnumber, fname, fmasterid) VALUES (701, 'C001', 'Customer 1', 701),
  (702, 'C002', 'Customer 2', 702), (703, 'C003', 'Customer 3', 703);
INSERT INTO t_bd_customer_u VALUES (701, 100001), (702, 100001), (703, 100001);
INSERT INTO t_bos_assistantdatagroup VALUES (501, 'AD01', 'Regions');
INSERT INTO t_bos_assistantdata_detail (fid, fmasterid, fnumber, fname, fgroupid, fparentid, fctrlstrategy) VALUES
  (1001, 1001, 'R1', 'North', 501, NULL, '5'), (1002, 1002, 'R11', 'North-east', 501, 1001, '5');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource, fvaluetype, fassistanttypeid)
  VALUES (602, 'QY', 'Region', 'f0002', 'bos_assistantdata_detail', '2', 501);
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (901, 'f0001', 701), (902, 'f0001', 702), (903, 'f0001', 703),
  (904, 'f0001', 701), (904, 'f0002', 1002);
-- org, book type, period, item master id, assist group, currency, amount, year-to-date amount
INSERT INTO t_gl_cashflow VALUES
  (1, 100001, 200001, 202405, 5001, 901, 1, 100, 500), (2, 100001, 200001, 202405, 5001, 902, 1, 50, 250),
  (3, 100001, 200001, 202406, 5001, 901, 1, 120, 620), (4, 100001, 200001, 202406, 5001, 903, 1, 30, 30),
  (5, 100001, 200001, 202406, 5002, 0, 1, 200, 900), (6, 100001, 200001, 202406, 5003, 0, 1, 70, 140),
  (7, 100001, 200001, 202406, 5002, 904, 1, 40, 40), (8, 100001, 200001, 202312, 5001, 901, 1, 80, 960);

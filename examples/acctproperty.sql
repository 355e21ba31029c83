-- Customers of org 100 (C001..C003 by use rows, C005 shared with all); C004 is used by org 200 only.
INSERT INTO t_bd_customergroup (fid, fnumber, fname, fctrlstrategy) VALUES
 (11, 'G01', 'Domestic', '5'), (12, 'G02', 'Foreign', '5');
INSERT INTO t_bd_bebank (fid, fnumber, fname, fctrlstrategy) VALUES (31, 'B01', 'Bank One', '5'), (32, 'B02', 'Bank Two', '5');
-- Assistant data: group 501 regions (a tree under A01), group 502 industries.
INSERT INTO t_bos_assistantdatagroup (fid, fnumber, fname) VALUES (501, 'region', 'Regions'), (502, 'industry', 'Industries');
INSERT INTO t_bos_assistantdata_detail (fid, fmasterid, fnumber, fname, fgroupid, fparentid, fctrlstrategy) VALUES
 (51, 51, 'A01', 'North', 501, 0, '5'), (52, 52, 'A01.01', 'North-East', 501, 51, '5'),
 (53, 53, 'A01.02', 'North-West', 501, 51, '5'), (54, 54, 'A01.01.01', 'Harbour', 501, 52, '5'),
 (55, 55, 'A02', 'South', 501, 0, '5'), (56, 56, 'A02.01', 'South-East', 501, 55, '5'),
 (57, 57, 'X01', 'Other tree', 502, 51, '5'),
 (61, 61, 'I01', 'Retail', 502, 0, '5'), (62, 62, 'I02', 'Industry', 502, 0, '5');
INSERT INTO t_bd_customer (fid, fnumber, fname, fgroupid, findustryid, fctrlstrategy, fstatus) VALUES
 (1001, 'C001', 'Alpha', 11, 61, '1', 'C'), (1002, 'C002', 'Beta', 11, 62, '1', 'C'),
 (1003, 'C003', 'Gamma', 12, 61, '1', 'C'), (1004, 'C004', 'Delta', 12, 61, '1', 'C'),
 (1005, 'C005', 'Epsilon', 12, 62, '5', 'C');
INSERT INTO t_bd_customer_u (fdataid, fuseorgid) VALUES (1001, 100), (1002, 100), (1003, 100), (1004, 200), (1005, 200);
INSERT INTO t_bd_customergroupdetail (fid, fcustomerid, fgroupid) VALUES
 (1, 1001, 11), (2, 1002, 11), (3, 1003, 12), (4, 1004, 12), (5, 1005, 12);
INSERT INTO t_bd_customer_bank (fentryid, fid, fseq, fbankid) VALUES
 (1, 1001, 1, 31), (2, 1002, 1, 32), (3, 1003, 1, 31), (4, 1003, 2, 32), (5, 1004, 1, 32);

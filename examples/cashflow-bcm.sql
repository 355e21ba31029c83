-- Cash-flow formulas for consolidation: the data of cashflow.sql plus the group standard STD of customers, whose
-- group G01 holds C002 and C003 and whose group G02 is empty.
RUNSCRIPT FROM 'examples/cashflow.sql';
INSERT INTO t_bd_customergroupstandard VALUES (801, 'STD', 'Customer classes');
INSERT INTO t_bd_customergroup (fid, fnumber, fname, fstandardid) VALUES (811, 'G01', 'Group 1', 801),
  (812, 'G02', 'Group 2', 801);
INSERT INTO t_bd_customergroupdetail (fid, fcustomerid, fgroupid) VALUES (821, 702, 811), (822, 703, 811);

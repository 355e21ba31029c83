-- Customers' sales regions, an entry of assistant data of the regions group (501): C001 in A01.01, C002 in A02,
-- C003 in A01.
CREATE TABLE t_bd_customer_region (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fregionid BIGINT);
COMMENT ON TABLE t_bd_customer_region IS 'bd_customer.entry_region';
COMMENT ON COLUMN t_bd_customer_region.fregionid IS 'region bos_assistantdata_detail 501';
INSERT INTO t_bd_customer_region VALUES (1, 1001, 1, 52), (2, 1002, 1, 55), (3, 1003, 1, 51);

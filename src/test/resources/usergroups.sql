-- Users as the assist YG (flex field f0004, value source bos_user); standard UST puts U1 and U2 in group UG1. On the
-- cash-flow examples, June 2024 cash rows of CF01 for U1 (5) and U3 (7).
ALTER TABLE t_sec_user ADD COLUMN fmasterid BIGINT;
ALTER TABLE t_sec_user ADD COLUMN fctrlstrategy CHAR(1);
CREATE TABLE t_sec_user_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_bos_usergroupstandard (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
COMMENT ON TABLE t_bos_usergroupstandard IS 'bos_usergroupstandard';
CREATE TABLE t_bos_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fstandardid BIGINT, fparentid BIGINT,
  fisleaf CHAR(1));
COMMENT ON TABLE t_bos_usergroup IS 'bos_usergroup';
COMMENT ON COLUMN t_bos_usergroup.fstandardid IS 'bos_usergroupstandard';
COMMENT ON COLUMN t_bos_usergroup.fparentid IS 'bos_usergroup';
CREATE TABLE t_bos_usergroupdetail (fid BIGINT PRIMARY KEY, fuserid BIGINT, fgroupid BIGINT, fstandardid BIGINT);
COMMENT ON TABLE t_bos_usergroupdetail IS 'bos_usergroupdetail';
COMMENT ON COLUMN t_bos_usergroupdetail.fuserid IS 'bos_user';
COMMENT ON COLUMN t_bos_usergroupdetail.fgroupid IS 'bos_usergroup';
COMMENT ON COLUMN t_bos_usergroupdetail.fstandardid IS 'bos_usergroupstandard';
INSERT INTO t_sec_user VALUES (61, 'U1', 'User 1', 61, '5'), (62, 'U2', 'User 2', 62, '5'), (63, 'U3', 'User 3', 63, '5');
INSERT INTO t_bos_usergroupstandard VALUES (71, 'UST');
INSERT INTO t_bos_usergroup VALUES (72, 'UG1', 71, 0, '1');
INSERT INTO t_bos_usergroupdetail VALUES (73, 61, 72, 71), (74, 62, 72, 71);
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesource, fvaluetype, fflexid)
  VALUES (603, 'YG', 'User', 'f0004', 'bos_user', '1', 2);
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES (911, 'f0004', 61), (913, 'f0004', 63);
INSERT INTO t_gl_cashflow VALUES (11, 100001, 200001, 202406, 5001, 911, 1, 5, 5),
  (13, 100001, 200001, 202406, 5001, 913, 1, 7, 7);

-- Assist rows for two flex fields: hg 101..104 carry customer (f0001) values, some also a supplier (f0002).
INSERT INTO t_gl_assist_bd (fhg, fasstype, fassval) VALUES
 (101, 'f0001', 5001), (101, 'f0002', 7001),
 (102, 'f0001', 5002),
 (103, 'f0001', 5001), (103, 'f0002', 7002),
 (104, 'f0001', 5003),
 (105, 'f0002', 7001);

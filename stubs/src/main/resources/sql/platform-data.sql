-- Stand-in for the platform's seed data: org tree, demo user, object catalogue and the demo bill's app
INSERT INTO T_ORG_ORG VALUES (100000, 'Group', 'Group', NULL, '1');
INSERT INTO T_ORG_ORG VALUES (100001, 'East', 'East', 100000, '1');
INSERT INTO T_ORG_ORG VALUES (100002, 'West', 'West', 100000, '1');
INSERT INTO T_ORG_ORG VALUES (100003, 'Shanghai', 'Shanghai', 100001, '1');
INSERT INTO T_SEC_USER VALUES (1000, 'demo', 'demo');
INSERT INTO t_meta_bizcloud VALUES ('demo_cloud');
INSERT INTO t_meta_bizcloud_l VALUES ('demo_cloud_zh', 'demo_cloud', 'zh_CN', 'Demo cloud');
INSERT INTO t_meta_bizapp VALUES ('demo_app', 'demo_app', 'demo_cloud', '1');
INSERT INTO t_meta_bizapp_l VALUES ('demo_app_zh', 'demo_app', 'zh_CN', 'Demo app');
INSERT INTO t_meta_entitydesign VALUES ('demo_bill', 'demo_bill', '0');
INSERT INTO t_meta_bizunitrelform VALUES ('demo_bill', 'demo_app');
INSERT INTO t_meta_mainentityinfo VALUES ('demo_bill', 'demo_bill', 'demo_app');
INSERT INTO t_meta_mainentityinfo_l VALUES ('demo_bill_zh', 'demo_bill', 'zh_CN', 'Demo bill');
INSERT INTO T_META_OBJECTTYPE VALUES ('demo_bill', 'demo_bill', 'demo_app', 'BillFormModel', '0', '1');
INSERT INTO T_META_OBJECTTYPE_L VALUES ('demo_bill_zh', 'demo_bill', 'zh_CN', 'Demo bill');
INSERT INTO T_META_OBJECTTYPE VALUES ('bos_coderule', 'bos_coderule', 'bos', 'BaseFormModel', '0', '0');
INSERT INTO T_META_OBJECTTYPE_L VALUES ('bos_coderule_zh', 'bos_coderule', 'zh_CN', 'Code rule');

-- Data that matches the manager stand-in's world (stubs/manager-world.properties).
-- Passwords: user01, user02 and user03 all use "Passw0rd!" (stored as Base64 of AES under hcvk256.keystore).
DELETE FROM tenant;
DELETE FROM user;
DELETE FROM user_access;
DELETE FROM desktop_pool;
DELETE FROM desktop;
DELETE FROM user_pool;
DELETE FROM desktop_user;
DELETE FROM disk_pool;
DELETE FROM user_disk;
DELETE FROM desktop_application_request;
DELETE FROM disk_application_request;
DELETE FROM user_access_request;
DELETE FROM desktop_resource_request;
DELETE FROM job_log;
DELETE FROM file_hash;

INSERT INTO tenant (tenant_id, tenant_name) VALUES ('t01', 'Tenant One');

INSERT INTO user (user_id, tenant_id, password, domain_id, domain_user_id, ou_name, ou_desc, is_first_login, locale) VALUES
	('user01', 't01', '2d9syjmS317hW4fvbywmFA==', 'dom01', 'user01@corp', 'Sales', 'Sales team', 0, 'en'),
	('user02', 't01', '2d9syjmS317hW4fvbywmFA==', 'dom01', 'user02@corp', 'Sales', 'Sales team', 0, 'en'),
	('user03', 't01', '2d9syjmS317hW4fvbywmFA==', 'dom01', 'user03@corp', 'Sales', 'Sales team', 1, 'en');

-- user01 may log in from anywhere, user02 only from 10.0.0.1-10.0.0.100, user03 from nowhere
INSERT INTO user_access (access_id, user_id, device_type, start_ip, end_ip, mac) VALUES
	(1, 'user01', 'PC', NULL, NULL, NULL),
	(2, 'user02', 'PC', '10.0.0.1', '10.0.0.100', NULL);

INSERT INTO desktop_pool (pool_id, tenant_id, pool_name, access_div, support_protocols, flavor_id) VALUES
	(1, 't01', 'Dedicated pool', 'DEDICATED', 'BOTH', 'f001'),
	(2, 't01', 'Shared pool', 'SHARED', 'SPICE', 'f001'),
	(3, 't01', 'Dedicated pool 2', 'DEDICATED', 'RDP', 'f002'),
	(4, 't01', 'Dedicated pool 3', 'DEDICATED', 'RDP', 'f002');

INSERT INTO desktop (desktop_id, pool_id, instance_id, desktop_name, ip_address, desktop_current_state, flavor_id, attached_user_disk_id) VALUES
	(1, 1, 'inst-ded-1', 'ded-1', '127.0.0.1', 'READY', 'f001', NULL),
	(2, 2, 'inst-shr-1', 'shr-1', '127.0.0.1', 'READY', 'f001', NULL),
	(3, 3, 'inst-ded-2', 'ded-2', '127.0.0.1', 'READY', 'f002', 'disk001');

INSERT INTO user_pool (user_id, pool_id) VALUES ('user01', 1), ('user01', 2), ('user02', 2), ('user02', 3);

INSERT INTO desktop_user (desktop_id, user_id, pool_id) VALUES (1, 'user01', 1), (3, 'user02', 3);

INSERT INTO disk_pool (disk_pool_id, tenant_id, disk_pool_name, disk_size_gb) VALUES
	(1, 't01', 'Disk 50G', 50),
	(2, 't01', 'Disk 100G', 100),
	(3, 't01', 'Disk 200G', 200);

INSERT INTO user_disk (user_disk_id, user_id, disk_pool_id, disk_name) VALUES
	('disk001', 'user02', 1, 'data-1'),
	('disk002', 'user02', 2, 'data-2');

INSERT INTO desktop_application_request (request_id, request_user_id, tenant_id, request_desktop_pool_id, request_cause, request_progress_state) VALUES
	(1, 'user01', 't01', 3, 'project work', '0'),
	(2, 'user01', 't01', 3, 'earlier project', '2');

INSERT INTO disk_application_request (request_id, request_user_id, tenant_id, request_disk_pool_id, request_cause, request_progress_state) VALUES
	(1, 'user01', 't01', 2, 'more space', '0'),
	(2, 'user01', 't01', 1, 'old request', '1');

INSERT INTO user_access_request (request_id, request_user_id, tenant_id, request_device_type, request_start_ip_address, request_end_ip_address, request_cause, request_progress_state) VALUES
	(1, 'user01', 't01', 'PC', '192.168.0.1', '192.168.0.10', 'home office', '0'),
	(2, 'user01', 't01', 'PC', '192.168.1.1', '192.168.1.10', 'branch office', '2');

INSERT INTO desktop_resource_request (request_id, request_user_id, tenant_id, request_desktop_id, request_flavor_id, request_cause, request_progress_state) VALUES
	(1, 'user01', 't01', '1', 'f002', 'bigger builds', '0'),
	(2, 'user01', 't01', '1', 'f002', 'done before', '2');

INSERT INTO job_log (user_id, job_name, job_target_object, job_content, job_created_at) VALUES
	('user01', 'login', 'user01', 'login', '2026-01-01 09:00:00'),
	('user01', 'desktop power control', 'ded-1', 'start', '2026-01-01 09:05:00');

CREATE TABLE IF NOT EXISTS tenant (
	tenant_id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenant_name VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS user (
	user_id VARCHAR(64) NOT NULL PRIMARY KEY,
	tenant_id VARCHAR(64) NOT NULL,
	password VARCHAR(256) NOT NULL,
	domain_id VARCHAR(64),
	domain_user_id VARCHAR(128),
	ou_name VARCHAR(128),
	ou_desc VARCHAR(256),
	invalid_login_count INT NOT NULL DEFAULT 0,
	last_invalid_login_at DATETIME NULL,
	is_first_login TINYINT(1) NOT NULL DEFAULT 1,
	is_enabled TINYINT(1) NOT NULL DEFAULT 1,
	locale VARCHAR(16),
	is_session_out_enabled TINYINT(1) NOT NULL DEFAULT 0,
	is_dashboard_session_out_enabled TINYINT(1) NOT NULL DEFAULT 0,
	is_multi_session_enabled TINYINT(1) NOT NULL DEFAULT 0,
	session_out_time INT
);

-- the addresses a user's clients may log in from; a NULL column means no restriction
CREATE TABLE IF NOT EXISTS user_access (
	access_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(64) NOT NULL,
	device_type VARCHAR(32),
	start_ip VARCHAR(15),
	end_ip VARCHAR(15),
	mac VARCHAR(17)
);

CREATE TABLE IF NOT EXISTS desktop_pool (
	pool_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenant_id VARCHAR(64) NOT NULL,
	pool_name VARCHAR(128) NOT NULL,
	access_div VARCHAR(16) NOT NULL,
	support_protocols VARCHAR(16) NOT NULL,
	flavor_id VARCHAR(64) NOT NULL,
	is_enabled TINYINT(1) NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS desktop (
	desktop_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	pool_id INT NOT NULL,
	instance_id VARCHAR(64) NOT NULL UNIQUE,
	desktop_name VARCHAR(128),
	ip_address VARCHAR(15),
	desktop_current_state VARCHAR(16) NOT NULL DEFAULT 'READY',
	is_enabled TINYINT(1) NOT NULL DEFAULT 1,
	flavor_id VARCHAR(64),
	attached_user_disk_id VARCHAR(64)
);

-- the pools a user may use
CREATE TABLE IF NOT EXISTS user_pool (
	user_id VARCHAR(64) NOT NULL,
	pool_id INT NOT NULL,
	PRIMARY KEY (user_id, pool_id)
);

-- a desktop given to a user: for good in a DEDICATED pool, while connected in a SHARED one;
-- the key keeps a desktop from being given to two users
CREATE TABLE IF NOT EXISTS desktop_user (
	desktop_id INT NOT NULL PRIMARY KEY,
	user_id VARCHAR(64) NOT NULL,
	pool_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS disk_pool (
	disk_pool_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	tenant_id VARCHAR(64) NOT NULL,
	disk_pool_name VARCHAR(128) NOT NULL,
	disk_size_gb INT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_disk (
	user_disk_id VARCHAR(64) NOT NULL PRIMARY KEY,
	user_id VARCHAR(64) NOT NULL,
	disk_pool_id INT NOT NULL,
	disk_name VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS desktop_application_request (
	request_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_user_id VARCHAR(64) NOT NULL,
	tenant_id VARCHAR(64) NOT NULL,
	request_desktop_pool_id INT NOT NULL,
	request_cause VARCHAR(512),
	request_progress_state VARCHAR(1) NOT NULL DEFAULT '0',
	requested_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS disk_application_request (
	request_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_user_id VARCHAR(64) NOT NULL,
	tenant_id VARCHAR(64) NOT NULL,
	request_disk_pool_id INT NOT NULL,
	request_cause VARCHAR(512),
	request_progress_state VARCHAR(1) NOT NULL DEFAULT '0',
	requested_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_access_request (
	request_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_user_id VARCHAR(64) NOT NULL,
	tenant_id VARCHAR(64) NOT NULL,
	request_device_type VARCHAR(32),
	request_start_ip_address VARCHAR(15),
	request_end_ip_address VARCHAR(15),
	request_mac_address VARCHAR(17),
	request_cause VARCHAR(512),
	request_progress_state VARCHAR(1) NOT NULL DEFAULT '0',
	requested_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS desktop_resource_request (
	request_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	request_user_id VARCHAR(64) NOT NULL,
	tenant_id VARCHAR(64) NOT NULL,
	request_desktop_id VARCHAR(64) NOT NULL,
	request_flavor_id VARCHAR(64) NOT NULL,
	request_cause VARCHAR(512),
	request_progress_state VARCHAR(1) NOT NULL DEFAULT '0',
	requested_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS job_log (
	job_log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	user_id VARCHAR(64) NOT NULL,
	job_name VARCHAR(128) NOT NULL,
	job_target_object VARCHAR(128),
	job_content VARCHAR(512),
	job_created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS file_hash (
	file_hash_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	toe_name VARCHAR(64) NOT NULL,
	file_name VARCHAR(256) NOT NULL,
	file_hash VARCHAR(64) NOT NULL
);

-- Stand-in for the Five9 databases the server reaches with the five9_* settings (not part of this
-- project): the main database (tenant, account, extents, partition_domains, domain, contact,
-- domain_host, data_source, db_server, read by Five9DataManager) and, in the same database, the
-- tenant's CUSTDB tables (account_<accountId>_multi_channel_data, written by Five9TenantData;
-- user_launch and user_cust, read by Five9TenantData.authorizeAgent).
-- One row set maps tenant 'demo' (domain.name) to account 1 whose CUSTDB is `five9` on 127.0.0.1:3306.
-- Load: mariadb -e 'CREATE DATABASE IF NOT EXISTS five9' && mariadb five9 < stubs/five9/five9.sql

CREATE TABLE IF NOT EXISTS db_server (
	id BIGINT NOT NULL PRIMARY KEY,
	host VARCHAR(255),
	port INT DEFAULT 3306
);

CREATE TABLE IF NOT EXISTS data_source (
	name VARCHAR(255) NOT NULL PRIMARY KEY,
	primary_db_server_fk BIGINT
);

CREATE TABLE IF NOT EXISTS contact (
	id BIGINT NOT NULL PRIMARY KEY,
	email VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS account (
	id BIGINT NOT NULL PRIMARY KEY,
	contact_fk BIGINT
);

-- flags: bits 41 to 43 mark the accounts that have the social/multi-channel extension.
CREATE TABLE IF NOT EXISTS extents (
	account_fk BIGINT NOT NULL,
	flags BIGINT DEFAULT 0
);

-- A partition of an account; db_name is its CUSTDB on the ds_name data source.
CREATE TABLE IF NOT EXISTS tenant (
	id BIGINT NOT NULL PRIMARY KEY,
	account_fk BIGINT,
	db_name VARCHAR(255),
	ds_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS domain_host (
	id BIGINT NOT NULL PRIMARY KEY,
	name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS domain (
	id BIGINT NOT NULL PRIMARY KEY,
	name VARCHAR(255),
	domain_host_fk BIGINT
);

CREATE TABLE IF NOT EXISTS partition_domains (
	partition_fk BIGINT NOT NULL,
	domain_fk BIGINT NOT NULL,
	PRIMARY KEY (partition_fk, domain_fk)
);

-- CUSTDB tables

CREATE TABLE IF NOT EXISTS user_cust (
	id BIGINT NOT NULL PRIMARY KEY,
	name VARCHAR(255)
);

-- type 2 = launch token; software_name agent / domainSupervisor / webserviceAgentBridge.
CREATE TABLE IF NOT EXISTS user_launch (
	id VARCHAR(255) NOT NULL PRIMARY KEY,
	user_fk BIGINT,
	type INT DEFAULT 0,
	software_name VARCHAR(255)
);

-- One row per closed item (times in ms; media_type_fk 3 email, 4 chat, 5 social, 6 internal chat).
CREATE TABLE IF NOT EXISTS account_1_multi_channel_data (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	user_fk BIGINT,
	user_group_fk BIGINT,
	campaign_fk BIGINT,
	parent_session_guid VARCHAR(255),
	session_guid VARCHAR(255),
	session_start_time BIGINT,
	session_end_time BIGINT,
	media_type_fk INT,
	disposition_fk BIGINT,
	work_item_status_fk BIGINT,
	handle_time BIGINT,
	progress_time BIGINT,
	resolution_time BIGINT,
	queue_time BIGINT,
	fcr_time BIGINT,
	interaction_type_fk INT,
	outreach_ind_fk INT,
	customer_id VARCHAR(255)
);

INSERT IGNORE INTO db_server (id, host, port) VALUES (1, '127.0.0.1', 3306);
INSERT IGNORE INTO data_source (name, primary_db_server_fk) VALUES ('custdb1', 1);
INSERT IGNORE INTO contact (id, email) VALUES (1, 'admin@example.com');
INSERT IGNORE INTO account (id, contact_fk) VALUES (1, 1);
INSERT INTO extents (account_fk, flags) SELECT 1, 1 << 41 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM extents WHERE account_fk = 1);
INSERT IGNORE INTO tenant (id, account_fk, db_name, ds_name) VALUES (1, 1, 'five9', 'custdb1');
INSERT IGNORE INTO domain_host (id, name) VALUES (1, '127.0.0.1');
INSERT IGNORE INTO domain (id, name, domain_host_fk) VALUES (1, 'demo', 1);
INSERT IGNORE INTO partition_domains (partition_fk, domain_fk) VALUES (1, 1);

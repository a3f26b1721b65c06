-- Schema of the events processor (PostgreSQL), applied at start (spring.sql.init.mode=always).

CREATE TABLE IF NOT EXISTS inspection_events (
    id BIGSERIAL PRIMARY KEY,
    sha256 VARCHAR(64),
    sha1 VARCHAR(40),
    md5 VARCHAR(32),
    file_name VARCHAR(255),
    file_type VARCHAR(64),
    file_size BIGINT,
    inspection_time BIGINT,
    client_ip VARCHAR(45),
    client_port INTEGER,
    client_fqdn VARCHAR(255),
    client_vm_id VARCHAR(64),
    server_ip VARCHAR(45),
    server_port INTEGER,
    server_fqdn VARCHAR(255),
    server_vm_id VARCHAR(64),
    application_protocol VARCHAR(32),
    submitted_by VARCHAR(64),
    is_found_by_asds BOOLEAN,
    is_blocked BOOLEAN,
    is_allow_listed BOOLEAN,
    verdict VARCHAR(32),
    score INTEGER,
    analyst_uuid VARCHAR(64),
    submission_uuid VARCHAR(64),
    malware_class VARCHAR(255),
    malware_family VARCHAR(255),
    start_time BIGINT,
    end_time BIGINT,
    is_file_upload BOOLEAN,
    node_type INTEGER,
    gateway_id VARCHAR(64),
    tn_id VARCHAR(48),
    error_code VARCHAR(32),
    error_message VARCHAR(1024),
    analysis_status VARCHAR(32),
    is_follow_up_event BOOLEAN,
    UNIQUE (sha256, inspection_time, tn_id)
);

CREATE INDEX IF NOT EXISTS inspection_events_submission_uuid ON inspection_events (submission_uuid);

CREATE TABLE IF NOT EXISTS http_header (
    event_id BIGINT PRIMARY KEY REFERENCES inspection_events (id) ON DELETE CASCADE,
    http_method VARCHAR(16),
    http_domain VARCHAR(255),
    http_path VARCHAR(2048),
    http_user_agent VARCHAR(1024),
    http_referer VARCHAR(2048),
    content_disposition_file_name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS intercepted_entities (
    sha256 VARCHAR(64) NOT NULL,
    sha1 VARCHAR(40),
    md5 VARCHAR(32),
    file_name VARCHAR(255),
    file_type VARCHAR(64),
    verdict VARCHAR(32) NOT NULL,
    score INTEGER,
    malware_class VARCHAR(255),
    malware_family VARCHAR(255),
    analyst_uuid VARCHAR(64),
    last_updated BIGINT,
    verdict_source INTEGER NOT NULL,
    ttl BIGINT,
    UNIQUE (sha256, verdict_source)
);

CREATE TABLE IF NOT EXISTS non_benign_table (
    id BIGSERIAL PRIMARY KEY,
    sha256 VARCHAR(64),
    sha1 VARCHAR(40),
    md5 VARCHAR(32),
    file_name VARCHAR(255),
    file_type VARCHAR(64),
    file_size BIGINT,
    inspection_time BIGINT,
    client_ip VARCHAR(45),
    client_port INTEGER,
    client_fqdn VARCHAR(255),
    client_vm_id VARCHAR(64),
    server_ip VARCHAR(45),
    server_port INTEGER,
    server_fqdn VARCHAR(255),
    server_vm_id VARCHAR(64),
    application_protocol VARCHAR(32),
    submitted_by VARCHAR(64),
    is_found_by_asds BOOLEAN,
    is_blocked BOOLEAN,
    is_allow_listed BOOLEAN,
    verdict VARCHAR(32),
    score INTEGER,
    analyst_uuid VARCHAR(64),
    submission_uuid VARCHAR(64),
    malware_class VARCHAR(255),
    malware_family VARCHAR(255),
    start_time BIGINT,
    end_time BIGINT,
    is_file_upload BOOLEAN,
    node_type INTEGER,
    gateway_id VARCHAR(64),
    tn_id VARCHAR(48),
    error_code VARCHAR(32),
    error_message VARCHAR(1024),
    analysis_status VARCHAR(32),
    is_follow_up_event BOOLEAN
);

CREATE TABLE IF NOT EXISTS summary_table (
    inspection_time BIGINT PRIMARY KEY,
    local_inspection_count BIGINT NOT NULL DEFAULT 0,
    cloud_inspection_count BIGINT NOT NULL DEFAULT 0,
    score_0_10_count BIGINT NOT NULL DEFAULT 0,
    score_11_20_count BIGINT NOT NULL DEFAULT 0,
    score_21_30_count BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS kafka_offsets (
    topic VARCHAR(255) NOT NULL,
    partition INTEGER NOT NULL,
    committed_offset BIGINT NOT NULL,
    PRIMARY KEY (topic, partition)
);

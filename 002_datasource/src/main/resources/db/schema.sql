-- Schema of the data-service library (BranchSettingInfo); run by scripts/services.sh.
CREATE TABLE IF NOT EXISTS branch_setting (
    id            VARCHAR(64) PRIMARY KEY,
    tenant_id     VARCHAR(64),
    branch_domain VARCHAR(255),
    status        VARCHAR(8),
    db_user       VARCHAR(64),
    db_pwd        VARCHAR(128),
    db_ip         VARCHAR(128),
    db_name       VARCHAR(64),
    db_type       INTEGER
);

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

-- BranchSettingMapper.insertDBUser: a login (role) with its password.
CREATE OR REPLACE FUNCTION tw_create_login(login TEXT, pwd TEXT) RETURNS TEXT AS $$
BEGIN
    EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L', login, pwd);
    RETURN login;
END $$ LANGUAGE plpgsql;

-- BranchSettingMapper.createDataBase: the tenant's storage, a schema named after its login (first
-- on that login's search_path "$user") holding copies of the tables of public.
CREATE OR REPLACE FUNCTION tw_install_tenant(login TEXT) RETURNS TEXT AS $$
DECLARE
    t RECORD;
BEGIN
    EXECUTE format('CREATE SCHEMA %I', login);
    EXECUTE format('GRANT USAGE ON SCHEMA %I TO %I', login, login);
    FOR t IN SELECT tablename FROM pg_tables WHERE schemaname = 'public' LOOP
        EXECUTE format('CREATE TABLE %I.%I (LIKE public.%I INCLUDING ALL)', login, t.tablename, t.tablename);
    END LOOP;
    EXECUTE format('GRANT ALL ON ALL TABLES IN SCHEMA %I TO %I', login, login);
    RETURN login;
END $$ LANGUAGE plpgsql;

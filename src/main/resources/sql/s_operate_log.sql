-- Operation log written by OpLogUtil.createOpLog (MariaDB / MySQL). The insert names no columns,
-- so the columns stand in the order of its values.
CREATE TABLE IF NOT EXISTS s_operate_log (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    resource    VARCHAR(128),
    resource_id BIGINT,
    operate     VARCHAR(64),
    old_value   TEXT,
    new_value   TEXT,
    op_by       VARCHAR(64),
    op_time     DATETIME,
    op_from     VARCHAR(128),
    memo        VARCHAR(512),
    tenant_id   BIGINT,
    branch_id   BIGINT,
    PRIMARY KEY (id)
);

-- Daily sequences read by SeqUtils.getSeqValToday (PostgreSQL): NEXTVAL_TODAY(prefix) counts from 1
-- again each day, for each prefix. SeqUtils.getSeqVal uses PostgreSQL's own nextval(sequence name).
CREATE TABLE IF NOT EXISTS s_seq_today (
    prefix VARCHAR(128) NOT NULL,
    day    DATE         NOT NULL,
    val    BIGINT       NOT NULL,
    PRIMARY KEY (prefix, day)
);

CREATE OR REPLACE FUNCTION nextval_today(p_prefix TEXT) RETURNS BIGINT AS $$
    INSERT INTO s_seq_today AS s (prefix, day, val) VALUES (p_prefix, CURRENT_DATE, 1)
    ON CONFLICT (prefix, day) DO UPDATE SET val = s.val + 1
    RETURNING val;
$$ LANGUAGE sql;

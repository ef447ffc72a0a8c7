-- Stand-in for the key service of the MySQL encryption proxy of the POLARDB_MYSQL and RDS_MYSQL back ends: the
-- function the client calls as encdb_process_message(json) and answers with
-- base64({"status": n, "body": "<reply JSON text>"}); status 1 is an unknown request, 2 a refused one.
-- MariaDB has no RSA, so the stand-in cannot open a MEK envelope. It checks what it can (suite,
-- the hash of the public key sealed to, the envelope's framing LE32 n | key block n | nonce 12 |
-- GCM data | tag 16, that the user sending it is the session's, and that 49 and 160 follow a 48)
-- and stores envelopes and rules per user. Loaded by start.sh, which sets @public_key,
-- @public_key_hash and @cipher_suite.
CREATE TABLE IF NOT EXISTS encdb_proxy_conf (name VARCHAR(64) PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS encdb_proxy_mek (
    mekid BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(128) NOT NULL UNIQUE,
    cipher_suite VARCHAR(64),
    algorithm VARCHAR(32),
    envelope BLOB,
    updated TIMESTAMP NULL
);
CREATE TABLE IF NOT EXISTS encdb_proxy_rule (
    username VARCHAR(128) PRIMARY KEY,
    mekid BIGINT NOT NULL,
    enc_rule MEDIUMTEXT NOT NULL
);
REPLACE INTO encdb_proxy_conf(name, value) VALUES
    ('version', '1.1.18'), ('tee_type', 'IntelSGX2'), ('cipher_suite', @cipher_suite),
    ('public_key', @public_key), ('public_key_hash', @public_key_hash), ('rsa_bytes', '256'),
    ('mrenclave', SHA2('encdb mysql proxy stand-in 1.1.18', 256));

DELIMITER //
CREATE OR REPLACE FUNCTION encdb_proxy_setting(setting VARCHAR(64)) RETURNS TEXT READS SQL DATA
    RETURN (SELECT value FROM encdb_proxy_conf WHERE name = setting) //

CREATE OR REPLACE FUNCTION encdb_proxy_reply(status INT, body TEXT) RETURNS TEXT DETERMINISTIC
    RETURN REPLACE(TO_BASE64(JSON_OBJECT('status', status + 0, 'body', body)), '\n', '') //

CREATE OR REPLACE FUNCTION encdb_process_message(msg TEXT) RETURNS TEXT MODIFIES SQL DATA
BEGIN
    DECLARE who VARCHAR(128) DEFAULT SUBSTRING_INDEX(USER(), '@', 1);
    DECLARE t VARCHAR(32);
    DECLARE id BIGINT;
    DECLARE provisioned BOOLEAN;
    DECLARE env BLOB;
    DECLARE n BIGINT;
    DECLARE rule MEDIUMBLOB;
    IF msg IS NULL OR NOT JSON_VALID(msg) THEN
        RETURN encdb_proxy_reply(2, 'request is not a JSON object');
    END IF;
    SET t = JSON_VALUE(msg, '$.request_type');
    IF JSON_VALUE(msg, '$.username') <> who THEN
        RETURN encdb_proxy_reply(2, CONCAT('request for user ', JSON_VALUE(msg, '$.username'), ' from user ', who));
    END IF;
    INSERT IGNORE INTO encdb_proxy_mek(username) VALUES (who);
    SELECT mekid, envelope IS NOT NULL INTO id, provisioned FROM encdb_proxy_mek WHERE username = who;

    IF t = '0' THEN
        RETURN encdb_proxy_reply(0, JSON_OBJECT('mekid', id + 0, 'server_info', JSON_OBJECT(
            'version', encdb_proxy_setting('version'), 'tee_type', encdb_proxy_setting('tee_type'),
            'cipher_suite', encdb_proxy_setting('cipher_suite'), 'public_key', encdb_proxy_setting('public_key'),
            'public_key_hash', encdb_proxy_setting('public_key_hash'), 'mrenclave', encdb_proxy_setting('mrenclave'))));
    ELSEIF t IN ('48', '49') THEN
        IF NOT JSON_VALUE(msg, '$.cipher_suite') <=> encdb_proxy_setting('cipher_suite') THEN
            RETURN encdb_proxy_reply(2, CONCAT('cipher suite is not ', encdb_proxy_setting('cipher_suite')));
        END IF;
        IF NOT JSON_VALUE(msg, '$.public_key_hash') <=> encdb_proxy_setting('public_key_hash') THEN
            RETURN encdb_proxy_reply(2, 'envelope sealed to another public key');
        END IF;
        SET env = FROM_BASE64(JSON_VALUE(msg, '$.envelope'));
        SET n = CONV(HEX(REVERSE(SUBSTRING(env, 1, 4))), 16, 10);
        IF env IS NULL OR LENGTH(env) < 4 OR n <> encdb_proxy_setting('rsa_bytes') OR LENGTH(env) < 4 + n + 12 + 16 + 1 THEN
            RETURN encdb_proxy_reply(2, 'envelope is missing or malformed');
        END IF;
        IF t = '49' AND NOT provisioned THEN
            RETURN encdb_proxy_reply(2, CONCAT('no master encryption key to update for user ', who));
        END IF;
        UPDATE encdb_proxy_mek SET envelope = env, cipher_suite = JSON_VALUE(msg, '$.cipher_suite'),
            algorithm = JSON_VALUE(msg, '$.algorithm'), updated = NOW() WHERE mekid = id;
        RETURN encdb_proxy_reply(0, JSON_OBJECT('mekid', id + 0));
    ELSEIF t = '160' THEN
        SET rule = FROM_BASE64(JSON_VALUE(msg, '$.enc_rule'));
        IF rule IS NULL OR LENGTH(rule) = 0 THEN
            RETURN encdb_proxy_reply(2, 'enc_rule is missing or not base64');
        END IF;
        IF NOT provisioned THEN
            RETURN encdb_proxy_reply(2, CONCAT('no master encryption key provisioned for user ', who));
        END IF;
        REPLACE INTO encdb_proxy_rule(username, mekid, enc_rule) VALUES (who, id, CONVERT(rule USING utf8mb4));
        RETURN encdb_proxy_reply(0, JSON_OBJECT('mekid', id + 0));
    END IF;
    RETURN encdb_proxy_reply(1, CONCAT('unknown request_type ', IFNULL(t, 'null')));
END //
DELIMITER ;

-- Stand-in for the encrypted database's server side (PostgreSQL with an enclave): the encrypted
-- column types, the message API DB_PROCESS_MSG_API and the encdb_* objects the client uses.
-- The enclave itself is enclave.py, run through PL/Python; :enclave_dir is where it lies.
SET client_min_messages = warning;
CREATE EXTENSION IF NOT EXISTS plpython3u;

-- The comparison operators' enclave call: a op b on two value ciphertexts, opened in the enclave.
CREATE FUNCTION encdb_enclave_compare(a bytea, b bytea, op text) RETURNS boolean LANGUAGE plpython3u STRICT SECURITY DEFINER AS $$
import sys
d = plpy.execute("select value from encdb_enclave_conf where name = 'module_dir'")[0]["value"]
if d not in sys.path:
    sys.path.insert(0, d)
import enclave
plans = SD.setdefault("plans", {})
def db(sql, types, args):
    if (sql, tuple(types)) not in plans:
        plans[(sql, tuple(types))] = plpy.prepare(sql, types)
    return list(plpy.execute(plans[(sql, tuple(types))], args))
try:
    return enclave.Enclave(db, None).compare(a, b, op)
except enclave.EnclaveError as e:
    plpy.error(str(e))
$$;

-- Encrypted values are stored as bytea, under base types of their own so that a result column
-- reports its type's oid and name. The enc_* types compare by =, <>, <, <=, >, >=, det_type by = and
-- <> (rnd_type and the ore_* types not), each operator through the enclave.
DO $$
DECLARE t text; op text[];
BEGIN
  FOREACH t IN ARRAY ARRAY['enc_int4', 'enc_int8', 'enc_float4', 'enc_float8', 'enc_decimal', 'enc_text',
                           'enc_timestamp', 'det_type', 'rnd_type', 'ore_int8', 'ore_float8'] LOOP
    EXECUTE format('CREATE TYPE %1$s', t);
    EXECUTE format('CREATE FUNCTION %1$s_in(cstring) RETURNS %1$s LANGUAGE internal IMMUTABLE STRICT AS ''byteain''', t);
    EXECUTE format('CREATE FUNCTION %1$s_out(%1$s) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS ''byteaout''', t);
    EXECUTE format('CREATE FUNCTION %1$s_recv(internal) RETURNS %1$s LANGUAGE internal IMMUTABLE STRICT AS ''bytearecv''', t);
    EXECUTE format('CREATE FUNCTION %1$s_send(%1$s) RETURNS bytea LANGUAGE internal IMMUTABLE STRICT AS ''byteasend''', t);
    EXECUTE format('CREATE TYPE %1$s (INPUT = %1$s_in, OUTPUT = %1$s_out, RECEIVE = %1$s_recv, SEND = %1$s_send,'
                   ' INTERNALLENGTH = VARIABLE, STORAGE = extended, ALIGNMENT = int4)', t);
    EXECUTE format('CREATE CAST (bytea AS %1$s) WITHOUT FUNCTION AS IMPLICIT', t);
    EXECUTE format('CREATE CAST (%1$s AS bytea) WITHOUT FUNCTION', t);
    CONTINUE WHEN t IN ('rnd_type', 'ore_int8', 'ore_float8');
    FOREACH op SLICE 1 IN ARRAY ARRAY[['=', 'eq'], ['<>', 'ne'], ['<', 'lt'], ['<=', 'le'], ['>', 'gt'], ['>=', 'ge']] LOOP
      CONTINUE WHEN t = 'det_type' AND op[1] NOT IN ('=', '<>');
      EXECUTE format('CREATE FUNCTION %1$s_%2$s(%1$s, %1$s) RETURNS boolean LANGUAGE sql'
                     ' AS $f$SELECT encdb_enclave_compare($1::bytea, $2::bytea, %3$L)$f$', t, op[2], op[1]);
      EXECUTE format('CREATE OPERATOR %3$s (LEFTARG = %1$s, RIGHTARG = %1$s, FUNCTION = %1$s_%2$s)', t, op[2], op[1]);
    END LOOP;
  END LOOP;
END $$;

CREATE TABLE encdb_internal_mek_auth_table (mekid bigint PRIMARY KEY, username text UNIQUE, cipher_suite text, public_key text);
GRANT SELECT, INSERT ON encdb_internal_mek_auth_table TO PUBLIC;

-- The enclave's own state; only the enclave's functions (security definer) read it.
CREATE TABLE encdb_enclave_conf (name text PRIMARY KEY, value text);
CREATE TABLE encdb_enclave_mek (mekid bigint PRIMARY KEY, mek bytea, expire int, kms_mek text, acl_list text);
CREATE TABLE encdb_enclave_dek (ctxid bigserial PRIMARY KEY, keyname text, mekid bigint, dekid bigint, encrypted_dek text,
                                groupid text, group_auth text, algorithm int, policy int, flags int, rotated bigint DEFAULT 0);
CREATE SEQUENCE encdb_enclave_dekid_seq;
CREATE TABLE encdb_enclave_cert (pukid text PRIMARY KEY, mekid bigint, public_key text);
CREATE TABLE encdb_enclave_bcl (serial_num text PRIMARY KEY, issuer_pukid text, subject_pukid text, bcl text,
                                issuer_sig text, subject_sig text, revoked boolean DEFAULT false);
INSERT INTO encdb_enclave_conf VALUES ('module_dir', :'enclave_dir');

CREATE FUNCTION encdb_enclave_call(msg bytea) RETURNS bytea LANGUAGE plpython3u SECURITY DEFINER AS $$
import sys, json
d = plpy.execute("select value from encdb_enclave_conf where name = 'module_dir'")[0]["value"]
if d not in sys.path:
    sys.path.insert(0, d)
import enclave
plans = SD.setdefault("plans", {})
def db(sql, types, args):
    if (sql, tuple(types)) not in plans:
        plans[(sql, tuple(types))] = plpy.prepare(sql, types)
    return list(plpy.execute(plans[(sql, tuple(types))], args))
user = plpy.execute("select session_user as u")[0]["u"]
try:
    return enclave.reply(enclave.Enclave(db, user).process(json.loads(bytes(msg).decode())))
except enclave.EnclaveError as e:
    plpy.error(str(e))
$$;

CREATE FUNCTION DB_PROCESS_MSG_API(msg bytea) RETURNS bytea LANGUAGE sql AS 'SELECT encdb_enclave_call(msg)';

CREATE FUNCTION encdb_get_current_username() RETURNS text LANGUAGE sql
  AS $$ SELECT json_build_array(json_build_object('username', session_user))::text $$;

-- The public half of the stand-in attestation key, for the quote verifier (SPS stand-in).
CREATE FUNCTION encdb_attestation_public_key() RETURNS text LANGUAGE plpython3u SECURITY DEFINER AS $$
import sys
d = plpy.execute("select value from encdb_enclave_conf where name = 'module_dir'")[0]["value"]
if d not in sys.path:
    sys.path.insert(0, d)
import enclave
from cryptography.hazmat.primitives import serialization
def db(sql, types, args):
    return list(plpy.execute(plpy.prepare(sql, types), args))
return enclave.Enclave(db, None).attestation_key().public_key().public_bytes(
    serialization.Encoding.PEM, serialization.PublicFormat.SubjectPublicKeyInfo).decode()
$$;

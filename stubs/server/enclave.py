# Stand-in for the database's trusted enclave (TEE): answers the client's JSON messages
# {"request_type": N, ...} from state kept in the encdb_enclave_* tables. It runs inside
# PostgreSQL through PL/Python (DB_PROCESS_MSG_API) and is shared by the key-store stand-in.
# The byte layouts are the client's own (package com.alibaba.encdb.cipher):
#   suite name        <ASYMM>_<HASH>_<SYMM>, e.g. RSA_SHA256_AES_128_GCM, RSA_SM3_SM4_128_CBC
#   envelope          LE32 n | RSA-OAEP-SHA256(session key, n bytes) | nonce 12 | AES-128-GCM(payload) | tag 16
#   DEK wrap          AES_128_GCM: nonce 12 | GCM(mek, dek, aad=LE64(dekid)) | tag 16
#                     SM4_128_CBC: iv 16 | SM4-CBC-PKCS7(mek, dek | LE64(dekid))
#   group_auth        b64(HMAC-hash(mek, uuid bytes 16 | LE64(dekid)))
#   value ciphertext  version 1 | EncType ordinal | LE64 ctxid | payload by the context's algorithm
#                     (AES_128_GCM nonce 12 | GCM | tag 16; SM4_128_CBC iv 16 | CBC-PKCS7; SM4_128_ECB;
#                     CLWW_ORE ore 64 | GCM under dek[16..32]); plaintexts as the SDK encodes them:
#                     int4/int8 LE, float4/float8 LE, decimal and text UTF-8, timestamp LE64 microseconds
#                     since 2000-01-01 local time
#   quote             header 48 | report body 384 (mr_enclave 64..96, report_data 320..384)
#                     | LE32 signature length | ECDSA-P256-SHA256 DER signature over header+body
#   relayed SGX RA    request_type 16 + n carries the challenger's RA message n (0 starts, 2, 4) as
#                     {"ra_msg": b64}; the reply {"ra_msg": b64} holds msg1, msg3, or the ack
#                     AES-CMAC(MK, msg4). Keys as in SGX RA (kdf_id 1): KDK = CMAC(0^16, Gab.x LE),
#                     SMK/MK/VK = CMAC(KDK, 01|label|00|80 00); msg3's report_data = SHA-256(Ga|Gb|VK).
#                     The SP's signature in msg2 is not checked (the stand-in holds no SP key).
import base64
import datetime
import decimal
import hashlib
import hmac
import json
import numbers
import operator
import os
import struct
import uuid

from cryptography.hazmat.primitives import hashes, serialization
from cryptography.hazmat.primitives.asymmetric import ec, padding, rsa
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
from cryptography.hazmat.primitives.ciphers.aead import AESGCM
from cryptography.hazmat.primitives import padding as sympad
from cryptography.hazmat.primitives.cmac import CMAC

VERSION = "1.1.18"
ORE_ALGO = 3          # Constants.EncAlgo.CLWW_ORE.getVal(): its DEKs are 32 bytes
DEFAULT_SUITE = {"FPGA_SMX": "RSA_SM3_SM4_128_CBC", "HSM_MEK": "RSA_SM3_SM4_128_CBC"}
ENC_TYPES = ["enc_int4", "enc_int8", "enc_float4", "enc_float8", "enc_text", "enc_decimal", "enc_timestamp",
             "det_type", "rnd_type", "ore_int8", "ore_float8", "enc_bytea"]      # EncType's ordinals
COMPARE = {"=": operator.eq, "<>": operator.ne, "<": operator.lt, "<=": operator.le, ">": operator.gt, ">=": operator.ge}


class EnclaveError(Exception):
    pass


def b64(b):
    return base64.b64encode(b).decode()


def unb64(s):
    return base64.b64decode(s)


def le64(v):
    return struct.pack("<q", v)


def cmac(key, data):
    c = CMAC(algorithms.AES(key))
    c.update(data)
    return c.finalize()


def sm4_decrypt(key, mode, data):
    """SM4 in mode (CBC or ECB), PKCS#7 padding removed."""
    dec = Cipher(algorithms.SM4(key), mode).decryptor()
    unpadder = sympad.PKCS7(128).unpadder()
    return unpadder.update(dec.update(data) + dec.finalize()) + unpadder.finalize()


def ec_le(key):
    n = key.public_numbers()
    return n.x.to_bytes(32, "little") + n.y.to_bytes(32, "little")


class Enclave:
    """db(sql, types, args) runs one parameterized statement and returns its rows as dicts."""

    def __init__(self, db, current_user):
        self.db = db
        self.current_user = current_user

    # ---- configuration kept in encdb_enclave_conf
    def conf(self, name, make=None):
        rows = self.db("select value from encdb_enclave_conf where name = $1", ["text"], [name])
        if rows:
            return rows[0]["value"]
        if make is None:
            return None
        value = make()
        self.db("insert into encdb_enclave_conf(name, value) values($1, $2) on conflict do nothing",
                ["text", "text"], [name, value])
        return self.conf(name)

    def rsa_key(self):
        pem = self.conf("rsa_private_key", lambda: rsa.generate_private_key(65537, 2048).private_bytes(
            serialization.Encoding.PEM, serialization.PrivateFormat.PKCS8, serialization.NoEncryption()).decode())
        return serialization.load_pem_private_key(pem.encode(), None)

    def attestation_key(self):
        pem = self.conf("attestation_private_key", lambda: ec.generate_private_key(ec.SECP256R1()).private_bytes(
            serialization.Encoding.PEM, serialization.PrivateFormat.PKCS8, serialization.NoEncryption()).decode())
        return serialization.load_pem_private_key(pem.encode(), None)

    def public_key_pem(self):
        return self.rsa_key().public_key().public_bytes(
            serialization.Encoding.PEM, serialization.PublicFormat.SubjectPublicKeyInfo).decode()

    def tee_type(self):
        return self.conf("tee_type", lambda: "IntelSGX2")

    def suite(self):
        return self.conf("cipher_suite", lambda: DEFAULT_SUITE.get(self.tee_type(), "RSA_SHA256_AES_128_GCM"))

    def hash_name(self):
        return self.suite().split("_")[1]

    def digest(self, data):
        if self.hash_name() == "SM3":
            h = hashes.Hash(hashes.SM3())
            h.update(data)
            return h.finalize()
        return hashlib.sha256(data).digest()

    def mac(self, key, data):
        if self.hash_name() == "SM3":
            from cryptography.hazmat.primitives import hmac as chmac
            h = chmac.HMAC(key, hashes.SM3())
            h.update(data)
            return h.finalize()
        return hmac.new(key, data, hashlib.sha256).digest()

    def mrenclave(self):
        return hashlib.sha256(b"encdb enclave stand-in " + VERSION.encode()).digest()

    # ---- users and master keys
    def user(self, req):
        return req.get("username") or self.current_user

    def user_mekid(self, username):
        rows = self.db("select mekid from encdb_internal_mek_auth_table where username = $1", ["text"], [username])
        if rows:
            return rows[0]["mekid"]
        mekid = struct.unpack("<q", os.urandom(8))[0] & 0x7fffffffffffffff
        self.db("insert into encdb_internal_mek_auth_table(mekid, username, cipher_suite, public_key) values($1, $2, $3, $4)",
                ["bigint", "text", "text", "text"], [mekid, username, self.suite(), ""])
        return mekid

    def mek(self, mekid, required=True):
        """The MEK of mekid; None when there is none and it is not required."""
        rows = self.db("select mek from encdb_enclave_mek where mekid = $1", ["bigint"], [mekid])
        if not rows and required:
            raise EnclaveError("no master encryption key provisioned for mekid %d" % mekid)
        return bytes(rows[0]["mek"]) if rows else None

    def open_envelope(self, sealed):
        n = struct.unpack("<I", sealed[:4])[0]
        session_key = self.rsa_key().decrypt(sealed[4:4 + n], padding.OAEP(
            padding.MGF1(hashes.SHA256()), hashes.SHA256(), None))
        rest = sealed[4 + n:]
        return json.loads(AESGCM(session_key).decrypt(rest[:12], rest[12:], None))

    # ---- data keys
    def wrap(self, mek, dek, dekid):
        if self.suite().endswith("AES_128_GCM"):
            nonce = os.urandom(12)
            return nonce + AESGCM(mek).encrypt(nonce, dek, le64(dekid))
        iv = os.urandom(16)
        padder = sympad.PKCS7(128).padder()
        enc = Cipher(algorithms.SM4(mek), modes.CBC(iv)).encryptor()
        return iv + enc.update(padder.update(dek + le64(dekid)) + padder.finalize()) + enc.finalize()

    def unwrap(self, mek, blob, dekid):
        if self.suite().endswith("AES_128_GCM"):
            return AESGCM(mek).decrypt(blob[:12], blob[12:], le64(dekid))
        plain = sm4_decrypt(mek, modes.CBC(blob[:16]), blob[16:])
        if plain[-8:] != le64(dekid):
            raise EnclaveError("data key is not bound to dekid %d" % dekid)
        return plain[:-8]

    def group_auth(self, mek, groupid, dekid):
        return b64(self.mac(mek, uuid.UUID(groupid).bytes + le64(dekid)))

    def next_dekid(self):
        return self.db("select nextval('encdb_enclave_dekid_seq') as dekid", [], [])[0]["dekid"]

    def entry(self, row):
        keys = ["ctxid", "mekid", "dekid", "encrypted_dek", "groupid", "group_auth", "algorithm", "policy", "flags", "rotated"]
        return {k: row[k] for k in keys}

    def insert_entry(self, keyname, mekid, dekid, encrypted_dek, groupid, gauth, algorithm, policy, flags):
        rows = self.db("insert into encdb_enclave_dek(keyname, mekid, dekid, encrypted_dek, groupid, group_auth, algorithm, policy, flags)"
                       " values($1, $2, $3, $4, $5, $6, $7, $8, $9) returning *",
                       ["text", "bigint", "bigint", "text", "text", "text", "int", "int", "int"],
                       [keyname, mekid, dekid, encrypted_dek, groupid, gauth, algorithm, policy, flags])
        return rows[0]

    def new_dek_entry(self, keyname, mekid, algorithm, policy, flags, groupid=None):
        mek = self.mek(mekid)
        dekid = self.next_dekid()
        groupid = groupid or str(uuid.uuid4())
        dek = os.urandom(32 if algorithm == ORE_ALGO else 16)
        return self.insert_entry(keyname, mekid, dekid, b64(self.wrap(mek, dek, dekid)), groupid,
                                 self.group_auth(mek, groupid, dekid), algorithm, policy, flags)

    def current(self, keyname):
        rows = self.db("select * from encdb_enclave_dek where keyname = $1 and rotated = 0 order by ctxid desc limit 1",
                       ["text"], [keyname])
        return rows[0] if rows else None

    def by_ctxid(self, ctxid):
        rows = self.db("select * from encdb_enclave_dek where ctxid = $1", ["bigint"], [ctxid])
        if not rows:
            raise EnclaveError("no cipher context %d" % ctxid)
        return rows[0]

    def replace(self, old, new):
        self.db("update encdb_enclave_dek set rotated = $1 where ctxid = $2", ["bigint", "bigint"], [new["ctxid"], old["ctxid"]])
        return [{"old_ctxid": old["ctxid"], "new_ctxid": new["ctxid"]}]

    # ---- computing on encrypted values
    def open_value(self, data):
        """The value of a value ciphertext, decoded by the EncType in its header."""
        if len(data) < 10 or data[0] != 1 or data[1] >= len(ENC_TYPES):
            raise EnclaveError("not a value ciphertext")
        row = self.by_ctxid(struct.unpack("<q", data[2:10])[0])
        dek = self.unwrap(self.mek(row["mekid"]), unb64(row["encrypted_dek"]), row["dekid"])
        raw, algorithm, enc_type = data[10:], row["algorithm"], ENC_TYPES[data[1]]
        try:
            if algorithm in (0, ORE_ALGO):  # AES_128_GCM, or CLWW_ORE with its GCM copy
                dek, raw = (dek[16:], raw[64:]) if algorithm == ORE_ALGO else (dek, raw)
                plain = AESGCM(dek).decrypt(raw[:12], raw[12:], None)
            else:
                mode, raw = (modes.CBC(raw[:16]), raw[16:]) if algorithm == 1 else (modes.ECB(), raw)
                plain = sm4_decrypt(dek, mode, raw)
        except Exception:
            raise EnclaveError("%s value of cipher context %d does not open" % (enc_type, row["ctxid"]))
        if enc_type in ("enc_int4", "enc_int8"):
            return int.from_bytes(plain, "little", signed=True)
        if enc_type in ("enc_float4", "enc_float8"):
            return struct.unpack("<f" if enc_type == "enc_float4" else "<d", plain)[0]
        if enc_type == "enc_decimal":
            return decimal.Decimal(plain.decode())
        if enc_type == "enc_timestamp":
            return datetime.datetime(2000, 1, 1) + datetime.timedelta(microseconds=struct.unpack("<q", plain)[0])
        return plain  # text and det_type: UTF-8 bytes, which order as their code points

    def compare(self, a, b, op):
        """a op b; the numeric types compare by value across types."""
        x, y = self.open_value(a), self.open_value(b)
        kinds = [numbers.Number if isinstance(v, numbers.Number) else type(v) for v in (x, y)]
        if kinds[0] != kinds[1]:
            raise EnclaveError("cannot compare %s with %s" % (ENC_TYPES[a[1]], ENC_TYPES[b[1]]))
        return COMPARE[op](x, y)

    # ---- quotes
    def quote(self, user_data, report_data=None):
        header = struct.pack("<HHI", 3, 2, 0) + bytes(40)
        body = bytearray(384)
        body[64:96] = self.mrenclave()
        body[320:352] = report_data or hashlib.sha256(self.public_key_pem().encode() + (user_data or "").encode()).digest()
        signed = header + bytes(body)
        sig = self.attestation_key().sign(signed, ec.ECDSA(hashes.SHA256()))
        return signed + struct.pack("<I", len(sig)) + sig

    def check_quote(self, quote, user_data):
        if len(quote) < 436:
            return "quote too short"
        n = struct.unpack("<I", quote[432:436])[0]
        if len(quote) != 436 + n:
            return "signature length mismatch"
        try:
            self.attestation_key().public_key().verify(quote[436:], quote[:432], ec.ECDSA(hashes.SHA256()))
        except Exception:
            return "quote signature does not verify"
        if user_data is not None and quote[48 + 320:48 + 352] != hashlib.sha256(
                self.public_key_pem().encode() + user_data.encode()).digest():
            return "report data does not bind the enclave key and user data"
        return None

    # ---- relayed SGX RA; the exchange is kept per backend in encdb_enclave_conf: the
    # ephemeral key after msg0, MK after msg2
    def ra(self, step, msg):
        name = "ra_session:%d" % self.db("select pg_backend_pid() as pid", [], [])[0]["pid"]
        state = self.conf(name)
        if step == 0:
            a = ec.generate_private_key(ec.SECP256R1())
            state = a.private_bytes(serialization.Encoding.PEM, serialization.PrivateFormat.PKCS8,
                                    serialization.NoEncryption()).decode()
            reply = bytes(4) + ec_le(a.public_key()) + bytes(4)
        elif step == 2 and state and state.startswith("-----"):
            if len(msg) < 168 or msg[82:84] != b"\x01\x00":
                raise EnclaveError("msg2 is malformed or its kdf_id is not 1")
            a = serialization.load_pem_private_key(state.encode(), None)
            gb = ec.EllipticCurvePublicNumbers(int.from_bytes(msg[:32], "little"), int.from_bytes(msg[32:64], "little"),
                                               ec.SECP256R1()).public_key()
            kdk = cmac(bytes(16), a.exchange(ec.ECDH(), gb)[::-1])
            smk, mk, vk = (cmac(kdk, b"\x01" + label + b"\x00\x80\x00") for label in (b"SMK", b"MK", b"VK"))
            if not hmac.compare_digest(cmac(smk, msg[:148]), msg[148:164]):
                raise EnclaveError("msg2 MAC does not verify")
            ga = ec_le(a.public_key())
            body = ga + bytes(256) + self.quote(None, hashlib.sha256(ga + msg[:64] + vk).digest())
            state, reply = "mk:" + mk.hex(), cmac(smk, body) + body
        elif step == 4 and state and state.startswith("mk:"):
            state, reply = None, cmac(bytes.fromhex(state[3:]), msg)
        else:
            raise EnclaveError("RA message %d out of order" % step)
        if state is None:
            self.db("delete from encdb_enclave_conf where name = $1", ["text"], [name])
        else:
            self.db("insert into encdb_enclave_conf(name, value) values($1, $2) on conflict (name) do update set value = $2",
                    ["text", "text"], [name, state])
        return reply

    # ---- certificates
    def load_public_key(self, pem):
        body = "".join(l for l in pem.strip().splitlines() if not l.startswith("-----"))
        return serialization.load_der_public_key(unb64(body))

    def verify_sig(self, pem, sig, data):
        key = self.load_public_key(pem)
        try:
            if isinstance(key, rsa.RSAPublicKey):
                key.verify(sig, data, padding.PKCS1v15(), hashes.SHA256())
            else:
                key.verify(sig, data, ec.ECDSA(hashes.SHA256()))
            return True
        except Exception:
            return False

    def cert(self, pukid):
        rows = self.db("select * from encdb_enclave_cert where pukid = $1", ["text"], [pukid])
        if not rows:
            raise EnclaveError("no certificate registered for pukid " + pukid)
        return rows[0]

    # ---- the message API
    def process(self, req):
        t = req["request_type"]
        user = self.user(req)
        if t == 0:
            info = {"version": VERSION, "tee_type": self.tee_type(), "cipher_suite": self.suite()}
            if self.tee_type() != "NO_TEE":
                pem = self.public_key_pem()
                info.update(public_key=pem, public_key_hash=b64(self.digest(pem.encode())),
                            mrenclave=self.mrenclave().hex())
            return {"mekid": self.user_mekid(user), "server_info": info}
        if t == 1:
            return {"nonce": os.urandom(16).hex()}
        if t == 22:
            return {"public_key": self.public_key_pem(), "quote": b64(self.quote(req.get("user_data"))),
                    "enclave_data": b64(self.mrenclave())}
        if t == 23:
            error = self.check_quote(unb64(req["quote"]), req.get("user_data"))
            return {"qv_result": 0 if error is None else 1, "result_message": error or "ok"}
        if t in (48, 49, 50):
            if req.get("public_key_hash") != b64(self.digest(self.public_key_pem().encode())):
                raise EnclaveError("envelope sealed to another enclave key")
            env = self.open_envelope(unb64(req["envelope"]))
            mekid = req.get("mekid")
            mekid = self.user_mekid(user) if mekid is None else mekid
            mek = unb64(env["mek"])
            if len(mek) != 16:
                raise EnclaveError("master encryption key must be 16 bytes")
            stored = self.mek(mekid, required=t != 48)
            if t == 48 and stored is not None and not hmac.compare_digest(stored, mek):
                raise EnclaveError("another master encryption key is provisioned; update it with the old one")
            if t == 49:
                if not hmac.compare_digest(stored, unb64(env["old_mek"])):
                    raise EnclaveError("old master encryption key does not match")
                for row in self.db("select * from encdb_enclave_dek where mekid = $1", ["bigint"], [mekid]):
                    dek = self.unwrap(stored, unb64(row["encrypted_dek"]), row["dekid"])
                    self.db("update encdb_enclave_dek set encrypted_dek = $1, group_auth = $2 where ctxid = $3",
                            ["text", "text", "bigint"], [b64(self.wrap(mek, dek, row["dekid"])),
                                                         self.group_auth(mek, row["groupid"], row["dekid"]), row["ctxid"]])
            elif t == 50 and not hmac.compare_digest(stored, mek):
                raise EnclaveError("kms import must carry the current master encryption key")
            self.db("insert into encdb_enclave_mek(mekid, mek, expire, kms_mek, acl_list) values($1, $2, $3, $4, $5)"
                    " on conflict (mekid) do update set mek = $2, expire = $3,"
                    " kms_mek = coalesce($4, encdb_enclave_mek.kms_mek), acl_list = coalesce($5, encdb_enclave_mek.acl_list)",
                    ["bigint", "bytea", "int", "text", "text"],
                    [mekid, mek, env.get("expire", 0),
                     None if env.get("kms_mek") is None else json.dumps(env["kms_mek"]), env.get("acl_list")])
            return {"mekid": mekid}
        if t == 80:
            mekid = req.get("mekid")
            mekid = self.user_mekid(user) if mekid is None else mekid
            return [self.entry(self.new_dek_entry(req["keyname"], mekid, req["algorithm"], req["policy"], req["flags"]))]
        if t == 81:
            # a client without a TEE (Crypto mode) wraps its own keys under a MEK never provisioned
            mek = self.mek(req["mekid"], required=False)
            if mek is not None:
                self.unwrap(mek, unb64(req["encrypted_dek"]), req["dekid"])
                if req["group_auth"] != self.group_auth(mek, req["groupid"], req["dekid"]):
                    raise EnclaveError("group auth does not verify")
            row = self.insert_entry(req["keyname"], req["mekid"], req["dekid"], req["encrypted_dek"], req["groupid"],
                                    req["group_auth"], req["algorithm"], req["policy"], req["flags"])
            return [{"dekid": row["dekid"], "mekid": row["mekid"], "ctxid": row["ctxid"]}]
        if t in (82, 87):
            old = self.current(req["keyname"])
            if old is None:
                raise EnclaveError("no key named " + req["keyname"])
            if t == 82 and req.get("encrypted_dek"):
                mek = self.mek(old["mekid"])
                self.unwrap(mek, unb64(req["encrypted_dek"]), req["dekid"])
                new = self.insert_entry(old["keyname"], old["mekid"], req["dekid"], req["encrypted_dek"], old["groupid"],
                                        req["group_auth"], old["algorithm"], old["policy"], old["flags"])
            else:
                algorithm = req["algorithm"] if t == 87 else old["algorithm"]
                new = self.new_dek_entry(old["keyname"], old["mekid"], algorithm, old["policy"], old["flags"], old["groupid"])
            return self.replace(old, new)
        if t == 83:
            row = self.current(req["keyname"])
            return None if row is None else [self.entry(row)]
        if t == 84:
            return [self.entry(self.by_ctxid(req["ctxid"]))]
        if t == 85:
            return [{"dekid": self.next_dekid()}]
        if t == 86:
            self.by_ctxid(req["ctxid"])
            for field in ("flags", "policy"):
                if field in req:
                    self.db("update encdb_enclave_dek set %s = $1 where ctxid = $2" % field, ["int", "bigint"],
                            [req[field], req["ctxid"]])
            return [self.entry(self.by_ctxid(req["ctxid"]))]
        if t == 88:
            src = self.current(req["src_keyname"])
            if src is None:
                raise EnclaveError("no key named " + req["src_keyname"])
            row = self.insert_entry(req["dest_keyname"], src["mekid"], src["dekid"], src["encrypted_dek"], src["groupid"],
                                    src["group_auth"], src["algorithm"], src["policy"], src["flags"])
            return str(row["ctxid"])
        if t == 89:
            return keyname(req.get("user"), req.get("database"), req.get("schema"), req.get("table"), req.get("column"))
        if t == 90:
            # the key name for these parts; a recursive search falls back to the user's default
            # key when the column has none yet
            user = req.get("user") or user
            name = keyname(user, req.get("database"), req.get("schema"), req.get("table") or None, req.get("column") or None)
            default = keyname(user, None, None, None, None)
            if req.get("recursive_search") and self.current(name) is None and self.current(default) is not None:
                return default
            return name
        if t == 115:
            mek = self.mek(req["mekid"])
            pem = req["public_key"]
            signed = le64(req["mekid"]) + req["pukid"].encode()
            if req["pukid"] != b64(self.digest(pem.encode())):
                raise EnclaveError("pukid is not the hash of the public key")
            if not self.verify_sig(pem, unb64(req["private_sig"]), signed):
                raise EnclaveError("private key signature does not verify")
            if not hmac.compare_digest(self.mac(mek, signed), unb64(req["mek_sig"])):
                raise EnclaveError("mek signature does not verify")
            self.db("insert into encdb_enclave_cert(pukid, mekid, public_key) values($1, $2, $3)"
                    " on conflict (pukid) do update set mekid = $2, public_key = $3",
                    ["text", "bigint", "text"], [req["pukid"], req["mekid"], pem])
            return "ok"
        if t == 112:
            sides = [("issuer", req["issuer_pukid"]), ("subject", req["subject_pukid"])]
            for side, pukid in sides:
                sig = req.get(side + "_sig")
                if sig and not self.verify_sig(self.cert(pukid)["public_key"], unb64(sig), req["bcl"].encode()):
                    raise EnclaveError(side + " signature on the BCL does not verify")
            self.db("insert into encdb_enclave_bcl(serial_num, issuer_pukid, subject_pukid, bcl, issuer_sig, subject_sig)"
                    " values($1, $2, $3, $4, $5, $6) on conflict (serial_num) do update set"
                    " issuer_sig = coalesce($5, encdb_enclave_bcl.issuer_sig), subject_sig = coalesce($6, encdb_enclave_bcl.subject_sig)",
                    ["text", "text", "text", "text", "text", "text"],
                    [req["serial_num"], req["issuer_pukid"], req["subject_pukid"], req["bcl"],
                     req.get("issuer_sig"), req.get("subject_sig")])
            return "ok"
        if t == 113:
            rows = self.db("select * from encdb_enclave_bcl where issuer_pukid = $1 and subject_pukid = $2 and not revoked"
                           " order by serial_num", ["text", "text"], [req["issuer_pukid"], req["subject_pukid"]])
            out = []
            for r in rows:
                issuer, subject = self.cert(r["issuer_pukid"]), self.cert(r["subject_pukid"])
                blob = {"bcl": r["bcl"], "serial_num": r["serial_num"], "issuer_pukid": r["issuer_pukid"],
                        "subject_pukid": r["subject_pukid"], "issuer_mekid": issuer["mekid"], "subject_mekid": subject["mekid"],
                        "issuer_puk": issuer["public_key"], "subject_puk": subject["public_key"]}
                for side in ("issuer_sig", "subject_sig"):
                    if r[side]:
                        blob[side] = r[side]
                out.append(blob)
            return out
        if t == 114:
            if not self.verify_sig(self.cert(req["pukid"])["public_key"], unb64(req["private_sig"]), req["brl"].encode()):
                raise EnclaveError("BRL signature does not verify")
            revoked = json.loads(req["brl"]).get("bcl_serial_num")
            self.db("update encdb_enclave_bcl set revoked = true where serial_num = $1 and $2 in (issuer_pukid, subject_pukid)",
                    ["text", "text"], [revoked, req["pukid"]])
            return "ok"
        if t in (16, 18, 20):
            return {"ra_msg": b64(self.ra(t - 16, unb64(req.get("ra_msg", ""))))}
        raise EnclaveError("unknown request_type %s" % t)


def keyname(user, db, schema, table, column):
    """The client's key names (Utils.buildKeyname): user|db|schema|table|column, or user|default."""
    d = [p or "default" for p in (user, db, schema)]
    if table is None and column is None:
        return d[0] + "|default"
    return "|".join(d + [table or "", column or ""])


def reply(result):
    """The message API's reply bytes: text replies as they are, anything else as JSON."""
    return (result if isinstance(result, str) else json.dumps(result)).encode()

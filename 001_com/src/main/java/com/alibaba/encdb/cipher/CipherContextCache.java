package com.alibaba.encdb.cipher;

import com.alibaba.encdb.crypto.CryptoBase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cipher contexts by context id, and the current context of each key name. Holds at most
 * MAX_SIZE contexts by id, dropping the least recently used.
 */
public class CipherContextCache {
    static final int MAX_SIZE = CryptoBase.DEK_CACHE_MAX_SIZE;

    /**
     * Access order makes get a structural change, so reads need the synchronized wrapper too.
     * After a put pushes the size above MAX_SIZE, the least recently used context is dropped.
     */
    private final Map<Long, CipherContext> byCid = Collections.synchronizedMap(new LinkedHashMap<Long, CipherContext>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, CipherContext> eldest) {
            return size() > MAX_SIZE;
        }
    });
    /**
     * Not bounded by MAX_SIZE. A context evicted from byCid can still be reached here by name.
     */
    private final Map<String, CipherContext> byName = new ConcurrentHashMap<>();

    public CipherContext getCipherContextByCid(long cid) {
        return byCid.get(cid);
    }

    public CipherContext getCipherContextByKeyName(String kname) {
        return byName.get(kname);
    }

    public CipherContext get(String kname) {
        return getCipherContextByKeyName(kname);
    }

    public boolean containsCid(long cid) {
        return byCid.containsKey(cid);
    }

    public void put(CipherContext cc) {
        byCid.put(cc.cid, cc);
    }

    public void put(String kname, CipherContext cc) {
        byName.put(kname, cc);
        put(cc);
    }

    /**
     * After a rotation the key name points at its newest context; the old one stays for
     * decrypting older values.
     */
    public void updateLatest(String kname, long oldCtxId, long newCtxId) {
        // The name moves only if newCtxId is already cached by id. The lookups also refresh both
        // contexts' recency.
        CipherContext newest = byCid.get(newCtxId);
        if (newest != null) {
            byName.put(kname, newest);
        }
        CipherContext old = byCid.get(oldCtxId);
        if (old != null) {
            // A nonzero rotated marks a context as no longer current.
            old.rotated = newCtxId;
        }
    }
}

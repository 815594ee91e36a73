/*
 * Keeps the widget's state as one JSON object, encrypted with AES-GCM under an Android Keystore
 * key and stored Base64-encoded in private SharedPreferences. read decrypts it, and edit performs
 * a locked read-modify-write and re-encrypts. message and snapshot are edits that set the status
 * text and merge a fetched snapshot into the cached figures.
 */
package cc.lantenor.businesswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Store {
    private static final String ALIAS = "lwcc-business-widget-v1";
    /**
     * Static, so every Store instance in the process, including the one each refresh thread
     * creates, serialises on the same lock.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    Store(Context context) {
        prefs = context.getSharedPreferences("business-private", Context.MODE_PRIVATE);
    }

    /**
     * Creates the AES key in the keystore on first use and returns the same alias afterwards; only
     * GCM without padding is allowed.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    JSONObject read() {
        synchronized (LOCK) {
            try {
                String encoded = prefs.getString("sealed", null);
                if (encoded == null) return new JSONObject();
                byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are the IV; GCM uses a 128-bit tag, so altered data fails to
                // decrypt.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
                return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), "UTF-8"));
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    void edit(Edit edit) {
        synchronized (LOCK) {
            try {
                JSONObject value = read();
                edit.apply(value);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher generates a fresh one for each save, which is
                // read back with getIV.
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] encrypted = cipher.doFinal(value.toString().getBytes("UTF-8"));
                // Stored as the 12-byte IV followed by the ciphertext.
                byte[] raw = new byte[12 + encrypted.length];
                System.arraycopy(cipher.getIV(), 0, raw, 0, 12);
                System.arraycopy(encrypted, 0, raw, 12, encrypted.length);
                if (!prefs.edit().putString("sealed", Base64.encodeToString(raw, Base64.NO_WRAP)).commit()) throw new Exception();
            } catch (Exception e) {
                // Every failure, including one thrown by the edit itself, becomes an
                // IllegalStateException without the cause.
                throw new IllegalStateException("本机加密保存失败");
            }
        }
    }

    String token() {
        return read().optString("token", "");
    }

    void message(String text) {
        edit(value -> {
            value.put("message", text);
            // Progress messages (starting with 正在 or containing 采集中) expire WAIT_MS plus 10 s,
            // that is 130 s, from now; any other message clears the expiry.
            if (text.startsWith("正在") || text.contains("采集中")) {
                value.put("messageUntil", System.currentTimeMillis() + RefreshCycle.WAIT_MS + 10_000);
            } else {
                value.remove("messageUntil");
            }
        });
    }

    /**
     * Returns null for a null source, a missing or JSON-null key, or the literal string "null".
     */
    static String text(JSONObject source, String key) {
        if (source == null || source.isNull(key)) return null;
        String value = source.optString(key, null);
        return "null".equals(value) ? null : value;
    }

    void snapshot(JSONObject data) {
        edit(value -> {
            JSONObject cache = value.optJSONObject("cache");
            if (cache == null) cache = new JSONObject();
            String newStamp = text(data, "updatedAt");
            String oldStamp = text(cache, "updatedAt");
            // Figures are replaced only when DataMath.isNewer accepts the new stamp over the
            // cached one and DataMath.sameDay matches it against the current instant.
            if (DataMath.isNewer(newStamp, oldStamp) && DataMath.sameDay(newStamp, Instant.now().toString())) {
                JSONObject values = data.optJSONObject("values");
                JSONObject oldComparison = cache.optJSONObject("comparison");
                JSONObject growth = new JSONObject();
                JSONObject paymentDeltas = new JSONObject();
                JSONObject comparison = new JSONObject();
                // A comparison baseline from a different day is dropped, so each delta then starts
                // from null.
                if (!DataMath.sameDay(text(cache, "comparisonAt"), newStamp)) oldComparison = null;
                for (String key : new String[]{"profit", "firstProfit", "renewalProfit", "visitors", "firstPayments", "renewalPayments"}) {
                    boolean money = key.endsWith("Profit") || key.equals("profit");
                    String old = text(oldComparison, key);
                    String now = text(values, key);
                    growth.put(key, DataMath.positiveDelta(old, now, money));
                    // A missing new value keeps the previous comparison value.
                    comparison.put(key, now != null ? now : old);
                    if (key.equals("firstPayments") || key.equals("renewalPayments")) {
                        paymentDeltas.put(key, DataMath.delta(old, now, false));
                    }
                }
                cache.put("values", values).put("growth", growth)
                        .put("paymentChanges", paymentDeltas).put("comparison", comparison)
                        .put("comparisonAt", newStamp).put("updatedAt", newStamp);
            }
            // yesterday is copied whenever present, regardless of stamps.
            if (data.has("yesterday")) cache.put("yesterday", data.opt("yesterday"));
            String newDownloadStamp = text(data, "downloadUpdatedAt");
            // Downloads have their own stamp and are replaced only when present and newer.
            if ((data.optJSONObject("downloads") != null) && DataMath.isNewer(newDownloadStamp, text(cache, "downloadUpdatedAt"))) {
                cache.put("downloads", data.optJSONObject("downloads")).put("downloadUpdatedAt", newDownloadStamp);
            }
            cache.put("error", data.opt("error"));
            // The error is always copied; the message is cleared when there is none and is
            // otherwise set to the error text.
            value.put("cache", cache).put("message", data.isNull("error") ? "" : data.optString("error", ""));
        });
    }

    interface Edit {
        void apply(JSONObject value) throws Exception;
    }
}

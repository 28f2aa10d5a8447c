/*
 * Seals a string with AES-GCM under one Keystore key and keeps it in one SharedPreferences file as
 * "Base64 IV:Base64 cipher text". save and load must agree on that layout and on the 128-bit tag.
 * Both get the key from secretKey(), which creates it on first use. clear and exists touch only
 * the preferences, never the key.
 */
package com.calnelor.emp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secure storage of small strings (session backup, stored login).
 *
 * Each value is encrypted with AES/GCM under a key that is generated in, and
 * never leaves, the Android Keystore. The IV and the cipher text are kept in
 * the app's private SharedPreferences under the caller's key.
 */
final class KeystoreCrypto {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "vnm_storage_key";
    private static final String PREFS = "vnm_secure_storage";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private KeystoreCrypto() {}

    static void save(Context ctx, String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is given, so the cipher draws a fresh random one for each save. It must be read
        // back with getIV() and stored, because GCM cannot decrypt without it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        // The output is the cipher text with the authentication tag appended, which load's doFinal
        // checks.
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // apply() writes to disk in the background, but load in this process sees the new value at
        // once.
        prefs(ctx).edit()
            .putString(key, encode(cipher.getIV()) + ":" + encode(sealed))
            .apply();
    }

    /** The stored string, or null when nothing is stored or it cannot be decrypted. */
    static String load(Context ctx, String key) {
        String stored = prefs(ctx).getString(key, null);
        if (stored == null) return null;
        try {
            // Base64 never contains ':', so a well-formed value splits into exactly two parts. A
            // value without ':' makes parts[1] throw, and the catch turns that into null.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, decode(parts[0])));
            return new String(cipher.doFinal(decode(parts[1])), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static void clear(Context ctx, String key) {
        prefs(ctx).edit().remove(key).apply();
    }

    /**
     * This is true whenever the entry is present, even if load would return null for it.
     */
    static boolean exists(Context ctx, String key) {
        return prefs(ctx).contains(key);
    }

    // ---- helpers -----------------------------------------------------------

    /** The Keystore's AES key, generated there on first use. */
    private static synchronized SecretKey secretKey() throws Exception {
        // The Keystore must be loaded before it can be queried; it has no file, so null is passed.
        // The method is synchronized so two first calls cannot both generate a key under the
        // alias.
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);

        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // The purposes, GCM mode and lack of padding must match TRANSFORMATION, because the
        // Keystore refuses to use a key beyond what it was generated for.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}

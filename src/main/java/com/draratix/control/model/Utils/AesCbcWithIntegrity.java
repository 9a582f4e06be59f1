/*
 * Encrypts strings with AES in CBC mode and authenticates them with HMAC-SHA256 in
 * encrypt-then-MAC order. generateKey makes independent random AES and HMAC keys held together in
 * SecretKeys. encrypt uses a fresh random IV per call and MACs the IV with the cipher text, and
 * decryptString checks that MAC before any decryption. CipherTextIvMac carries the three byte
 * arrays and converts them to and from a colon-separated base64 string.
 */
package com.draratix.control.model.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES-CBC (PKCS5 padding) encryption with an HMAC-SHA256 over IV and cipher text, for the members
 * CryptoUtils uses.
 */
public class AesCbcWithIntegrity {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * AES keys are 128 bits and HMAC keys 256 bits, generated separately so neither key serves
     * both purposes.
     */
    private static final int AES_KEY_BITS = 128;
    private static final int HMAC_KEY_BITS = 256;
    /**
     * NO_WRAP keeps each base64 part on one line. The base64 alphabet has no colon, so the joined
     * string splits back into exactly three parts.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator aesGenerator = KeyGenerator.getInstance("AES");
        aesGenerator.init(AES_KEY_BITS);
        KeyGenerator hmacGenerator = KeyGenerator.getInstance(HMAC_ALGORITHM);
        hmacGenerator.init(HMAC_KEY_BITS);
        return new SecretKeys(aesGenerator.generateKey(), hmacGenerator.generateKey());
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys)
            throws GeneralSecurityException {
        // CBC needs an IV of one AES block, 16 bytes, and a new random one per call makes equal
        // plaintexts encrypt differently.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(iv));
        // UTF-8 on both sides makes decryptString return the same string that was encrypted.
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, secretKeys.getIntegrityKey()));
    }

    /**
     * Throws GeneralSecurityException when the MAC does not match.
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws GeneralSecurityException {
        byte[] expectedMac = mac(civ.mIv, civ.mCipherText, secretKeys.getIntegrityKey());
        // A tampered IV, MAC or cipher text fails here, before the cipher runs, so no decrypted
        // text is produced.
        if (!MessageDigest.isEqual(expectedMac, civ.mMac)) {
            throw new GeneralSecurityException("MAC does not match");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(civ.mIv));
        return new String(cipher.doFinal(civ.mCipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        // The IV is fed before the cipher text. encrypt and decryptString share this method, so
        // both use that order.
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    public static class SecretKeys {
        private final SecretKey mConfidentialityKey;
        private final SecretKey mIntegrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            mConfidentialityKey = confidentialityKey;
            mIntegrityKey = integrityKey;
        }

        public SecretKey getConfidentialityKey() {
            return mConfidentialityKey;
        }

        public SecretKey getIntegrityKey() {
            return mIntegrityKey;
        }
    }

    /**
     * Cipher text, IV and MAC; the string form is base64(iv):base64(mac):base64(cipherText).
     */
    public static class CipherTextIvMac {
        private final byte[] mCipherText;
        private final byte[] mIv;
        private final byte[] mMac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            mCipherText = cipherText;
            mIv = iv;
            mMac = mac;
        }

        /**
         * Parses what toString produced; throws IllegalArgumentException on any other text.
         */
        public CipherTextIvMac(String ivMacCipherText) {
            // Text from toString always splits into three parts. Missing or extra colons throw,
            // and Base64.decode throws IllegalArgumentException on invalid base64.
            String[] parts = ivMacCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Expected iv:mac:cipherText");
            }
            mIv = Base64.decode(parts[0], BASE64_FLAGS);
            mMac = Base64.decode(parts[1], BASE64_FLAGS);
            mCipherText = Base64.decode(parts[2], BASE64_FLAGS);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(mIv, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mMac, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mCipherText, BASE64_FLAGS);
        }
    }
}

/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity, keeping its AES and HMAC keys in the
 * app's default SharedPreferences. encryptData and decryptData both call getSecretKey, which loads
 * the saved keys or generates and saves new ones. The AES key is saved only after it is
 * RSA-encrypted with a key pair held in the Android Keystore under one fixed alias. Failures are
 * logged at debug level and become a null key or an empty result string; no exception leaves a
 * public method.
 */
package com.draratix.control.model.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.draratix.control.logging.CustomLogging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptoUtils {

  private static final String TAG = "CryptoUtils";

  /**
   * Both the KeyStore lookup and the key pair generator use this name, so the generated pair is
   * stored where getEntry later finds it.
   */
  private static final String AndroidKeyStore = "AndroidKeyStore";
  private static final String KEY_ALIAS = "lca_rsa_key";
  private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
  /**
   * These are SharedPreferences keys; getSecretKey treats an empty string under either one as
   * absent.
   */
  private static final String KEY_AES = "aes_key";
  private static final String KEY_HMAC = "hmac_key";

  /**
   * Returns the RSA entry under KEY_ALIAS and creates the pair on the first call. Any exception is
   * logged and yields null, which then makes rsaEncrypt or rsaDecrypt throw a NullPointerException
   * when they use the entry.
   */
  private static KeyStore.PrivateKeyEntry getRSAKeyPair(Context context) {

    try {
      KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
      keyStore.load(null);

      if (!keyStore.containsAlias(KEY_ALIAS)) {

        Calendar calendarStart = Calendar.getInstance();
        Calendar calendarEnd = Calendar.getInstance();
        // The certificate is valid from now until thirty years ahead.
        calendarEnd.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec keyPairGeneratorSpec =
                new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(calendarStart.getTime())
                        .setEndDate(calendarEnd.getTime())
                        .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                "RSA", AndroidKeyStore);

        generator.initialize(keyPairGeneratorSpec);
        // The generator stores the new pair in the keystore itself, so the pair is read back
        // through getEntry and the returned KeyPair is not used.
        generator.generateKeyPair();

        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
      } else {
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
      }
    } catch (Exception e) {
      CustomLogging.logDebug(TAG, "Failed to retrieve RSA Keypair: " + e.getLocalizedMessage());
    }
    return null;
  }

  /**
   * Encrypts with the certificate's public key, so only the private key held in the keystore, used
   * in rsaDecrypt, can reverse it.
   */
  private static byte[] rsaEncrypt(byte[] secret, Context context) throws Exception {
    KeyStore.PrivateKeyEntry privateKeyEntry = getRSAKeyPair(context);

    // The RSA cipher provider differs before and after API 23
    Cipher inputCipher;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
    } else {
      inputCipher = Cipher.getInstance(RSA_MODE, "AndroidKeyStoreBCWorkaround");
    }

    inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    CipherOutputStream cipherOutputStream = new CipherOutputStream(
        outputStream, inputCipher);

    cipherOutputStream.write(secret);

    // Closing the stream runs the cipher's final step, so reading the array before close would
    // miss the encrypted output.
    cipherOutputStream.close();

    return outputStream.toByteArray();
  }

  private static byte[] rsaDecrypt(byte[] output, Context context) throws Exception {
    KeyStore.PrivateKeyEntry privateKeyEntry = getRSAKeyPair(context);

    Cipher outputCipher;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      outputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
    } else {
      outputCipher = Cipher.getInstance(RSA_MODE, "AndroidKeyStoreBCWorkaround");
    }
    outputCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

    CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(output),
        outputCipher);

    // The plaintext length is not known in advance, so bytes are gathered one by one into a list
    // until end of stream and then copied into an array.
    ArrayList<Byte> values = new ArrayList<>();
    int nextByte;
    while ((nextByte = cipherInputStream.read()) != -1) {
      values.add((byte) nextByte);
    }

    byte[] bytes = new byte[values.size()];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = values.get(i);
    }

    return bytes;
  }

  /*
   * The AES key is stored RSA-encrypted with a Keystore key; the HMAC key is stored as Base64.
   * New keys are generated and stored when none are saved.
   */
  private static AesCbcWithIntegrity.SecretKeys getSecretKey(Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    String aesKeyString = sharedPreferences.getString(KEY_AES, null);
    String hmacKeyString = sharedPreferences.getString(KEY_HMAC, null);

    // Empty strings count as missing because a failed decryption below overwrites both entries
    // with empty strings.
    if (aesKeyString == null || aesKeyString.isEmpty() || hmacKeyString == null || hmacKeyString.isEmpty()) {

      try {
        AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKey();

        byte[] encryptedKey = rsaEncrypt(keys.getConfidentialityKey().getEncoded(), context);

        aesKeyString = Base64.encodeToString(encryptedKey, Base64.DEFAULT);
        hmacKeyString = Base64.encodeToString(keys.getIntegrityKey().getEncoded(), Base64.DEFAULT);

        // apply writes in the background, so the new keys are returned directly rather than read
        // back.
        sharedPreferences.edit().
                putString(KEY_AES, aesKeyString).
                putString(KEY_HMAC, hmacKeyString).
                apply();

        return keys;

      } catch (Exception e) {
        // If generation or RSA encryption fails, nothing is saved and control falls through to
        // return null.
        CustomLogging.logDebug(TAG, "Failed to generate AES Key: " + e.getLocalizedMessage());
      }

    } else {
      byte[] keyBytes;

      try {
        byte[] encryptedKeyBytes = Base64.decode(aesKeyString, Base64.DEFAULT);
        keyBytes = rsaDecrypt(encryptedKeyBytes, context);
      } catch (Exception e) {
        CustomLogging.logDebug(TAG, "Failed to decrypt AES Key: " + e.getLocalizedMessage());
        // Clearing both entries makes the next call generate fresh keys instead of failing on the
        // same stored value again.
        sharedPreferences.edit().
                putString(KEY_AES, "").
                putString(KEY_HMAC, "").
                apply();
        return null;
      }

      // Rebuilds the AES key from the decrypted bytes and the HMAC key from its Base64 string.
      SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

      byte[] integrityKeyBytes = Base64.decode(hmacKeyString, Base64.DEFAULT);

      SecretKeySpec hmacSecretKeySpec = new SecretKeySpec(integrityKeyBytes, 0, integrityKeyBytes.length, "HmacSHA256");

      return new AesCbcWithIntegrity.SecretKeys(secretKeySpec, hmacSecretKeySpec);
    }

    return null;
  }

  /**
   * Returns the ciphertext in CipherTextIvMac's string form. Returns an empty string if loading
   * the key or encrypting throws.
   */
  public static String encryptData(Context context, String data) {
    String encryptedData = "";

    try {
      AesCbcWithIntegrity.SecretKeys key = getSecretKey(context);
      AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = AesCbcWithIntegrity.encrypt(data, key);
      encryptedData = cipherTextIvMac.toString();
    } catch (Exception e) {
      CustomLogging.logDebug(TAG, "Failed to encrypt password: " + e.getLocalizedMessage());
    }

    return encryptedData;
  }

  /**
   * Parses the string that encryptData wrote and decrypts it with the same stored keys. Any
   * failure yields an empty string, which a caller cannot tell apart from a decrypted empty value.
   */
  public static String decryptData(Context context, String data) {
    String decryptedData = "";

    try {
      AesCbcWithIntegrity.SecretKeys key = getSecretKey(context);
      AesCbcWithIntegrity.CipherTextIvMac cipherTextIvMac = new AesCbcWithIntegrity.CipherTextIvMac(data);
      decryptedData = AesCbcWithIntegrity.decryptString(cipherTextIvMac, key);
    } catch (Exception e) {
      CustomLogging.logDebug(TAG, "Failed to decrypt password: " + e.getLocalizedMessage());
    }

    return decryptedData;
  }
}

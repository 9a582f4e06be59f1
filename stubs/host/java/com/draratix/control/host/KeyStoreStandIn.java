// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: the KeyStore "AndroidKeyStore"
// and RSA KeyPairGenerator "AndroidKeyStore" (provider "AndroidKeyStore"), keeping key pairs in
// memory under their alias, and the Cipher "RSA/ECB/PKCS1Padding" (provider
// "AndroidKeyStoreBCWorkaround"). The RSA work is the JDK's. install() registers both providers.
package com.draratix.control.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public final class KeyStoreStandIn {

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
    }

    /** Registers the providers once per JVM; the sandbox's java.security is the JVM's own. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider store = new Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") { };
            store.put("KeyStore.AndroidKeyStore", Store.class.getName());
            store.put("KeyPairGenerator.RSA", Generator.class.getName());
            Security.addProvider(store);
            Provider cipher = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "RSA cipher stand-in") { };
            cipher.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
            Security.addProvider(cipher);
        }
    }

    /** A certificate carrying only the public key, as CryptoUtils reads no more of it. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey mKey;

        KeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }

        /**
         * Returns the public key's encoding rather than a DER certificate, unlike AndroidKeyStore,
         * whose generated pairs carry a self-signed X.509 certificate that getEncoded returns
         * whole.
         */
        @Override public byte[] getEncoded() { return mKey.getEncoded(); }
        /**
         * Both verify methods accept any key without checking a signature, whereas a real X.509
         * certificate throws when the signature does not match.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + mKey; }
        @Override public PublicKey getPublicKey() { return mKey; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String mAlias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            // android.security.KeyPairGeneratorSpec belongs to the sandbox's class loader: read it by name.
            try {
                mAlias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // The key size is fixed at 2048 whatever the spec asks for, and only the alias is
                // read from the spec; AndroidKeyStore uses the spec's key size and subject.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(mAlias, new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            return ENTRIES.get(alias);
        }
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }
        /**
         * No creation date is kept, unlike AndroidKeyStore, which reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key fails here, whereas AndroidKeyStore accepts a private key together with
         * its certificate chain.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        /**
         * AndroidKeyStore can hold trusted-certificate entries; this stub neither stores nor
         * reports them, so engineIsCertificateEntry is always false and engineGetCertificateAlias
         * is always null.
         */
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Hands every step to the JDK's RSA/ECB/PKCS1Padding cipher. */
    public static final class Rsa extends CipherSpi {
        private final Cipher mCipher;

        public Rsa() throws GeneralSecurityException {
            mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return mCipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return mCipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return mCipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return mCipher.getParameters(); }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            mCipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mCipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mCipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return mCipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException {
            return mCipher.update(input, offset, len, output, outOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? mCipher.doFinal() : mCipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset)
                throws ShortBufferException, IllegalBlockSizeException,
                BadPaddingException {
            return input == null ? mCipher.doFinal(output, outOffset)
                    : mCipher.doFinal(input, offset, len, output, outOffset);
        }
    }
}

// Stand-in for Android's key store JCA providers, which a desktop JVM (and Robolectric) lacks:
// "AndroidKeyStore" (KeyStore "AndroidKeyStore", KeyPairGenerator "RSA" taking a KeyGenParameterSpec)
// and "AndroidOpenSSL" (Cipher "RSA/ECB/PKCS1Padding"), as KeyStoreHelper uses them. Keys are
// plain software RSA keys kept in memory for the life of the installed provider, not in secure
// hardware; each key's certificate holds only its public key (it is not signed or encodable). The
// cipher is handed on to the JDK's SunJCE provider. A host set-up (test or start class) calls
// install() once before the app runs.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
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
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Registers a key store service and a key pair generator service whose instances share one
 * alias-to-entry map, so a key the generator makes is what the store reads back; the cipher
 * provider is separate.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    public static final String CIPHER_PROVIDER_NAME = "AndroidOpenSSL";

    /** Registers both providers, unless this class loader's ones are already registered. */
    public static void install() {
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (!(Security.getProvider(CIPHER_PROVIDER_NAME) instanceof CipherProvider)) {
            Security.removeProvider(CIPHER_PROVIDER_NAME);
            Security.addProvider(new CipherProvider());
        }
    }

    private final Map<String, KeyStore.PrivateKeyEntry> mEntries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for Android's key store");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store(mEntries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator(mEntries);
            }
        });
    }

    /** The key store: read and delete; keys are added only by the key pair generator. */
    private static final class Store extends KeyStoreSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> mEntries;

        Store(Map<String, KeyStore.PrivateKeyEntry> entries) {
            mEntries = entries;
        }

        /** Nothing to read: the entries live in memory. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            return mEntries.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return mEntries.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            mEntries.remove(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = mEntries.get(alias);
            return entry != null ? entry.getPrivateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = mEntries.get(alias);
            return entry != null ? entry.getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = mEntries.get(alias);
            return entry != null ? entry.getCertificate() : null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(mEntries.keySet());
        }

        @Override
        public int engineSize() {
            return mEntries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return mEntries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false here, whereas Android's key store can also hold trusted-certificate
            // entries.
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android's key store gives each entry a creation date; this one throws instead.
            throw new UnsupportedOperationException("not kept by the in-memory key store");
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Android's key store looks up the alias of a certificate here; this one throws.
            throw new UnsupportedOperationException("not used by the app");
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Android's key store can import keys through this setter; this one refuses every
            // setter, so only generateKeyPair adds entries.
            throw new UnsupportedOperationException("keys come only from the key pair generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys come only from the key pair generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys come only from the key pair generator");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store cannot be written out");
        }
    }

    /** Makes an RSA key pair as a KeyGenParameterSpec asks and keeps it under the spec's alias. */
    private static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> mEntries;
        private KeyGenParameterSpec mSpec;

        Generator(Map<String, KeyStore.PrivateKeyEntry> entries) {
            mEntries = entries;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // Only the spec's algorithm parameters reach the JDK generator, and the
                // SecureRandom is dropped; the spec's key size, purposes, validity and certificate
                // subject are ignored, whereas Android applies them to the key it makes.
                if (mSpec.getAlgorithmParameterSpec() != null) {
                    generator.initialize(mSpec.getAlgorithmParameterSpec());
                }
                KeyPair pair = generator.generateKeyPair();
                // The stored private key is an ordinary software key whose encoding can be read,
                // unlike Android key store private keys, which give no encoding.
                mEntries.put(mSpec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] { new PublicKeyCertificate(pair.getPublic()) }));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Carries a stored key's public key; not signed and with no encoding. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey mPublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("AndroidKeyStore-in-memory");
            mPublicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return mPublicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("the in-memory key store makes no encoded certificates");
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("the in-memory key store's certificates are not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            throw new CertificateException("the in-memory key store's certificates are not signed");
        }

        @Override
        public String toString() {
            return "in-memory certificate of a " + mPublicKey.getAlgorithm() + " key";
        }
    }

    private static final class CipherProvider extends Provider {
        CipherProvider() {
            super(CIPHER_PROVIDER_NAME, "1.0", "stand-in handing RSA/ECB/PKCS1Padding on to SunJCE");
            putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", RsaCipher.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                    try {
                        return new RsaCipher(Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE"));
                    } catch (GeneralSecurityException e) {
                        throw new NoSuchAlgorithmException(e);
                    }
                }
            });
        }
    }

    private static final class RsaCipher extends CipherSpi {
        private final Cipher mCipher;

        RsaCipher(Cipher cipher) {
            mCipher = cipher;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        @Override
        protected int engineGetBlockSize() {
            return mCipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return mCipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return mCipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return mCipher.getParameters();
        }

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
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return mCipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return mCipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? mCipher.doFinal() : mCipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? mCipher.doFinal(output, outputOffset)
                    : mCipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}

/*
 * Keeps a database password in private SharedPreferences, encrypted with an RSA key pair held in
 * the Android Keystore. getPassword runs generationPassword first. On the first run that creates
 * the key pair under a fixed alias, makes a random 10-character string, encrypts it with the
 * certificate's public key and stores the result in Base64; getPassword then decrypts it with the
 * private key. A single shared instance holds the context and a loaded keystore. Errors are caught
 * in every public method, so failures appear as null or false results rather than exceptions.
 */
package com.zennolor.MobileSoftphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    /**
     * Names shared by key generation, cipher lookup and preference storage; SHORT_LENGTH sets the
     * length of the generated password.
     */
    public interface SecurityConstants {
        public int SHORT_LENGTH = 10;
        public static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        public static final String TYPE_RSA = "RSA";
        public static final String KEY_DB_PASSWORD = "sharedpreference_db_password";
        public static final String MYKEY = "BraraRa";
        public static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
        public static final String CIPHER_PROVIDER = "AndroidOpenSSL";
        public static final String BLOCKING_MODE = "NONE";
        public static final String PADDING_TYPE = "PKCS1Padding";
    }
    static final String TAG = KeyStoreHelper.class.getSimpleName();

    /**
     * The body is empty, so every trace call in this class discards its message.
     */
    private void trace(String string) {
    }

    List<String> keyAliases;

    Context mContext;

    KeyStore keyStore;

    /**
     * Created on the first getInstance call and reused afterwards, so it keeps the context passed
     * that first time.
     */
    private static KeyStoreHelper instance;

    private KeyStoreHelper(Context context) {
        super();
        trace("onCreate >>");
        this.mContext = context;
        try {
            // The AndroidKeyStore must be loaded with load(null) before any entry can be read; if
            // this fails, the exception is printed and later calls on keyStore fail inside their
            // own try blocks.
            keyStore = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyStore.load(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        trace("onCreate <<");
    }

    public static KeyStoreHelper getInstance(Context currentActivity) {
        if (instance == null) {
            instance = new KeyStoreHelper(currentActivity);
        }
        return instance;
    }

    /**
     * Does nothing if the alias already exists. API 23 and above uses KeyGenParameterSpec, API 18
     * to 22 uses KeyPairGeneratorSpec, and below API 18 no key is created.
     */
    public void createNewKeys(String keyName) {
        trace("createNewKeys >>");
        try {
            if (!isSigningKey(keyName)) {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    createKeysM(keyName, false);

                } else {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        createKeysJBMR2(keyName);
                    }
                }
            }
        } catch (Exception e) {
            trace("Exception: " + e.getMessage());
        }
        trace("createNewKeys <<");
    }

    /**
     * Generates a key pair whose self-signed certificate has serial number 1 and is valid from now
     * until one year later.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void createKeysJBMR2(String alias) {
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext).setAlias(alias)
                    .setSubject(new X500Principal("CN=SF, O=PANA"))
                    .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime())
                    .setEndDate(end.getTime()).build();
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                    SecurityConstants.TYPE_RSA, SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();
        } catch (Exception e) {
            trace("Exception: " + e.getMessage());
        }
    }

    /**
     * Generates a 1024-bit RSA pair with public exponent F4 (65537), usable for encrypt and
     * decrypt with PKCS1 padding to match CIPHER_TYPE. createNewKeys passes false, so the key
     * needs no user authentication.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void createKeysM(String alias, boolean userAuth) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    "RSA", SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
            keyPairGenerator
                    .initialize(
                            new KeyGenParameterSpec.Builder(
                                    alias,
                                    KeyProperties.PURPOSE_ENCRYPT
                                            | KeyProperties.PURPOSE_DECRYPT)
                                    .setAlgorithmParameterSpec(
                                            new RSAKeyGenParameterSpec(1024,
                                                    RSAKeyGenParameterSpec.F4))
                                    .setBlockModes(
                                            KeyProperties.BLOCK_MODE_CBC)
                                    .setEncryptionPaddings(SecurityConstants.PADDING_TYPE)
                                    .setDigests(KeyProperties.DIGEST_SHA256,
                                            KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                                    .setUserAuthenticationRequired(userAuth)
                                    .build());

            keyPairGenerator.generateKeyPair();
        } catch (Exception ex) {
            trace("Exception: " + ex.getMessage());
        }
    }

    public void deleteKey(String keyName) {
        trace("createNewKeys >>");
        try {
            keyStore.deleteEntry(keyName);
        } catch (KeyStoreException ex) {
            trace("Exception: " + ex.getMessage());
        }
        trace("createNewKeys <<");
    }

    /**
     * Encrypts with the public key from the entry's certificate. An empty input returns "" before
     * any cipher is created. If the alias is missing, getEntry yields null, the getCertificate
     * call throws, and the method returns null.
     */
    public String encryptString(String keyName, String textToEncrypt) {
        trace("encryptString >>");
        String encryptedText = null;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) keyStore
                    .getEntry(keyName, null));

            Certificate certificate = privateKeyEntry.getCertificate();
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            if (textToEncrypt.isEmpty()) {
                return "";
            }
            Cipher inputCipher;
            // RSA with PKCS#1 v1.5 padding encrypts a single block, so the input must fit in one
            // block (117 bytes for a 1024-bit key); the 10-character password fits easily.
            inputCipher = Cipher.getInstance(
                    SecurityConstants.CIPHER_TYPE,
                    SecurityConstants.CIPHER_PROVIDER);
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);

            cipherOutputStream.write(textToEncrypt.getBytes("UTF-8"));
            // Closing the stream calls doFinal, which writes the ciphertext; reading the buffer
            // before close would yield nothing.
            cipherOutputStream.close();
            byte[] vals = outputStream.toByteArray();
            // DEFAULT Base64 inserts line breaks, and decryptString decodes with the same flag.
            encryptedText = Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception ex) {
            trace("Exception: " + ex.getMessage());
        }
        trace("encryptString <<");
        return encryptedText;
    }

    /**
     * Reverses encryptString: Base64-decodes the text, decrypts it with the private key and
     * decodes the bytes as UTF-8. Returns null on any failure, including a missing alias.
     */
    public String decryptString(String keyName, String encryptedText) {
        trace("decryptString >>");
        String clearText = null;

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) keyStore
                    .getEntry(keyName, null));

            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            // The cipher comes from the default provider on API 23 and above and from
            // AndroidOpenSSL below that.
            Cipher output = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Cipher.getInstance(SecurityConstants.CIPHER_TYPE)
                    : Cipher.getInstance(SecurityConstants.CIPHER_TYPE,
                    SecurityConstants.CIPHER_PROVIDER);

            output.init(Cipher.DECRYPT_MODE, privateKey);

            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(
                    Base64.decode(encryptedText, Base64.DEFAULT)), output);
            // The plaintext length is not known in advance, so bytes are collected in a list and
            // then copied into an exact-size array.
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                byte b = (byte) nextByte;
                values.add(b);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            clearText = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception ex) {
            trace("Exception: " + ex.getMessage());
        }
        trace("decryptString <<");
        return clearText;
    }

    /**
     * Opens its own AndroidKeyStore instance instead of using the field, so it works even if the
     * constructor's load failed. Returns false below API 18 or on any error.
     */
    public boolean isSigningKey(String keyName) {
        boolean isSigning = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                isSigning = keyStore.containsAlias(keyName);
            } catch (Exception ex) {
                trace("Exception: " + ex.getMessage());
            }
        }
        return isSigning;
    }

    /**
     * Returns the certificate's DER encoding as single-line Base64 (NO_WRAP). Returns null below
     * API 18, when no private-key entry exists, or on an encoding error.
     */
    public String getSigningKey(String keyName) {
        String signingKey = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyName);
            Certificate certificate = privateKeyEntry != null ? privateKeyEntry.getCertificate() : null;
            if (certificate != null) {
                try {
                    signingKey = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
                } catch (Exception ex) {
                    trace("Exception: " + ex.getMessage());
                }
            }
        }
        return signingKey;
    }

    /**
     * Returns null both when the alias is missing and when the entry is not a private-key entry,
     * so callers only need a null check.
     */
    private KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyName) {
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(keyName, null);
            if (entry == null) {
                return null;
            }
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                return null;
            }
            privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
        } catch (Exception ex) {
            trace("Exception: " + ex.getMessage());
        }
        return privateKeyEntry;
    }

    /**
     * Each character is drawn uniformly from 62 alphanumerics with SecureRandom.nextInt(62). For
     * length 10 that gives 62^10, about 8.4e17, possible strings.
     */
    String randomString(int length) {
        trace("randomString >>");
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        trace("randomString <<");
        return sb.toString();
    }

    /**
     * Runs only when no non-empty password is stored. If encryption fails, putString receives
     * null, which SharedPreferences treats as removing the key, so the next call tries again with
     * the existing key pair.
     */
    public void generationPassword() {
        trace("generationPassword >>");
        SharedPreferences prefs = mContext.getSharedPreferences("BraraRa", Context.MODE_PRIVATE);
        String existsPassword = prefs.getString(SecurityConstants.KEY_DB_PASSWORD, "");
        if (existsPassword.isEmpty()) {
            createNewKeys(SecurityConstants.MYKEY);
            String randomString = randomString(SecurityConstants.SHORT_LENGTH);
            trace("random: " + randomString);

            String encryptString = encryptString(SecurityConstants.MYKEY, randomString);
            trace("encrypt string: " + encryptString);
            // commit writes synchronously, so the value is on disk before getPassword reads it
            // back.
            prefs.edit().putString(SecurityConstants.KEY_DB_PASSWORD, encryptString).commit();

        }
        trace("generationPassword <<");
    }

    /**
     * Returns "" if nothing is stored even after generation, and null if decryption fails.
     */
    public String getPassword() {
        trace("getPassword >>");
        generationPassword();
        String password = "";
        SharedPreferences prefs = mContext.getSharedPreferences("BraraRa", Context.MODE_PRIVATE);
        String encyptPass = prefs.getString(SecurityConstants.KEY_DB_PASSWORD, null);
        trace("encrypt pass: " + encyptPass);
        if (encyptPass != null) {
            password = decryptString(SecurityConstants.MYKEY, encyptPass);
            trace("descrypt pass: " + password);
        }
        trace("getPassword <<");
        return password;
    }
}

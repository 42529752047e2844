/*
 * Keeps one RSA key pair per email in the Android Keystore and uses its private key either to
 * build a certificate signing request or to sign bytes with SHA1withRSA. getCSR and sha1Signature
 * both look the pair up through loadKeyPair under the alias from getKeyId. Only getCSR creates a
 * missing pair, so sha1Signature returns null for an email until getCSR has run for it. Creating a
 * pair reads the Context stored by init, so init has to be called before the first getCSR for a
 * new email.
 */
package com.zennorex.smartblocker.features.activeshield.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;

public class KeyStoreHelper {
    private static final String TAG = "KeyStoreHelper";
    private static final String PEM_BEGIN_STRING = "-----BEGIN CERTIFICATE REQUEST-----";
    private static final String PEM_END_STRING = "-----END CERTIFICATE REQUEST-----";
    /**
     * Set by init and read only when generateRSAKeyPair needs a new key; it stays null until init
     * runs.
     */
    private static Context context;

    public static void init(Context context) {
        KeyStoreHelper.context = context;
    }

    /**
     * Use Android Keystore to store the key pair for extra security
     */
    public static String getCSR(String email) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, OperatorCreationException {
        // A stored pair is reused, so repeated calls for the same email sign with the same key and
        // only the first call generates one.
        KeyPair keyPair = loadKeyPair(email);
        if (keyPair == null) {
            keyPair = generateRSAKeyPair(context, email);
        }
        if (keyPair == null) {
            return null;
        }
        return generateCSR(keyPair, email);
    }

    /**
     * Returns the signature as Base64 without line breaks, or null when no key exists for the
     * email, since this method never creates one.
     */
    public static String sha1Signature(byte[] in, String email) throws NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException, KeyStoreException, InvalidKeyException {
        KeyPair keyPair = loadKeyPair(email);
        if (keyPair == null) {
            return null;
        }

        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(keyPair.getPrivate());
        rsa.update(in);
        return Base64.encodeToString(rsa.sign(), Base64.NO_WRAP);
    }

    private static String generateCSR(KeyPair keyPair, String email) throws IOException, OperatorCreationException {
        // The request is signed with the stored private key, which proves possession of the key
        // whose public half the request carries.
        ContentSigner csrContentSigner = new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate());
        // The email is wrapped as an ASN.1 UTF-8 string and passed through
        // IETFUtils.valueToString, which escapes characters that are special in a distinguished
        // name before it is joined into the subject.
        X500Principal subject = new X500Principal("C=NO, ST=NewYork, L=Trondheim, O=ExampleOrg, OU=Innovation, CN=www.app.example, EMAILADDRESS=" + IETFUtils.valueToString(new DERUTF8String(email)));
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic()).build(csrContentSigner);
        PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());

        StringWriter writer = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        pemWriter.writeObject(pemObject);
        // Closing the PEM writer flushes its buffered output into the StringWriter; reading the
        // text before this could return it incomplete.
        pemWriter.close();
        writer.close();
        String cert = writer.toString();
        // Keeps only the Base64 body: the +1 skips the line break after the header marker and the
        // -1 drops the line break before the footer marker, so the result carries neither marker
        // nor its edge newlines.
        cert = cert.substring(cert.indexOf(PEM_BEGIN_STRING) + PEM_BEGIN_STRING.length() + 1, cert.indexOf(PEM_END_STRING) - 1);
        Log.d(TAG, "certificate : \n" + cert);
        return cert;
    }

    private static KeyPair generateRSAKeyPair(Context ctx, String email) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        Log.d(TAG, "generating keypair");
        // Uses the same alias that loadKeyPair reads, so the new pair is found on later calls.
        String id = getKeyId(email);
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate that the keystore stores with the key is valid from now for
        // 30 years.
        end.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(ctx)
                .setAlias(id)
                .setSubject(new X500Principal("C=NO, ST=NewYork, L=Trondheim, O=ExampleOrg, OU=Innovation, CN=www.app.example, EMAILADDRESS=" + IETFUtils.valueToString(new DERUTF8String(email))))
                .setSerialNumber(BigInteger.valueOf(Math.abs(id.hashCode())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());

        // The key size is set only on KitKat and later; on older versions the provider's default
        // size applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            builder.setKeySize(2048);
        }

        KeyPairGeneratorSpec spec = builder.build();
        // The AndroidKeyStore provider stores the pair under the alias while generating it; only
        // the private key handle leaves the keystore.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        gen.initialize(spec);
        return gen.generateKeyPair();
    }

    private static KeyPair loadKeyPair(String email) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        KeyStore keyStore = getAndroidKeyStore();

        String id = getKeyId(email);
        // No password is given, and getEntry returns null when the alias is absent, which is the
        // trigger for generation in getCSR.
        KeyStore.Entry entry = keyStore.getEntry(id, null);
        Log.d(TAG, "loading keypair");
        if (entry == null) {
            Log.d(TAG, "loading keypair failed");
            return null;
        }
        // The cast expects a private key entry, which is what generateRSAKeyPair creates; the
        // public key is read from the certificate stored with that entry.
        PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        PublicKey publicKey = keyStore.getCertificate(id).getPublicKey();
        return new KeyPair(publicKey, privateKey);
    }

    private static KeyStore getAndroidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded with a null parameter before use; its checked
            // exceptions are rethrown as RuntimeException.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getKeyId(String suffix) {
        return "com.zennorex.smartblocker.keystore.v2" + ".key_" + suffix;
    }
}

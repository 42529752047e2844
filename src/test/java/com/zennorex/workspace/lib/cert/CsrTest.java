/*
 * Makes an RSA certificate signing request with GenerateCSR and parses its Base64 body as PKCS#10
 * to check the subject, public key and signature algorithm. It then round-trips the generator's
 * key pair through KeyFileUtils files in a temporary folder.
 */
package com.zennorex.workspace.lib.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A CSR is made, its body read back as PKCS#10, and its key pair kept in files. */
@RunWith(RobolectricTestRunner.class)
public class CsrTest {
    /**
     * TemporaryFolder gives each run fresh files and deletes them afterwards.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void generatesCsrAndKeepsItsKeys() throws Exception {
        GenerateCSR generator = new GenerateCSR("RSA");
        String body = generator.generate();
        // The body is bare Base64 without PEM armour lines; the MIME decoder below also accepts
        // line breaks within it.
        assertFalse(body.contains("-----"));

        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(body));
        assertEquals(true, csr.getSubject().toString().contains("CN=www.csr-host.example"));
        // The CSR must carry the generator's own public key.
        assertArrayEquals(generator.getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
        // signed with SHA-256 with RSA
        assertEquals("1.2.840.113549.1.1.11", csr.getSignatureAlgorithm().getAlgorithm().getId());

        File priv = dir.newFile("key.der"), pub = dir.newFile("key.pub");
        KeyFileUtils.SavePrivateKey(generator.getPrivateKey(), priv);
        KeyFileUtils.SavePublicKey(generator.getPublicKey(), pub);
        assertArrayEquals(generator.getPrivateKey().getEncoded(), KeyFileUtils.LoadPrivateKey(priv, "RSA").getEncoded());
        assertArrayEquals(generator.getPublicKey().getEncoded(), KeyFileUtils.LoadPublicKey(pub, "RSA").getEncoded());
        // Saving null returns false, and the size check that follows shows it leaves the file
        // written earlier intact.
        assertFalse(KeyFileUtils.SavePrivateKey(null, priv));
        // The file size equals the encoded key length, so the key is written as its raw encoding
        // with nothing added.
        assertEquals(generator.getPrivateKey().getEncoded().length, Files.size(priv.toPath()));
    }
}

/*
 * Generates a new 2048-bit key pair and a PKCS#10 certificate signing request for it, returned as
 * PEM body text without its header and footer lines. The constructor registers the Bouncy Castle
 * provider and records the key algorithm. generate() then creates the keys, stores them in fields,
 * signs the request with the private key and PEM-encodes it. The getters return null until
 * generate() has run, and each later call replaces the stored pair.
 */
package com.zennorex.workspace.lib.cert;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

public class GenerateCSR {
	 private String mAlgorithm;
	 private PrivateKey mPrivateKey;
	 private PublicKey mPublicKey;
	 // Header and Footer string for a csr
    private static final String PEM_BEGIN_STRING = "-----BEGIN CERTIFICATE REQUEST-----";
    private static final String PEM_END_STRING = "-----END CERTIFICATE REQUEST-----";
	public GenerateCSR(String algorithm)
	{
	    // Position 1 gives Bouncy Castle top priority for later provider lookups; if it is already
	    // installed, the call returns -1 and changes nothing.
	    Security.insertProviderAt(new BouncyCastleProvider(), 1);
	    mAlgorithm = algorithm;
	}
	
	public PrivateKey getPrivateKey()
	{
	    return mPrivateKey;
	}
	
	public PublicKey getPublicKey()
	{
	    return mPublicKey;
	}
	
	public String generate() throws NoSuchAlgorithmException, OperatorCreationException, IOException
	{
	    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(mAlgorithm);
	    // The signer below is fixed to SHA256withRSA, so mAlgorithm must name RSA key generation for
	    // the 2048-bit key to be accepted.
	    keyGen.initialize(2048);
	    final KeyPair key = keyGen.generateKeyPair();
	    	    
	    mPrivateKey = key.getPrivate();
	    mPublicKey = key.getPublic();
	    
	    // Build CSR
	    ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(mPrivateKey);
	    PKCS10CertificationRequestBuilder p10Builder =
	    		new JcaPKCS10CertificationRequestBuilder(new X500Principal("C=NO, ST=NewYork, L=Trondheim, O=Example Org, OU=Innovation, CN=www.csr-host.example, EMAILADDRESS=contact@csr-host.example"),  mPublicKey);
	    	    
	    PKCS10CertificationRequest csr = p10Builder.build(signer);
	    
	    PemObject pemObject = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
	    StringWriter writer = new StringWriter();
	    JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
	    pemWriter.writeObject(pemObject);
	    // Closing flushes the PEM writer's buffered output into the StringWriter before its text
	    // is read.
	    pemWriter.close();
	    writer.close();
	    	    
	    String certReq = writer.toString();
	    // The +1 and -1 skip the single line-break character after the header and before the
	    // footer, leaving only the Base64 lines; the PemObject type above must match these labels
	    // for indexOf to find them.
	    certReq = certReq.substring(certReq.indexOf(PEM_BEGIN_STRING)+ PEM_BEGIN_STRING.length() + 1,certReq.indexOf(PEM_END_STRING)-1);
	    // Adjust the csrString to remove the header and footer string
	    return certReq;
	}
}

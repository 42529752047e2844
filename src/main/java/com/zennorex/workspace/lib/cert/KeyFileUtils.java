/*
 * Writes keys to files as raw DER bytes and reads them back, with no PEM wrapping: private keys in
 * PKCS#8 form and public keys in X.509 SubjectPublicKeyInfo form. To rebuild a key through
 * KeyFactory, a loader needs the algorithm name the key was made with, such as "RSA" for an RSA
 * pair from GenerateCSR.
 */
package com.zennorex.workspace.lib.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class KeyFileUtils {
	
	public static boolean SavePrivateKey(PrivateKey privKey, File outFile) throws IOException
    {
		// A null key or file returns false without touching the file system; otherwise an existing
		// file is overwritten.
		if ((privKey == null) || (outFile == null))
			return false;
    	//save private key;
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privKey.getEncoded());

		try (FileOutputStream fos = new FileOutputStream(outFile)) {
			fos.write(pkcs8EncodedKeySpec.getEncoded());
		}

		return true;         	   
    }
	
	public static PrivateKey LoadPrivateKey(File inFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
		// A missing file yields null rather than an exception, while a null inFile throws
		// NullPointerException here.
		if (inFile.exists()) 
		{
			FileInputStream fis = new FileInputStream(inFile);
			byte[] encodedPrivateKey = new byte[(int) inFile.length()];
			fis.read(encodedPrivateKey);
			fis.close();

			// KeyFactory.getInstance throws NoSuchAlgorithmException for an unknown name, and
			// generatePrivate throws InvalidKeySpecException if the bytes do not decode as a
			// PKCS#8 key of that algorithm.
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(
					encodedPrivateKey);
			return kf.generatePrivate(pkcs8EncodedKeySpec);        	   
		}

		return null;     	   
    }
   
    //now save the public key
	public static boolean SavePublicKey(PublicKey publicKey, File outFile) throws IOException
    {
		if ((publicKey == null) || (outFile == null))
			return false;
      	X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
       
      	try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(x509EncodedKeySpec.getEncoded());
      	}
      	return true;       	   
    }
	   
    public static PublicKey LoadPublicKey(File publicKeyFile, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
    	// Only null is checked here, so a missing file surfaces as FileNotFoundException from the
    	// stream constructor, unlike LoadPrivateKey, which returns null.
    	if (publicKeyFile != null)
    	{
	    	 FileInputStream publicKeyStream = new FileInputStream(publicKeyFile);
	    	 byte[] encodedPublicKey = new byte[(int) publicKeyFile.length()];
	    	 publicKeyStream.read(encodedPublicKey);
	    	 publicKeyStream.close();
	    	 
	    	 KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
	         X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
	                 encodedPublicKey);
	         return keyFactory.generatePublic(x509EncodedKeySpec);
    	 }
    	   
    	return null;
    }
}

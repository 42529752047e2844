/*
 * Signs the plain concatenation of body, timestamp and salt with an RSA private key using
 * SHA1withRSA and returns the raw signature bytes.
 */
package com.zennorex.workspace.lib.utils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class BetterCertificate {

    private String mData;
    private String mTimestamp;
    private String mSalt;

    private PrivateKey mPrivateKey;

    public BetterCertificate(String bodyData, String timestamp, String salt, PrivateKey privateKey) {
        mData = bodyData;
        mTimestamp = timestamp;
        mSalt = salt;
        mPrivateKey = privateKey;
    }

    public byte[] generateSignedData() throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // No separators are used, so the verifier must concatenate the same three values in the
        // same order, and the boundaries between them are not marked.
        String concat = mData + mTimestamp + mSalt;
        Signature privateSignature = Signature.getInstance("SHA1withRSA");
        privateSignature.initSign(mPrivateKey);

        // UTF-8 is set explicitly, so the signed bytes do not depend on the device charset.
        privateSignature.update(concat.getBytes(Charset.forName("UTF-8")));

        return privateSignature.sign();
    }
}

/* Stand-in for ADAL's AuthenticationException. */
package com.microsoft.aad.adal;

/**
 * Drops the error code and keeps only the message.
 */
public class AuthenticationException extends Exception {
    public AuthenticationException(ADALError code) {
        this(code, code.name());
    }

    public AuthenticationException(ADALError code, String message) {
        super(message);
    }
}

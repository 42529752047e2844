/* Stand-in for ADAL's AuthenticationException. */
package com.microsoft.aad.adal;

public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code) {
        this(code, code.name());
    }

    public AuthenticationException(ADALError code, String message) {
        super(message);
        this.code = code;
    }

    public ADALError getCode() {
        return code;
    }
}

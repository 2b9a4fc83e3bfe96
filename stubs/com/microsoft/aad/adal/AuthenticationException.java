// Stand-in for com.microsoft.aad.adal.AuthenticationException (ADAL, not served here): sign-in is not available.
package com.microsoft.aad.adal;

public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code, String details) {
        super(details);
        this.code = code;
    }

    public ADALError getCode() {
        return code;
    }
}

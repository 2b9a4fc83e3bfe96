// Stand-in for com.microsoft.aad.adal.AuthenticationResult (ADAL, not served here): sign-in is not available.
// No result is ever made, since every request fails.
package com.microsoft.aad.adal;

public class AuthenticationResult {

    private AuthenticationResult() {
    }

    public String getAccessToken() {
        return null;
    }

    public AuthenticationStatus getStatus() {
        return null;
    }

    public UserInfo getUserInfo() {
        return null;
    }

    public Long getExpiresIn() {
        return null;
    }

    public enum AuthenticationStatus {
        Succeeded
    }
}

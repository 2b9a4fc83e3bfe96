// Stand-in for com.microsoft.aad.adal.UserInfo (ADAL, not served here): sign-in is not available.
package com.microsoft.aad.adal;

public class UserInfo {

    private UserInfo() {
    }

    public String getUserId() {
        return null;
    }
}

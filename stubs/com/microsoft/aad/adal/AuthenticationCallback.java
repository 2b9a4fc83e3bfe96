// Stand-in for com.microsoft.aad.adal.AuthenticationCallback (ADAL, not served here): sign-in is not available.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}

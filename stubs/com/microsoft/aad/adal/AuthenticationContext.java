// Stand-in for com.microsoft.aad.adal.AuthenticationContext (ADAL, not served here): sign-in is not available.
// Every token request fails through the callback: the silent one as a refresh that needs a prompt, the interactive
// one as cancelled, so the caller gives up without retrying.
package com.microsoft.aad.adal;

import android.content.Context;
import android.content.Intent;

public class AuthenticationContext {

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
    }

    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
            AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new AuthenticationException(ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED,
                "Sign-in is not available"));
    }

    public void acquireToken(IWindowComponent activity, String resource, String clientId, String redirectUri,
            String loginHint, PromptBehavior prompt, String extraQueryParameters,
            AuthenticationCallback<AuthenticationResult> callback) {
        callback.onError(new AuthenticationException(ADALError.AUTH_FAILED_CANCELLED, "Sign-in is not available"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

/*
 * Handles the result of a silent token request: a valid token goes through handleAuthResult, while
 * an invalid result or a refresh that needs a prompt falls back to interactive sign-in with
 * message 2.
 */
package app.dallatia.impl;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;

public class SilentAuthCallback implements AuthenticationCallback<AuthenticationResult> {
    public final MapAuthSupport.AuthDelegate delegate;

    public SilentAuthCallback(MapAuthSupport.AuthDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(Exception exc) {
        MapAuthSupport.AuthDelegate target = delegate;
        if (exc instanceof AuthenticationException) {
            ADALError error = ((AuthenticationException) exc).getCode();
            // Only a refresh that needs user interaction goes on to interactive sign-in. Every
            // other ADAL error, including the network block in power-saving modes, ends here
            // without a retry.
            if (error == ADALError.AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED) {
                target = delegate;
            } else {
                if (error == ADALError.NO_NETWORK_CONNECTION_POWER_OPTIMIZATION) {
                    MapAuthSupport.logger.warning("ADAL Auth failed: Device is in doze mode or the app is in standby mode");
                }
                return;
            }
        }

        // An exception that is not an AuthenticationException also reaches this point and starts
        // interactive sign-in.
        if (null != target.handler) {
            target.handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onSuccess(AuthenticationResult result) {
        // A success whose result fails validation also falls back to interactive sign-in.
        if (!MapAuthSupport.AuthDelegate.handleAuthResult(delegate, result) && null != delegate.handler) {
            delegate.handler.sendEmptyMessage(2);
        }
    }
}

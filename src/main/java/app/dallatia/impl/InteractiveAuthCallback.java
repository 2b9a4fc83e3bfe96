/*
 * Handles the result of an interactive sign-in started from an AuthDelegate handler. A valid
 * result goes through the shared handleAuthResult. Failures are sorted by ADAL error code: a
 * cancel is only logged, a missing token retries with a sign-in that always prompts, and an
 * exception that is not an AuthenticationException pushes an empty access token to every attached
 * map.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.options.AuthenticationOptions;
import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;

public class InteractiveAuthCallback implements AuthenticationCallback<AuthenticationResult> {
    public final MapAuthSupport.AuthDelegate delegate;

    public InteractiveAuthCallback(MapAuthSupport.AuthDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(Exception exc) {
        if (exc instanceof AuthenticationException) {
            ADALError error = ((AuthenticationException) exc).getCode();
            if (error == ADALError.AUTH_FAILED_CANCELLED) {
                MapAuthSupport.logger.warning("ADAL Auth failed: The user cancelled the authorization request");
                MapAuthSupport.logger.logThrowableAsWarning(exc);
            } else if (error == ADALError.AUTH_FAILED_NO_TOKEN) {
                MapAuthSupport.logger.warning("ADAL Auth failed: No token");
                if (null != delegate.handler) {
                    delegate.handler.sendEmptyMessage(3);
                }
            }
        } else {
            MapAuthSupport.logger.warning("ADAL Auth failed");
            for (DallaTia map : delegate.maps) {
                map.options.updateOptions(AuthenticationOptions.accessToken(""));
            }
        }
    }

    @Override
    public void onSuccess(AuthenticationResult result) {
        MapAuthSupport.AuthDelegate.handleAuthResult(delegate, result);
    }
}

/*
 * Runs map sign-in through a headless retained fragment whose work is done by AuthDelegate. Two
 * fragment variants, one for platform fragments and one for androidx, forward their lifecycle
 * calls and startActivityForResult to the delegate. The delegate relies on call order: onAttach
 * sets the application context and preferences; attachMap reads the tenant and app id from a map's
 * options and subscribes to its authentication-needed event; onCreateView builds the ADAL context
 * and the main-thread handler; onDestroyView tears it all down. Handler messages 1, 2 and 3 start
 * silent or interactive token requests, and the callbacks feed the tokens back to every attached
 * map.
 */
package app.dallatia.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.events.OnAuthenticationNeeded;
import com.azure.android.maps.control.options.AuthenticationOptions;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class MapAuthSupport {
    public static final ClientLogger logger = new ClientLogger(MapAuthSupport.class);

    /**
     * setRetainInstance in onAttach keeps this same fragment instance, and so its delegate, across
     * configuration changes.
     */
    public static class AuthFragment extends android.app.Fragment implements AuthLifecycle {
        /**
         * Anonymous AuthDelegate that routes the two fragment-only operations back to this
         * fragment, so the sign-in activity launched by ADAL returns to this fragment's
         * onActivityResult.
         */
        public final AuthLifecycle delegate = new AuthDelegate() {
            public void startActivityForResult(Intent intent, int requestCode) {
                AuthFragment.this.startActivityForResult(intent, requestCode);
            }
            public boolean isAdded() {
                return AuthFragment.this.isAdded();
            }
        };

        public AuthFragment() {}

        public void onAttach(Context context) {
            super.onAttach(context);
            this.setRetainInstance(true);
            delegate.onAttach(context);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            delegate.onCreateView(inflater, container, savedInstanceState);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            delegate.onDestroyView();
        }

        /**
         * Passes the sign-in activity result to the delegate, which forwards it to the ADAL
         * context through resultListener.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }

        public void attachMap(DallaTia map) {
            delegate.attachMap(map);
        }

        public void detachMap(DallaTia map) {
            delegate.detachMap(map);
        }
    }

    /**
     * Same wiring as AuthFragment, for androidx hosts.
     */
    public static class SupportAuthFragment extends Fragment implements AuthLifecycle {
        public final AuthLifecycle delegate = new AuthDelegate() {
            public void startActivityForResult(Intent intent, int requestCode) {
                SupportAuthFragment.this.startActivityForResult(intent, requestCode);
            }
            public boolean isAdded() {
                return SupportAuthFragment.this.isAdded();
            }
        };

        public SupportAuthFragment() {}

        public void onAttach(Context context) {
            super.onAttach(context);
            this.setRetainInstance(true);
            delegate.onAttach(context);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            delegate.onCreateView(inflater, container, savedInstanceState);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            delegate.onDestroyView();
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            delegate.onActivityResult(requestCode, resultCode, data);
        }

        public void attachMap(DallaTia map) {
            delegate.attachMap(map);
        }

        public void detachMap(DallaTia map) {
            delegate.detachMap(map);
        }
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface AuthLifecycle {
        void onAttach(Context context);
        View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
        boolean isAdded();
        void startActivityForResult(Intent intent, int requestCode);
        void onDestroyView();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void attachMap(DallaTia map);
        void detachMap(DallaTia map);
    }

    public abstract static class AuthDelegate implements AuthLifecycle {
        public final List<DallaTia> maps = new ArrayList<>();
        public Context context;
        public String tenant = null;
        public String appId = null;
        public SharedPreferences prefs = null;
        public Handler handler = null;
        public ActivityResultListener resultListener = null;
        /**
         * A single listener instance is kept so that detachMap removes exactly what attachMap
         * added. Each authentication-needed event runs scheduleAuthCheck.
         */
        private final OnAuthenticationNeeded authNeededListener = this::scheduleAuthCheck;

        /**
         * A result counts only if it is non-null, carries a non-empty token and has status
         * Succeeded; otherwise this returns false so the caller can fall back to interactive
         * sign-in. On success, the user id is stored under userIdKey so later checks choose a
         * silent request, and the token is pushed to every attached map.
         */
        public static boolean handleAuthResult(AuthDelegate delegate, AuthenticationResult result) {
            if (null != result &&
                    !TextUtils.isEmpty(result.getAccessToken()) &&
                    AuthenticationResult.AuthenticationStatus.Succeeded == result.getStatus()) {
                final String userId = result.getUserInfo().getUserId();
                logger.verbose("User ID: %s", userId);
                if (null != delegate.prefs) {
                    delegate.prefs.edit().putString(delegate.userIdKey(), userId).apply();
                }
                String accessToken = result.getAccessToken();
                logger.verbose("Access Token received");
                for (DallaTia map : delegate.maps) {
                    map.options.updateOptions(AuthenticationOptions.accessToken(accessToken));
                }
                logger.verbose("Successfully authenticated");
                Long expireSeconds = result.getExpiresIn();
                if (expireSeconds == null) {
                    expireSeconds = 3600L;
                }
                // Refresh silently after 90% of the token lifetime.
                if (null != delegate.handler) {
                    // The delay is in milliseconds. For example, expiresIn 3600 gives 900*3600 =
                    // 3,240,000 ms (54 minutes); a missing value counts as 3600, and anything
                    // under 100 s counts as 100, which gives 90,000 ms.
                    delegate.handler.sendEmptyMessageDelayed(1, 900 * Math.max(expireSeconds, 100));
                }
                return true;
            }
            logger.error("ADAL Auth failed: Successful result was not valid");
            return false;
        }

        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            logger.verbose("onActivityResult %d %d %b", requestCode, resultCode, data);
            if (null != resultListener) resultListener.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Each attach overwrites tenant and appId with this map's values. The authority is built
         * from the tenant held when onCreateView runs, while appId is read each time a message is
         * handled.
         */
        public void attachMap(DallaTia map) {
            tenant = map.options.store.getValue("aadTenant", String.class);
            appId = map.options.store.getValue("aadAppId", String.class);
            map.events.add(authNeededListener);
            maps.add(map);
        }

        /**
         * Picks the request type from the stored user id: with no id stored, or no preferences
         * yet, it sends message 2 for interactive sign-in; with a stored id it sends message 1 for
         * a silent request. Does nothing until onCreateView has created the handler.
         */
        public final void scheduleAuthCheck() {
            if (null == handler) {
                return;
            }
            String savedId = null != prefs ? prefs.getString(userIdKey(), "") : "";
            if (TextUtils.isEmpty(savedId)) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(1);
            }
        }

        /**
         * Only the first attach sets the context, and the application context is kept rather than
         * the Activity. Preferences are opened again if onDestroyView has cleared them.
         */
        public void onAttach(Context context) {
            logger.verbose("onAttach");
            if (null == this.context) this.context = context.getApplicationContext();
            if (null == prefs) {
                prefs = this.context.getSharedPreferences("com.azure.android.maps.control.adal.cache", Context.MODE_PRIVATE);
            }
        }

        /**
         * Must run before any message is sent: it installs the resultListener that forwards
         * activity results to ADAL and the handler that every other path posts to.
         */
        public final void createAuthHandler(AuthenticationContext authContext) {
            resultListener = authContext::onActivityResult;

            String savedId = null != prefs ? prefs.getString(userIdKey(), "") : "";
            handler = new Handler(Looper.getMainLooper()) {
                // 1: silent token request, 2: interactive sign-in, 3: interactive sign-in that always prompts
                @Override public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: {
                            authContext.acquireTokenSilentAsync(
                                    "https://atlas.microsoft.com/", appId, savedId, new SilentAuthCallback(AuthDelegate.this));
                            break;
                        }
                        case 2: {
                            authContext.acquireToken(
                                    AuthDelegate.this::startActivityForResult, "https://atlas.microsoft.com/", appId,
                                    "http://127.0.0.1", null, PromptBehavior.Auto, null, new InteractiveAuthCallback(AuthDelegate.this));
                            break;
                        }
                        case 3: {
                            authContext.acquireToken(
                                    AuthDelegate.this::startActivityForResult, "https://atlas.microsoft.com/", appId,
                                    "http://127.0.0.1", null, PromptBehavior.Always, null, new InteractiveAuthCallback(AuthDelegate.this));
                            break;
                        }
                    }
                }
            };
        }

        /**
         * Builds the ADAL context by reflection, with the current tenant in the authority, and
         * then creates the handler. If any step throws, the exception is swallowed and no handler
         * is created, so scheduleAuthCheck and handleAuthResult send no messages. Returns null
         * because the fragment has no visible UI.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            logger.verbose("onCreateView %b %d %s %s", savedInstanceState, maps.size(), tenant, appId);
            try {
                Class<?> authClass = Class.forName("com.microsoft.aad.adal.AuthenticationContext");
                Constructor<?> authClassConstructor = authClass.getConstructor(Context.class, String.class, boolean.class);
                AuthenticationContext authContext = (AuthenticationContext) authClassConstructor.newInstance(
                        context, String.format("https://login.microsoftonline.com/%s.onmicrosoft.com", tenant), false);
                createAuthHandler(authContext);
            } catch (Exception ignored) {
            }

            return null;
        }

        /**
         * Key for the stored user id, separate for each tenant and app: tenant t1 and app id a1
         * give USER_ID_t1_a1, and a null field appears as the text null.
         */
        public final String userIdKey() {
            return String.format("USER_ID_%s_%s", tenant, appId);
        }

        /**
         * Removes the same listener instance that attachMap registered; tenant and appId keep the
         * values last set.
         */
        public void detachMap(DallaTia map) {
            map.events.remove(authNeededListener);
            maps.remove(map);
        }

        /**
         * Removing all pending messages, including a scheduled silent refresh, keeps token
         * requests from starting after the view is gone. maps is emptied, so maps must be attached
         * again to receive tokens.
         */
        public void onDestroyView() {
            if (null != prefs) {
                prefs = null;
            }
            maps.clear();
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (null != resultListener) {
                resultListener = null;
            }
            logger.verbose("onDestroyView");
        }
    }
}

/*
 * Configures the OkHttp clients and Retrofit services that carry the map's network traffic, and
 * authorizes their requests. Requests are written against a placeholder host, which an interceptor
 * swaps for the configured domain before the styling, header, logging and telemetry interceptors
 * see them; JSON responses get their placeholder markers filled on the way back. Option listeners
 * registered in the constructor keep the domain, auth type, key, client id and token fields
 * current. Authorization reads the token under tokenLock, and refreshToken holds the write lock so
 * that readers wait while a new token is fetched from the provider or requested from the app
 * through the main thread.
 */
package app.dallatia.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.events.OnAuthenticationNeeded;
import com.azure.android.maps.control.options.AuthenticationOptions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class NetworkManagerImpl {
    /**
     * Built once when the class loads, from a fixed version plus the Android release, the default
     * locale's language, and the manufacturer, device and build id; later locale changes are not
     * reflected.
     */
    public static final String userAgent = String.format("MapControl/%s (Android %s; %s; %s %s %s)",
        "1.0.0", Build.VERSION.RELEASE, Locale.getDefault().getLanguage(),
        Build.MANUFACTURER, Build.DEVICE, Build.ID);
    public final DallaTia map;
    /**
     * Maps literal marker text to suppliers that are called on each JSON response, so values such
     * as language and view are read at substitution time, not when the entry is registered.
     */
    public final Map<String, Callable<String>> placeholders = new HashMap<>();

    /**
     * Holds a scheme and host once the domain option is set; until then it is the same placeholder
     * host that request URLs are written with.
     */
    public String domain = "azmapsdomain.invalid";
    /**
     * Created lazily by createService and then reused, so its base URL is whatever domain was in
     * effect at the first call.
     */
    public Retrofit retrofit;
    /**
     * Shared by every client built here, so the limit of 20 requests per host applies across all
     * of them together.
     */
    public Dispatcher dispatcher;
    /**
     * Guards accessToken: authorizeRequest reads it under the read lock, and a refresh holds the
     * write lock, so readers on other threads wait until the new token is in place.
     */
    public final ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    /**
     * When set, refreshToken calls it directly instead of asking the app for a token through an
     * option update.
     */
    public Callable<String> tokenProvider = null;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final ClientLogger logger = new ClientLogger(NetworkManagerImpl.class);
    public String authType = null;
    public String subscriptionKey = "";
    public String accessToken = "";
    public String clientId = "";
    // Rewrites the placeholder domain in requests and fills placeholders in JSON responses.
    public final Interceptor placeholderInterceptor = chain -> {
        Request request = chain.request();
        String requestUrl = request.url().toString();
        // Matches the placeholder host with either scheme, ignoring case, and replaces scheme and
        // host with domain, which already carries its own scheme; path and query are kept, and
        // URLs on other hosts pass unchanged.
        String url = requestUrl.replaceFirst("(?i)https?://azmapsdomain.invalid", domain);
        request = request.newBuilder().url(url).build();
        Response response = chain.proceed(request);
        ResponseBody body = response.body();
        if (body != null) {
            MediaType contentType = body.contentType();
            if (contentType != null && "json".equalsIgnoreCase(contentType.subtype())) {
                // Reading the body consumes it, so a new body is built from the edited text below;
                // bodies that are not JSON pass through without being read.
                String json = body.string();
                for (Map.Entry<String, Callable<String>> placeholder : placeholders.entrySet()) {
                    // Quoting makes the braces in a marker literal, and the (?i) prefix lets
                    // markers match in any letter case.
                    String token = "(?i)" + Pattern.quote(placeholder.getKey());
                    try {
                        // A supplier that throws leaves its marker in the text, and the remaining
                        // markers are still replaced.
                        json = json.replaceAll(token, placeholder.getValue().call());
                    } catch (Exception ignored) { }
                }
                body = ResponseBody.create(contentType, json);
                response = response.newBuilder().body(body).build();
            }
        }

        return response;
    };
    /**
     * In buildClient this runs after placeholderInterceptor, so the URL it checks already carries
     * the real domain rather than the placeholder host.
     */
    public final Interceptor stylingInterceptor = this::addApiVersionParam;
    public final Interceptor authRequestInterceptor = chain -> {
        Request request = chain.request();
        request = authorizeRequest(request);
        return chain.proceed(request);
    };
    /**
     * Added as a network interceptor, so it authorizes only requests that actually go to the
     * network, not responses served from cache.
     */
    public final Interceptor mapAuthInterceptor = this::authorizeMapRequest;

    public static String getLanguage2(DallaTia dallaTia) {
        return dallaTia.styleBuilder.language;
    }

    public static String getView(DallaTia dallaTia) {
        return dallaTia.styleBuilder.view;
    }

    /**
     * Appends api-version=2.0 to styling requests on the configured domain unless the caller
     * already set that parameter, in which case the existing value is kept.
     */
    private Response addApiVersionParam(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();
        String url = httpUrl.toString();
        if (url.contains(domain) && url.contains("/styling/")) {
            Set<String> params = httpUrl.queryParameterNames();
            if (!params.contains("api-version")) {
                httpUrl = httpUrl.newBuilder()
                    .addQueryParameter("api-version", "2.0")
                    .build();
                request = request.newBuilder().url(httpUrl).build();
            }
        }

        return chain.proceed(request);
    }

    /**
     * Authorizes map and traffic URLs, and styling URLs whose host matches the configured domain;
     * requests to other hosts or paths go out unchanged.
     */
    private Response authorizeMapRequest(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        HttpUrl base = HttpUrl.parse(domain);
        if (isMapOrTrafficUrl(url) || (base != null && request.url().host().equalsIgnoreCase(base.host()) && url.contains("/styling/"))) {
            request = authorizeRequest(request);
            return chain.proceed(request);
        }

        return chain.proceed(request);
    }

    /**
     * Builds a new client on each call for tile and style loading; it shares the dispatcher but
     * applies the selective map authorization, whereas createService authorizes every request.
     */
    public OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));
        if (dispatcher == null) {
            dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(20);
        }

        return builder.dispatcher(dispatcher)
            .retryOnConnectionFailure(true)
            .addInterceptor(placeholderInterceptor)
            .addInterceptor(stylingInterceptor)
            .addInterceptor(createHeaderInterceptor())
            .addInterceptor(createLoggingInterceptor())
            .addInterceptor(createTelemetryInterceptor())
            .addNetworkInterceptor(mapAuthInterceptor)
            .authenticator(createAuthenticator())
            .build();
    }

    /**
     * Returns a Retrofit proxy for the given interface; its calls go through a client that
     * authorizes every request and run on the RxJava io scheduler.
     */
    public <T> T createService(Class<T> serviceClass) {
        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));
            if (dispatcher == null) {
                dispatcher = new Dispatcher();
                dispatcher.setMaxRequestsPerHost(20);
            }

            OkHttpClient client = builder.dispatcher(dispatcher)
                .retryOnConnectionFailure(true)
                .addInterceptor(placeholderInterceptor)
                .addInterceptor(createHeaderInterceptor())
                .addInterceptor(createLoggingInterceptor())
                .addNetworkInterceptor(authRequestInterceptor)
                .authenticator(createAuthenticator())
                .build();

            retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io()))
                .build();
        }

        return retrofit.create(serviceClass);
    }

    /**
     * Returns the request unchanged when no auth type is set; otherwise returns a copy carrying
     * the credential for the current auth type.
     */
    public final Request authorizeRequest(Request request) {
        if (authType == null) {
            return request;
        }

        // add the auth to the request using the corresponding auth type
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        Request.Builder requestBuilder = request.newBuilder();
        switch (authType) {
            case "subscriptionKey":
            // Any unrecognised auth type falls back to the subscription-key query parameter, which
            // replaces one already present in the URL.
            default:
                urlBuilder.setQueryParameter("subscription-key", subscriptionKey);
                break;
            case "aad":
            case "accessToken":
                if (!TextUtils.isEmpty(clientId)) {
                    requestBuilder.header("x-ms-client-id", clientId);
                }

                String token = "";
                try {
                    // Blocks while a refresh holds the write lock on another thread, so the token
                    // read here is the refreshed one.
                    tokenLock.readLock().lock();
                    token = accessToken;
                } catch (Exception ignored) {
                } finally {
                    tokenLock.readLock().unlock();
                }

                // An empty token, as left by a failed provider call, means the request is sent
                // without an Authorization header.
                if (!TextUtils.isEmpty(token)) {
                    requestBuilder.header("Authorization", String.format("Bearer %s", token));
                }

                break;
        }

        return requestBuilder.url(urlBuilder.build()).build();
    }

    public NetworkManagerImpl(DallaTia map) {
        Interceptor cacheFallbackInterceptor = chain -> {
            Request request = chain.request();
            Response response = null;
            try {
                response = chain.proceed(request);
                if (response.isSuccessful()) {
                    return response;
                }
            } catch (Exception ignored) { }
            return response == null || !response.isSuccessful()
                ? chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()) : response;
        };
        Interceptor noStoreOnErrorInterceptor = chain -> {
            Response response = chain.proceed(chain.request());
            if (response.isSuccessful()) {
                return response;
            }
            return response.newBuilder().header("Cache-Control", "no-store").build();
        };
        Interceptor stripCacheHeadersInterceptor = chain -> {
            Response response = chain.proceed(chain.request());
            if (!response.isSuccessful()) {
                return response;
            }
            return response.newBuilder()
                .removeHeader("Cache-Control")
                .removeHeader("Pragma")
                .removeHeader("Expires")
                .build();
        };
        this.map = map;
        placeholders.put("{{azMapsDomain}}", () -> "azmapsdomain.invalid");
        placeholders.put("{{azMapsStylingPath}}", () -> "styling");
        placeholders.put("{{azMapsLanguage}}", () -> getLanguage2(map));
        placeholders.put("{{azMapsView}}", () -> getView(map));
        map.options.addOptionListener("domain", String.class, s -> {
            if (s != null) {
                domain = s.contains("://") ? s : "https://" + s;
            }
        });
        map.options.addOptionListener("authType", String.class, g -> authType = g);
        map.options.addOptionListener("subscriptionKey", String.class, h -> subscriptionKey = h);
        map.options.addOptionListener("clientId", String.class, j -> clientId = j);
        // The accessToken option is watched for two types: a Callable becomes the provider used by
        // refreshToken, while a String becomes the token itself.
        map.options.addOptionListener("accessToken", Callable.class, f -> tokenProvider = f);
        // Posted to the front of the main queue because the write lock taken in refreshToken's
        // main-thread branch can only be released by the thread that holds it; the loop drops
        // every hold count.
        map.options.addOptionListener("accessToken", String.class, s -> mainHandler.postAtFrontOfQueue(() -> {
            accessToken = s;
            // a new token releases the write lock taken while waiting for it
            while (!TextUtils.isEmpty(s) && tokenLock.isWriteLockedByCurrentThread()) {
                tokenLock.writeLock().unlock();
            }
        }));
    }

    /**
     * OkHttp calls this after an authentication challenge such as a 401; returning a request
     * retries with it, while returning null hands the failed response back to the caller.
     */
    public final Authenticator createAuthenticator() {
        return (route, response) -> {
            if (map != null) {
                // Listeners are told first, so the app can supply a new token that the refresh
                // below then waits for.
                map.events.fire(OnAuthenticationNeeded.class, OnAuthenticationNeeded::onAuthenticationNeeded);
            }

            if (authType != null) {
                switch (authType) {
                    case "aad":
                    case "accessToken":
                        // if the access token didn't work, perhaps refreshing it works
                        refreshToken();
                        // Rebuilds the credentials on the failed request, so the retry carries
                        // whatever token the refresh left, even an unchanged one.
                        return authorizeRequest(response.request());
                }
            }

            // Subscription-key and unset auth types are not retried.
            return null;
        };
    }

    /**
     * True only when the URL parses, its host equals the configured domain's host ignoring case,
     * and the text contains /map/ or /traffic/ anywhere, query included; an unparsable domain
     * gives false.
     */
    public final boolean isMapOrTrafficUrl(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        HttpUrl base = HttpUrl.parse(domain);
        return parsed != null && base != null && parsed.host().equalsIgnoreCase(base.host())
            && (url.contains("/map/") || url.contains("/traffic/"));
    }

    public final Interceptor createLoggingInterceptor() {
        return chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);

            // 0 stands for a missing network or cache response; for example, a fresh cache hit
            // logs 0/200.
            int networkCode = response.networkResponse() != null ? response.networkResponse().code() : 0;
            int cacheCode = response.cacheResponse() != null ? response.cacheResponse().code() : 0;
            String url = request.url().toString();
            if (url.contains("attribution") && response.networkResponse() != null) {
                networkCode = response.networkResponse().code();
            }

            // A 304 network code counts as success because the conditional request was answered
            // from the cache.
            if (response.isSuccessful() || networkCode == 304) {
                logger.verbose("%s %s (%d/%d) %dms", request.method(), url, networkCode, cacheCode, response.receivedResponseAtMillis() - response.sentRequestAtMillis());
            }
            else {
                logger.warning("%s %s (%d/%d) %dms", request.method(), url, networkCode, cacheCode, response.receivedResponseAtMillis() - response.sentRequestAtMillis());
            }

            return response;
        };
    }

    /**
     * Tags each request with the map's session id and the agent string, and removes any User-Agent
     * header the caller set.
     */
    public final Interceptor createHeaderInterceptor() {
        return chain -> {
            Request request = chain.request();
            request = request.newBuilder()
                .addHeader("Session-Id", map.sessionId)
                .addHeader("Ms-Am-Request-Origin", "MapControl")
                .addHeader("Map-Agent", userAgent)
                .removeHeader("User-Agent")
                .build();
            return chain.proceed(request);
        };
    }

    public final Interceptor createTelemetryInterceptor() {
        return chain -> {
            Request request = chain.request();
            Response response = chain.proceed(request);
            int networkCode = response.networkResponse() != null ? response.networkResponse().code() : 0;
            int cacheCode = response.cacheResponse() != null ? response.cacheResponse().code() : 0;
            if (isMapOrTrafficUrl(request.url().toString())) {
                // Only tile requests on the configured host are reported, with the network and
                // cache codes sent as strings.
                map.telemetry.trackEvent("TileLoad", new HashMap<String, String>() {{
                    put("RequestInfo.NetworkCode", String.valueOf(networkCode));
                    put("RequestInfo.CacheCode", String.valueOf(cacheCode));
                }});
            }

            return response;
        };
    }

    /**
     * Returns once a refresh has been attempted; callers then read the token through
     * authorizeRequest.
     */
    public final void refreshToken() {
        if (tokenProvider != null) {
            // If another thread is already refreshing, tryLock fails and this returns at once; the
            // caller's later read lock then waits until that refresh finishes.
            if (tokenLock.writeLock().tryLock()) {
                try {
                    accessToken = tokenProvider.call();
                } catch (Exception ignored) {
                    // A failing provider leaves an empty token, so retried requests carry no
                    // Authorization header.
                    accessToken = "";
                } finally {
                    tokenLock.writeLock().unlock();
                }
            }
        } else {
            final CountDownLatch posted = new CountDownLatch(1);
            // Without a provider the token must come from the app: the main thread takes the write
            // lock and clears the token option, then keeps the lock until the accessToken listener
            // receives a non-empty value.
            mainHandler.postAtFrontOfQueue(() -> {
                try {
                    // Skips when a refresh is already pending, so only one write lock is ever
                    // taken for it.
                    if (!tokenLock.isWriteLocked() && tokenLock.writeLock().tryLock()) {
                        map.options.updateOptions(AuthenticationOptions.accessToken(""));
                    }
                } finally {
                    posted.countDown();
                }
            });
            // Waiting on the main thread would block the posted task forever, so only background
            // callers wait for it to run.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    posted.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}

/*
 * Base class for web-service callers: a subclass sets mContext, calls a GET or POST helper, and
 * overrides a getRequestResult overload to receive the outcome on the main thread. GET helpers use
 * OkHttp and deliver the raw body string. POST helpers also use OkHttp but deliver the status code
 * with the body parsed as a JSONArray or JSONObject. A separate path sends an Apache HttpPost
 * through an AsyncTask and delivers the body string. Both paths can show and hide a blocking
 * progress or a toolbar progress in FragmentChangeActivity around the request.
 */
package it.startit.fleet2track.datasources;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.startit.fleet2track.FragmentChangeActivity;
import it.startit.fleet2track.util.Constants;
import it.startit.fleet2track.util.Functions;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPSAbstractCall implements Constants {

    /**
     * Must be set before an OkHttp request, because doRequest builds its main-thread Handler from
     * it. A null here ends in doRequest's outer catch with no request sent and no result callback.
     */
    public Context mContext;
    /**
     * Read only by the AsyncTask path. The three-argument sendRequestPOST sets it and it stays on
     * the instance, so true keeps hiding the progress overlay for later two-argument calls too.
     */
    private boolean background = false;
    /**
     * Content type of every POST body built in doRequest.
     */
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client per instance, with 60-second connect, write and read timeouts; the interceptor
     * copies each request and adds an Accept header before sending it.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)

            .addInterceptor(chain -> {
                okhttp3.Request originalRequest = chain.request();
                okhttp3.Request newRequest = originalRequest.newBuilder()
                        .addHeader("Accept", "Application/JSON")
                        .build();
                return chain.proceed(newRequest);
            }).build();

    protected void doGetRequest(final String url, boolean inBackground) {
        doRequest(url, null, inBackground, false, false);
    }

    protected void doGetRequest(final String url, boolean inBackground, boolean showToolbarProgress) {
        doRequest(url, null, inBackground, false, showToolbarProgress);
    }

    protected void doPostRequest(final String url, String json, boolean inBackground) {
        doRequest(url, json, inBackground, true, false);
    }

    protected void doPostRequest(final String url, String json, boolean inBackground, boolean showToolbarProgress) {
        doRequest(url, json, inBackground, true, showToolbarProgress);
    }

    /**
     * newResponseFormat picks the delivery: false gives the body string, true gives the status
     * code plus parsed JSON. With inBackground false the blocking progress is shown; otherwise
     * showToolbarProgress decides whether the toolbar progress is shown. The same choice is
     * repeated when hiding.
     */
    private void doRequest(final String url, String json, boolean inBackground, boolean newResponseFormat, boolean showToolbarProgress) {
        Handler mainHandler;
        Request request;
        try {
            mainHandler = new Handler(mContext.getMainLooper());
            // Posting through mainHandler puts the show on the main thread, queued ahead of the
            // hides that are posted later through the same handler.
            if (!inBackground) {
                mainHandler.post(() -> {
                    // UI code goes here
                    FragmentChangeActivity.showProgress(true);
                });
            } else if (showToolbarProgress) {
                mainHandler.post(() -> {
                    // UI code goes here
                    FragmentChangeActivity.showToolbarProgress(true);
                });
            }
            // A non-null json makes a POST with that body; null makes a plain GET.
            if (json != null) {
                RequestBody body = RequestBody.create(JSON, json);
                request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
            } else {
                request = new Request.Builder()
                        .url(url)
                        .build();
            }
            // enqueue runs the call on OkHttp's own threads, so both callbacks post their UI work
            // and results back through mainHandler.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> {
                        // UI code goes here
                        if (!inBackground) {
                            FragmentChangeActivity.showProgress(false);
                        } else if (showToolbarProgress) {
                            FragmentChangeActivity.showToolbarProgress(false);
                        }
                        // In the JSON format, a transport error is reported as status 500 with an
                        // object whose Message holds the exception text; obj stays null only if
                        // building it throws.
                        if (newResponseFormat) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject().put("Message", e.toString());
                            } catch (Exception ex) {
                                //no-op
                            }
                            HTTPSAbstractCall.this.getRequestResult(500, obj);
                        } else {
                            // The string format has no status, so a failure arrives as a null
                            // body, the same value a non-2xx response gives.
                            HTTPSAbstractCall.this.getRequestResult((String) null);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    String res = null;
                    try {
                        if (!inBackground) {
                            mainHandler.post(() -> {
                                // UI code goes here
                                FragmentChangeActivity.showProgress(false);
                            });
                        } else if (showToolbarProgress) {
                            mainHandler.post(() -> {
                                // UI code goes here
                                FragmentChangeActivity.showToolbarProgress(false);
                            });
                        }
                        // In the string format only a 2xx status yields the body; for any other
                        // status the response is closed and null is delivered.
                        if (!newResponseFormat) {
                            if (response.isSuccessful()) {
                                res = response.body().string();
                            } else {
                                response.close();
                            }
                            String finalRes = res;
                            mainHandler.post(() -> {
                                // UI code goes here
                                HTTPSAbstractCall.this.getRequestResult(finalRes);
                            });
                        } else {
                            // The JSON format reads the body whatever the status, so error replies
                            // still reach the subclass with their code.
                            res = response.body().string();
                            // An array is tried first, then an object. For example, a body of
                            // [1,2] goes to the JSONArray overload and {"a":1} to the JSONObject
                            // overload. An empty or non-JSON body calls both overloads with null,
                            // so whichever one the subclass overrides still runs.
                            try {
                                JSONArray jaRet = new JSONArray(res);
                                mainHandler.post(() -> {
                                    // UI code goes here
                                    HTTPSAbstractCall.this.getRequestResult(response.code(), jaRet);
                                });
                            } catch (Exception eRET) {
                                //no-op
                                try {
                                    JSONObject joRet = new JSONObject(res);
                                    mainHandler.post(() -> {
                                        // UI code goes here
                                        HTTPSAbstractCall.this.getRequestResult(response.code(), joRet);
                                    });
                                } catch (Exception eROb) {
                                    //no-op
                                    mainHandler.post(() -> {
                                        // UI code goes here
                                        HTTPSAbstractCall.this.getRequestResult(response.code(), (JSONObject) null);
                                        HTTPSAbstractCall.this.getRequestResult(response.code(), (JSONArray) null);
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If handling the response throws, it ends as a failure, which also hides
                        // the progress.
                        onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                    }
                }
            });
        } catch (Exception e) {
            //no-op
            if (!inBackground) {
                // The hide is posted to the main thread so it runs after any show posted above.
                new Handler(Looper.getMainLooper()).post(() -> FragmentChangeActivity.showProgress(false));
            } else if (showToolbarProgress) {
                new Handler(Looper.getMainLooper()).post(() -> FragmentChangeActivity.showToolbarProgress(false));
            }
        }
    }

    //POST Methods
    protected void sendRequestPOST(HttpPost url, String stringa) {
        // The body is sent as an application/json string entity; if building it fails, nothing is
        // sent and no callback runs.
        try {
            final StringEntity postingString = new StringEntity(stringa);
            postingString.setContentType("application/json");
            url.setEntity(postingString);
            asyncPost(new AsyncTaskPost(), url);
        } catch (Exception ignored) {
            //no-op
        }
    }

    protected void sendRequestPOST(HttpPost url, String stringa, boolean background) {
        this.background = background;
        sendRequestPOST(url, stringa);
    }

    private void asyncPost(AsyncTask<HttpPost, Void, String> at, HttpPost urlws) {
        // THREAD_POOL_EXECUTOR lets several posts run at once instead of waiting behind other
        // AsyncTasks on the default serial executor.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlws);
    }

    /**
     * Each instance runs one post. The progress is shown on the main thread first, the request and
     * body read happen on a worker thread, and then either onPostExecute or onCancelled reports
     * back.
     */
    private class AsyncTaskPost extends AsyncTask<HttpPost, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!background) {
                FragmentChangeActivity.showProgress(true);
            }
        }

        @Override
        protected String doInBackground(HttpPost... params) {
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                // The status code is not checked, so any reply body, including an error body,
                // becomes the result.
                HttpResponse response = httpclient.execute(params[0]);
                HttpEntity entity = response.getEntity();

                InputStream is = entity.getContent();
                // A null stream gives a null result through onPostExecute, unlike an exception,
                // which cancels the task.
                if (is != null) {
                    return Functions.convertInputStreamToString(is);
                } else
                    return null;
            } catch (Exception e1) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a
                // failed post reaches handleCancelled rather than getRequestResult.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            if (!background) {
                FragmentChangeActivity.showProgress(false);
            }
            handleCancelled();
        }

        @Override
        protected void onPostExecute(String res) {
            if (!background) {
                FragmentChangeActivity.showProgress(false);
            }
            HTTPSAbstractCall.this.getRequestResult(res);
        }
    }

    //OVERRIDE METHODS
    protected void getRequestResult(String res) {
        // to be overrided
    }

    protected void handleCancelled() {
        // to be overrided
    }

    /**
     * Receives JSON-format replies whose body parsed as an array, or null with the code when the
     * body parsed as neither; the default does nothing.
     */
    protected void getRequestResult(int statusCode, JSONArray ja) {
        // to be overrided
    }

    /**
     * Receives JSON-format replies whose body is an object, transport failures as status 500, and
     * the null case; the default does nothing.
     */
    protected void getRequestResult(int statusCode, JSONObject jo) {
        // to be overrided
    }

    protected void onUnknownRequestError() {
        // NO-OP > override to use
    }
}

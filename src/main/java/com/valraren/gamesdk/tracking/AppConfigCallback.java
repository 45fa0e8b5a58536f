/*
 * Finishes the config load that GraphApi.getConfiguration starts. Once the url check settles on a
 * host, it stores that host as the shared base url. It then queues a POST to the app-config
 * endpoint with the common device fields, and the result goes straight to the caller's listeners.
 */
package com.valraren.gamesdk.tracking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.valraren.gamesdk.core.ApiRequest;

public final class AppConfigCallback implements GraphApi.UrlResolveCallback {
    final Response.Listener listener;
    final Response.ErrorListener errorListener;
    final GraphApi graphApi;

    public AppConfigCallback(GraphApi graphApi, Response.Listener listener, Response.ErrorListener errorListener) {
        this.graphApi = graphApi;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public final void onResolved(String resolvedUrl) {
        // Writing the host back means every later GraphApi call uses it too, including the backup
        // host that is chosen when the first host failed.
        graphApi.baseUrl = resolvedUrl;
        String appConfigUrl = String.format("%1$s/appconfig/default.aspx?api_key=%2$s",
                graphApi.baseUrl, graphApi.apiKey);

        ApiRequest requestAppConfig = new ApiRequest(
                Request.Method.POST,
                appConfigUrl,
                this.graphApi.buildCommonParams(),
                listener,
                errorListener);
        requestAppConfig.setRetryPolicy(new DefaultRetryPolicy(
                10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestAppConfig.setShouldCache(false);
        GraphApi.requestQueue.add(requestAppConfig);
    }
}

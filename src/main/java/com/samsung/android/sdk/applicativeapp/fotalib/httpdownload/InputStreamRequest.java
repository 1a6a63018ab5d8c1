/*
 * Fetches a URL through Volley and hands the whole response body to a listener as a byte array.
 * Volley calls parseNetworkResponse on its worker thread and then deliverResponse, which passes
 * the bytes to the listener. Errors go to the error listener given to the superclass.
 */
package com.samsung.android.sdk.applicativeapp.fotalib.httpdownload;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A Volley request whose response is the raw body as bytes.
 */
public class InputStreamRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mParams;

    public InputStreamRequest(int method, String url, Response.Listener<byte[]> listener,
                              Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        // With caching off, each request goes to the network instead of being answered from
        // Volley's cache.
        setShouldCache(false);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}

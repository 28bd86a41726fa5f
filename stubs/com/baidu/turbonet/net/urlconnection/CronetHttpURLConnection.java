// Stand-in for the TurboNet library's HttpURLConnection (com.baidu.turbonet.net.urlconnection.CronetHttpURLConnection):
// the request is carried by OkHttp, to the destination address where one was set, with the URL's host kept in the
// Host header. The body is sent when the response is first asked for.
package com.baidu.turbonet.net.urlconnection;

import com.baidu.turbonet.net.TurbonetEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * openConnection ignores the engine it is given, so the engine's backup hosts and settings never
 * affect the request; the library runs the connection on that engine.
 */
public class CronetHttpURLConnection extends HttpURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String destination;
    private int requestTimeoutSeconds;
    private Response response;

    private CronetHttpURLConnection(URL url) {
        super(url);
    }

    public static CronetHttpURLConnection openConnection(URL url, TurbonetEngine engine) {
        return new CronetHttpURLConnection(url);
    }

    public void setRequestTimeout(int seconds) {
        requestTimeoutSeconds = seconds;
    }

    // Stream tuning of the native stack: accepted, not used (the body is sent whole, the response always read).
    public void needFlushDataImmediately(boolean flush) {
    }

    public void setNoNeedResponse(boolean noNeed) {
    }

    public void setDestinationAddress(String address) {
        destination = address;
    }

    @Override
    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public void connect() throws IOException {
        if (response != null) {
            return;
        }
        HttpUrl target = HttpUrl.get(url.toString());
        Request.Builder request = new Request.Builder();
        if (destination != null && !destination.isEmpty()) {
            target = target.newBuilder().host(destination).build();
            request.header("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        }
        for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
            request.header(header.getKey(), String.join(",", header.getValue()));
        }
        String type = getRequestProperty("Content-Type");
        request.url(target).method(method, doOutput
                ? RequestBody.create(body.toByteArray(), type == null ? null : MediaType.parse(type)) : null);
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                .callTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        response = client.newCall(request.build()).execute();
        connected = true;
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return response.code();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return response.body().byteStream();
    }

    @Override
    public void disconnect() {
        if (response != null) {
            response.close();
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}

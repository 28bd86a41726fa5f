/*
 * OkHttp interceptor that adds a Sec-WebSocket-Protocol header to every request and turns any
 * failure in the rest of the chain into an IOException.
 */
package rtc.transport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class ProtocolHeaderInterceptor implements Interceptor {

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request orgRequest = chain.request();
        Request.Builder builder = orgRequest.newBuilder();
        builder.addHeader("Sec-WebSocket-Protocol", "janus-protocol");
        Request newRequest = builder.build();
        try {
            return chain.proceed(newRequest);
        } catch (Exception e) {
            // Any exception, an IOException included, is rewrapped, and its text becomes part of
            // the new message.
            throw new IOException("BRTM Connection error:" + e);
        }
    }
}

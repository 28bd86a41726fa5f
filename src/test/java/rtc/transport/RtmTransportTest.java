/*
 * Runs RtmTransport against an OkHttp MockWebServer. connect wires the transport's listeners into
 * the events queue through RtmConnectionHolder and RtmEventRelay, and each test then reads the
 * queued events in order. One test checks the WebSocket upgrade and text in both directions, the
 * other a refused upgrade.
 */
package rtc.transport;

import static org.junit.Assert.assertEquals;

import com.baidu.rtc.service.transport.IRtcTransport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmTransportTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled from OkHttp's threads by the listeners; tests read it through next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final RtmTransport transport = new RtmTransport();

    @After
    public void tearDown() throws Exception {
        // The transport is destroyed before the server shuts down, so its socket closes while the
        // server still answers.
        transport.destroy();
        server.shutdown();
    }

    private void connect() {
        RtmConnectionHolder holder = new RtmConnectionHolder();
        holder.transport = transport;
        holder.messageListener = payload -> events.add("message " + payload);
        holder.connectionListener = new ConnectionListener() {
            public void onConnectionClosed(int status, String reason) { events.add("closed " + status); }
            public void onConnectionClosing(int status, String reason) { events.add("closing " + status); }
            public void onConnectionFailed(int status, String reason) { events.add("failed " + status + " " + reason); }
            public void onConnectionSuccess() { events.add("open"); }
        };
        IRtcTransport.Config config = new IRtcTransport.Config();
        config.url = server.url("/janus").toString();
        config.connectTimeoutMs = 5000;
        config.readWriteTimeoutMs = 5000;
        transport.create(new RtmEventRelay(holder), config);
        // connect reports 0 here; whether the socket opened or failed arrives later as an event.
        assertEquals(0, transport.connect());
    }

    private String next() throws InterruptedException {
        // Returns null after ten seconds without an event, which fails the following assertEquals
        // instead of hanging the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void opensWithTheJanusProtocolAndCarriesTextBothWays() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The server sends an ack as soon as the socket opens, so it is queued right after
                // the open event.
                webSocket.send("{\"janus\":\"ack\"}");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoing the close code completes a close that the client starts.
                webSocket.close(code, null);
            }
        }));
        connect();
        // The upgrade request must ask for the janus-protocol subprotocol.
        assertEquals("janus-protocol", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Sec-WebSocket-Protocol"));
        assertEquals("open", next());
        assertEquals("message {\"janus\":\"ack\"}", next());
        assertEquals(0, transport.send("{\"brtc\":\"brtc_join\"}"));
        assertEquals("{\"brtc\":\"brtc_join\"}", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void refusedUpgradeFailsWithTheHttpStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        connect();
        // A 404 instead of the 101 upgrade is reported as failed, with the HTTP status and the
        // exception class name as the reason.
        assertEquals("failed 404 ProtocolException", next());
    }
}

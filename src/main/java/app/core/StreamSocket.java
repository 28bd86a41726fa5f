package app.core;

import java.io.IOException;

import okio.Sink;
import okio.Source;

/** A connected socket seen as an okio sink and source (SpeechHub kind 6 adapts a java.net.Socket). */
public interface StreamSocket {
    void cancel() throws IOException;

    Sink getSink();

    Source getSource();
}

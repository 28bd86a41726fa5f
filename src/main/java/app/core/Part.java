package app.core;

/**
 * One role of a merged helper, picked by kind: 3 a message the native core did not take (SpeechHub.postMessage),
 * 27 and 28 the path and library resolvers of SpeechHub kind 8.
 */
public final class Part {
    public final int kind;

    public Part(int kind) {
        this.kind = kind;
    }
}

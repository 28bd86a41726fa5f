// Stand-in for the WebRTC engine's camera session (t.c_2 in the shrunk engine).
package t;

public interface c_2 {
    void stop();
}

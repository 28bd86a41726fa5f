package app.response;

/** Takes a service call's response after its error check (FallbackHelper kinds 22-25). */
public interface ResponseHandler {
}

package app.error;

/** A failed service call: the service's error code and request id, the HTTP status and 1 (client) or 2 (server). */
public class ServiceError extends RuntimeException {
    public String code;
    public String requestId;
    public int statusCode;
    public int errorType;

    public ServiceError(String message) {
        super(message);
    }
}

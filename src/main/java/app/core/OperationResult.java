package app.core;

import java.io.Serializable;
import java.util.HashMap;

/** The outcome of a database operation: its value, or an error message with details. */
public interface OperationResult {
    void success(Serializable value);

    void error(String message, HashMap<?, ?> details);
}

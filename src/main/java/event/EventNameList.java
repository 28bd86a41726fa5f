package event;

import java.util.ArrayList;

/**
 * List of event names.
 */
public final class EventNameList extends ArrayList<String> {
}

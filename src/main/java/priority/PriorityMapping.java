/*
 * Two static tables, built once at class load, translate between Priority constants and ints:
 * DEFAULT is 0, VERY_LOW 1 and HIGHEST 2.
 */
package priority;

import android.util.SparseArray;

import app.util.CommonUtils;
import transport.Priority;

import java.util.HashMap;

/** Maps each Priority to its integer value and back. */
public abstract class PriorityMapping {

  public static final SparseArray<Priority> valueToPriority;
  public static final HashMap<Priority, Integer> priorityToValue;

  static {
    valueToPriority = new SparseArray<>();
    priorityToValue = new HashMap<>();
    priorityToValue.put(Priority.DEFAULT, 0);
    priorityToValue.put(Priority.VERY_LOW, 1);
    priorityToValue.put(Priority.HIGHEST, 2);
    // The reverse table is filled from the forward one, so the two agree. HashMap iteration order
    // does not matter because each priority is stored at its own int key.
    for (Priority prio : priorityToValue.keySet()) {
      valueToPriority.append(priorityToValue.get(prio), prio);
    }
  }

  public static int toValue(Priority priority) {
    Integer value = priorityToValue.get(priority);
    // A Priority without an entry, or null, ends here with an exception.
    if (value == null) {
      throw new IllegalStateException(
          "PriorityMapping is missing known Priority value " + priority);
    }
    return value;
  }

  public static Priority fromValue(int value) {
    Priority prio = valueToPriority.get(value);
    // Any int other than 0, 1 or 2 has no entry and is rejected.
    if (prio == null) {
      throw new IllegalArgumentException(CommonUtils.concatIntString(value, "Unknown Priority for value "));
    }
    return prio;
  }
}

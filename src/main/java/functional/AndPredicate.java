/*
 * Combines a list of predicates with logical AND, stopping at the first component that rejects the
 * input. Equality, hash code and text form are all derived from the held list.
 */
package functional;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Predicate that holds when every one of its components holds.
 */
public final class AndPredicate implements Predicate, Serializable {
  public final List<Predicate> components;
  private static final long serialVersionUID = 0;

  public AndPredicate(List<Predicate> components) {
    this.components = components;
  }

  @Override public boolean apply(Object t) {
    // Evaluates the components in list order and returns at the first false, so later components
    // are not called. An empty list yields true.
    for (int i = 0; i < components.size(); i++) {
      if (!components.get(i).apply(t)) {
        return false;
      }
    }
    return true;
  }

  @Override public boolean equals(Object obj) {
    if (obj instanceof AndPredicate) {
      AndPredicate that = (AndPredicate) obj;
      // Equal only to another AndPredicate whose list holds equal components in the same order.
      return components.equals(that.components);
    }
    return false;
  }

  @Override public int hashCode() {
    // The constant offset makes this hash differ from the hash of the bare list.
    return components.hashCode() + 0x12472c2c;
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder("Predicates.and(");
    boolean first = true;
    Iterator<Predicate> iterator = components.iterator();
    while (iterator.hasNext()) {
      Predicate predicate = iterator.next();
      // For components p and q the text is Predicates.and(p,q), with no spaces between items.
      if (!first) {
        result.append(',');
      }
      result.append(predicate);
      first = false;
    }
    return ((StringBuilder) result.append(')')).toString();
  }

}

package functional;

/** Supplies a value. */
public interface Supplier {
    Object get();
}

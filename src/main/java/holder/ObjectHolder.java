package holder;

/**
 * A typed message parameter for the native core, which reads its public field value.
 */
public final class ObjectHolder {
    public Object value;
}

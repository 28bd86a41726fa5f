package holder;

/**
 * A typed message parameter for the native core, which reads its public field value.
 */
public final class IntHolder {
    public int value;
}

package reflect;

public final class ReflectUtils {
    private ReflectUtils() {
    }

    /** An instance of the named class made with its no-argument constructor, or null when it can't be had. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}

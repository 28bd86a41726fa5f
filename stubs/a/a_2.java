// Stand-in for the speech SDK's parameter holder (obfuscated a.a_2): wraps a value for a BDSMessage
// parameter map; the native core reads the public field value.
package a;

public class a_2 {
    public Object value;
    public String type;

    /** Wraps an object of the named Java type. */
    public static a_2 D(Object value, String type) {
        a_2 holder = new a_2();
        holder.value = value;
        holder.type = type;
        return holder;
    }

    /** Wraps an int. */
    public static a_2 y(int value) {
        return D(value, "int");
    }
}

package app.speechutil;

import java.util.regex.Pattern;

public abstract class PatternUtil {
    /**
     * The form of a stream source marker, "#class.method(", compiled once.
     */
    public static final Pattern pattern = Pattern.compile("^#(.*)[#.](.*?)\\(");
}

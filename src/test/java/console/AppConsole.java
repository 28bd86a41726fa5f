package console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs MainApplication and MainActivity under Robolectric (the Android host) with a console that plays
 * the Dart side and the other hosts. Usage: AppConsole [script-file]; without a file it reads stdin.
 */
public final class AppConsole {
    private AppConsole() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("console.script", args[0]);
        }
        Result result = JUnitCore.runClasses(ConsoleSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

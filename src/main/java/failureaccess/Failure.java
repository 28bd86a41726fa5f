package failureaccess;

/** Base of the futures whose failure can be read without going through get(). */
public abstract class Failure {
}

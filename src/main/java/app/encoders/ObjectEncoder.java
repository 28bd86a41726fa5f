package app.encoders;

/** An Encoder registered for one class of objects. */
public interface ObjectEncoder extends Encoder {
}

package app.valueencoder;

import app.encoders.ObjectEncoder;

/** The encoder used for objects of a class that has none registered. */
public interface FallbackEncoder extends ObjectEncoder {
}

package futures;

/** A Result2 completed by its owner through the public set and setException. */
public class TrustedResult extends Result2 {
    @Override
    public final boolean set(Object result) {
        return super.set(result);
    }

    @Override
    public final boolean setException(Throwable error) {
        return super.setException(error);
    }
}

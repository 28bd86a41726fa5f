package functional;

/**
 * Calls the delegate once, then swaps in UNINITIALIZED and serves the cached value.
 */
public final class LazySupplier implements Supplier {
  // "value" visibility piggy-backs on the volatile read of "delegate".

  public volatile Supplier delegate;
  public Object value;


  @Override
  public Object get() {
    Supplier delegate = this.delegate;
    // Skips locking once consumed; the recheck under the lock stops a second call. A throwing
    // delegate stays in place and is retried.
    if (delegate != UNINITIALIZED) {
      synchronized (this) {
        if (this.delegate != UNINITIALIZED) {
          Object t = this.delegate.get();
          value = t;

          // once we release this lock, threads will see the new value
          this.delegate = UNINITIALIZED;
          return t;
        }
      }
    }

    return value;
  }
/*本质是封装同步访问，值对象的惰性初始化*/
  @Override
  public String toString() {
    Object delegate = this.delegate;
    return "Suppliers.memoize("
        + (delegate == UNINITIALIZED ? "<supplier that returned " + value + ">" : delegate)
        + ")";
  }
  /**
   * Sentinel marking that the delegate has already been consumed.
   */
  public static final SentinelSupplier UNINITIALIZED = new SentinelSupplier(0);
}

/*
 * Counts references atomically, starting at one; when release brings the count to zero the
 * optional callback runs, and tryRetain will not raise a count that has reached zero.
 */
package com.quavito;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

class RefCountTracker implements RefCounted {
  private final AtomicInteger refCount = new AtomicInteger(1);
  private final @Nullable Runnable releaseCallback;

  public RefCountTracker(@Nullable Runnable releaseCallback) {
    this.releaseCallback = releaseCallback;
  }

  /**
   * weakCompareAndSet can fail spuriously or lose a race, so the loop rereads and retries until it
   * increments a nonzero count.
   */
  public boolean tryRetain() {
    int currentRefCount;
    do {
      currentRefCount = refCount.get();
      if (currentRefCount == 0) {
        // Already released.
        return false;
      }
    } while (!refCount.weakCompareAndSet(currentRefCount, currentRefCount + 1));
    return true;
  }

  @Override
  public void release() {
    int updated_count = refCount.decrementAndGet();
    // A negative result means release was called more times than retain plus the initial
    // reference.
    if (updated_count < 0) {
      throw new IllegalStateException("release() called on an object with refcount < 1");
    }
    if (updated_count == 0 && releaseCallback != null) {
      releaseCallback.run();
    }
  }

  @Override
  public void retain() {
    int updated_count = refCount.incrementAndGet();
    // A result below 2 means the count was zero or less before this call.
    if (updated_count < 2) {
      throw new IllegalStateException("retain() called on an object with refcount < 1");
    }
  }
}

/*
 * The first tryAcquire flips the flag atomically and returns true; every later call returns false,
 * and nothing resets it.
 */
package com.ralvifen.shell.core;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets exactly one caller through per instance, whichever thread asks first. */
public final class InitializationGate {
  private final AtomicBoolean acquired = new AtomicBoolean(false);

  public boolean tryAcquire() {
    return acquired.compareAndSet(false, true);
  }
}

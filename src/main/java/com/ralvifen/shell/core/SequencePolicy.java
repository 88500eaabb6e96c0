/*
 * Compares a pool's sequence with the stored floor: with floor 5, pool 5 may load but not replace
 * the stored one, 6 does both, and 4 does neither.
 */
package com.ralvifen.shell.core;

/** Pool sequence numbers never go back. */
public final class SequencePolicy {
  private SequencePolicy() {
  }

  /** The stored pool itself, at the floor, may be loaded again. */
  public static boolean canLoad(long sequence, long lastSequence) {
    return sequence >= lastSequence;
  }

  /** Only a strictly newer pool replaces the stored one. */
  public static boolean canPromote(long sequence, long lastSequence) {
    return sequence > lastSequence;
  }
}

/*
 * Holds a parsed pool's targets and origins as unmodifiable copies, together with its sequence and
 * expiry. isUsableAt joins the expiry check with SequencePolicy.canLoad, so a pool is used only
 * while it is unexpired and not older than the stored floor.
 */
package com.ralvifen.shell.core;

import java.util.List;

/** A verified pool: the targets to try in order and the origins their pages may navigate within. */
public final class PoolPayload {
  public final String keyId;
  public final long sequence;
  public final List<String> targets;
  public final List<String> allowedOrigins;
  private final long expires;

  PoolPayload(String keyId, long sequence, long expires, List<String> targets, List<String> allowedOrigins) {
    this.keyId = keyId;
    this.sequence = sequence;
    this.expires = expires;
    this.targets = List.copyOf(targets);
    this.allowedOrigins = List.copyOf(allowedOrigins);
  }

  /** Both in epoch seconds; the pool is dead from its expiry second on. */
  public boolean isStillValidAt(long nowSeconds) {
    // With expires 1000, second 999 is still valid and second 1000 is not.
    return nowSeconds < expires;
  }

  public boolean isUsableAt(long nowSeconds, long previousSequence) {
    return isStillValidAt(nowSeconds) && SequencePolicy.canLoad(sequence, previousSequence);
  }
}

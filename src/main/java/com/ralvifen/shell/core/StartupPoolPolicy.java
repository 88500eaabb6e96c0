/*
 * A fetched pool takes over if no pool is active, if the page has committed, or if the pending
 * remote pool is being waited for; otherwise it stays pending.
 */
package com.ralvifen.shell.core;

public final class StartupPoolPolicy {
  private StartupPoolPolicy() {
  }

  /**
   * A fetched pool replaces the active one at once unless a cached pool is still starting: then it
   * waits for the page to commit or for the cached pool's targets to run out.
   */
  public static boolean shouldActivateRemote(boolean hasActive, boolean committed, boolean waitingForPendingRemote) {
    return !hasActive || committed || waitingForPendingRemote;
  }
}

/*
 * Computes the root padding: combine takes the larger of the bar and cutout inset on each side,
 * then withImeBottom lifts only the bottom for the keyboard.
 */
package com.ralvifen.shell.core;

/** Padding that keeps content clear of system bars, display cutouts and the keyboard. */
public final class SafeInsetPolicy {
  private SafeInsetPolicy() {
  }

  /** Each side takes the larger of the system-bar and cutout inset, as {left, top, right, bottom}. */
  public static int[] combine(int left, int top, int right, int bottom,
      int cutoutLeft, int cutoutTop, int cutoutRight, int cutoutBottom) {
    // Bars {0,40,0,20} and cutout {30,10,0,0} give {30,40,0,20}; a 300 keyboard then makes it
    // {30,40,0,300}.
    return new int[] {
      Math.max(left, cutoutLeft), Math.max(top, cutoutTop),
      Math.max(right, cutoutRight), Math.max(bottom, cutoutBottom)
    };
  }

  /** A new array, so the caller's insets stay as they were; an open keyboard can only raise the bottom. */
  public static int[] withImeBottom(int[] safe, int imeBottom) {
    int[] result = safe.clone();
    result[3] = Math.max(result[3], imeBottom);
    return result;
  }
}

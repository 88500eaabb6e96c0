/*
 * Reads the leading decimal digits of a WebView version name as its major and compares them with
 * the minimum: "120.0.6099.230" gives 120 and passes, while "90.0.4430.91" gives 90 and fails.
 */
package com.ralvifen.shell.core;

public final class WebViewVersionPolicy {
  /** The oldest Chromium major version the shell runs on. */
  public static final int MINIMUM_CHROMIUM_MAJOR = 110;

  private WebViewVersionPolicy() {
  }

  /** The WebView's version name starts with its Chromium major, for example "120.0.6099.230". */
  public static boolean isSupported(String versionName) {
    if (versionName == null) {
      return false;
    }
    // A name that starts with a non-digit leaves end at 0 and is refused.
    int end = 0;
    while (end < versionName.length() && Character.isDigit(versionName.charAt(end))) {
      end++;
    }
    try {
      return end > 0 && Integer.parseInt(versionName.substring(0, end)) >= MINIMUM_CHROMIUM_MAJOR;
    } catch (NumberFormatException tooLong) {
      return false;
    }
  }
}

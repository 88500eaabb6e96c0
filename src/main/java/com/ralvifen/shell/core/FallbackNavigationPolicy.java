/*
 * Checks navigation in safety mode by port alone, after EndpointPolicy.httpsUri has refused
 * anything that is not https; a URL without an explicit port is always refused.
 */
package com.ralvifen.shell.core;

import java.net.URI;

public final class FallbackNavigationPolicy {
  private FallbackNavigationPolicy() {
  }

  /**
   * Safety mode has no pool origins, so an https URL is accepted by its explicit port: within
   * portStart..portEnd or one of extraRanges ("N" or "N-M", comma-separated, blank for none).
   */
  public static boolean isAllowed(String url, int portStart, int portEnd, String extraRanges) {
    URI uri = EndpointPolicy.httpsUri(url);
    if (uri == null || uri.getPort() == -1) {
      return false;
    }
    int port = uri.getPort();
    if (port >= portStart && port <= portEnd) {
      return true;
    }
    for (String range : extraRanges.split(",")) {
      String[] bounds = range.trim().split("-", 2);
      // A blank list splits to one empty entry and is skipped here, as is "-5", whose text before
      // the dash is empty. "2600-2700" admits 2650, while the reversed "2700-2600" admits nothing.
      if (bounds[0].isEmpty()) {
        continue;
      }
      try {
        int low = Integer.parseInt(bounds[0].trim());
        int high = bounds.length == 2 ? Integer.parseInt(bounds[1].trim()) : low;
        if (port >= low && port <= high) {
          return true;
        }
      } catch (NumberFormatException malformed) {
        // A malformed range allows nothing.
      }
    }
    return false;
  }
}

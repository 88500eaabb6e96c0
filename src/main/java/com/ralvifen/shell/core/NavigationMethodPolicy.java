/*
 * The comparison is exact and case-sensitive, so "get" or a null method is refused.
 */
package com.ralvifen.shell.core;

public final class NavigationMethodPolicy {
  private NavigationMethodPolicy() {
  }

  /** A page navigates only with GET (links) or POST (forms); anything else is refused. */
  public static boolean isAllowedMainFrameMethod(String method) {
    return "GET".equals(method) || "POST".equals(method);
  }
}

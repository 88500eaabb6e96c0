/*
 * Decides whether a top-level URL stays within a pool's allowed origins. httpsUri parses a URL and
 * refuses anything that is not plain https with a host. origin reduces an accepted URL to a
 * canonical scheme, host and port string, and isAllowedTopLevel compares that form for the URL and
 * for each allowed entry.
 */
package com.ralvifen.shell.core;

import java.net.URI;
import java.util.List;
import java.util.Locale;

public final class EndpointPolicy {
  private EndpointPolicy() {
  }

  /** True only when the URL's origin is one of the pool's origins, both taken the same way. */
  public static boolean isAllowedTopLevel(String url, List<String> allowedOrigins) {
    String origin = origin(url);
    if (origin == null) {
      return false;
    }
    // An allowed entry that is not https yields a null origin and so never matches; an empty list
    // allows nothing.
    for (String allowed : allowedOrigins) {
      if (origin.equals(origin(allowed))) {
        return true;
      }
    }
    return false;
  }

  /** "https://host[:port]" with the host in lower case and the default port 443 left out. */
  private static String origin(String url) {
    URI uri = httpsUri(url);
    if (uri == null) {
      return null;
    }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    return uri.getPort() == -1 || uri.getPort() == 443 ? "https://" + host : "https://" + host + ":" + uri.getPort();
  }

  /** The parsed URL when it is https with a host and no user info, else null. */
  static URI httpsUri(String url) {
    if (url == null) {
      return null;
    }
    try {
      URI uri = new URI(url);
      // User info could make "https://allowed.example@other.example/" read as the allowed host.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getHost() == null) {
        return null;
      }
      return uri;
    } catch (Exception malformed) {
      return null;
    }
  }
}

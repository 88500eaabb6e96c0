/*
 * Answers every service-worker fetch with an empty 403 built in the app, so no request from a
 * worker reaches the network.
 */
package com.ralvifen.shell;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/** Service workers may fetch nothing: every request gets an empty 403. */
final class DenyAllServiceWorkerClient extends ServiceWorkerClient {
  @Override
  public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
    // A new stream is built on each call, since each response body is read once.
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }
}

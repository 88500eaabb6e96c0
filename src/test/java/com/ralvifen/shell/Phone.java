/*
 * Helpers that drive MainActivity under Robolectric for the start and the tests. They set the
 * WebView package the system reports, then launch the activity. They pump the main looper while
 * background work posts to it, and find views by their position under the activity's content root.
 * They also play the renderer's page callbacks on the registered WebViewClient and build
 * WebResourceRequest objects to hand to that client.
 */
package com.ralvifen.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** The phone's part for the start and the tests: the installed WebView, the screen and the renderer. */
final class Phone {
  private Phone() {
  }

  /**
   * The package is set before setup(), which runs create, start, postCreate, resume and visible in
   * one call, so the version is already in place when the activity is first created.
   */
  static ActivityController<MainActivity> launch(String webViewVersion) {
    installWebView(webViewVersion);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static void installWebView(String versionName) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = versionName;
    // From here on the Robolectric shadow reports this PackageInfo as the current WebView package;
    // only the package name and version name are filled in.
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /** Runs the main looper until the condition holds, while the activity's executor works. */
  static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // The limit is twenty seconds in all. Each pass first runs every task already posted to the
    // main looper and then checks, so a condition set by such a task is seen on the same pass. The
    // 20 ms sleep gives worker threads time to post more.
    long deadline = System.currentTimeMillis() + 20000L;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting");
      }
      Thread.sleep(20);
    }
  }

  static ViewGroup root(MainActivity activity) {
    // The first child of android.R.id.content is the view the activity set as its content. The
    // helpers below assume that layout: the WebView at index 0 when there is one, and the status
    // TextView as the last child.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static TextView status(MainActivity activity) {
    ViewGroup root = root(activity);
    // The cast throws ClassCastException if the last child is not a TextView.
    return (TextView) root.getChildAt(root.getChildCount() - 1);
  }

  /** The WebView on screen, or null. */
  static WebView webView(MainActivity activity) {
    // This is null whenever index 0 holds anything other than a WebView, for example before one
    // has been added.
    return root(activity).getChildAt(0) instanceof WebView ? (WebView) root(activity).getChildAt(0) : null;
  }

  static String url(MainActivity activity) {
    WebView view = webView(activity);
    return view == null ? null : view.getUrl();
  }

  static WebViewClient client(WebView view) {
    // This is the client the app passed to setWebViewClient, read back from the shadow.
    return shadowOf(view).getWebViewClient();
  }

  /** Plays the renderer: the page at the WebView's URL starts and becomes visible. */
  static void show(WebView view) {
    // Both callbacks get the view's current URL, and the favicon is null. The idle afterwards runs
    // whatever the client posted to the main thread in response.
    client(view).onPageStarted(view, view.getUrl(), null);
    client(view).onPageCommitVisible(view, view.getUrl());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url, String method, boolean mainFrame, Map<String, String> headers) {
    // isRedirect and hasGesture always return false, and getRequestHeaders returns the caller's
    // map itself.
    return new WebResourceRequest() {
      @Override
      public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override
      public boolean isForMainFrame() {
        return mainFrame;
      }

      @Override
      public boolean isRedirect() {
        return false;
      }

      @Override
      public boolean hasGesture() {
        return false;
      }

      @Override
      public String getMethod() {
        return method;
      }

      @Override
      public Map<String, String> getRequestHeaders() {
        return headers;
      }
    };
  }

  static WebResourceRequest get(String url, boolean mainFrame) {
    // With Map.of() the request carries no headers, and that map cannot be modified.
    return request(url, "GET", mainFrame, Map.of());
  }
}

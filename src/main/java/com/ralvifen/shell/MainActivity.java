/*
 * Hosts one full-screen WebView that shows a site picked from a pool of target URLs and moves on
 * to the next target when a load fails or stalls. onCreate sets up WebView storage, service
 * workers and a status view, then runs start on a single background thread. start loads any cached
 * pool on the UI thread and fetches a remote pool, which activateRemoteIfAllowed then applies,
 * defers or drops. The background thread and the UI thread share the pool state through volatile
 * fields. loadGeneration is bumped on every load or teardown, so delayed timeouts and old
 * SiteClient callbacks can tell they are stale and do nothing.
 */
package com.ralvifen.shell;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvifen.shell.core.EndpointPolicy;
import com.ralvifen.shell.core.FallbackNavigationPolicy;
import com.ralvifen.shell.core.InitializationGate;
import com.ralvifen.shell.core.NavigationMethodPolicy;
import com.ralvifen.shell.core.SafeInsetPolicy;
import com.ralvifen.shell.core.StartupPoolPolicy;
import com.ralvifen.shell.core.WebViewVersionPolicy;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends Activity {
  // Keeps the page's "download app" banner (#loadClick) hidden, also when it is re-added or restyled later.
  private static final String HIDE_DOWNLOAD_APP_AD_JS = "(function(){" + "const h=function(){"
      + "const e=document.getElementById('loadClick');" + "if(!e)return;"
      + "for(const a of [['display','none'],['height','0px'],['min-height','0px'],['max-height','0px'],"
      + "['margin','0px'],['padding','0px'],['overflow','hidden']])"
      + "if(e.style.getPropertyValue(a[0])!==a[1]||e.style.getPropertyPriority(a[0])!=='important')"
      + "e.style.setProperty(a[0],a[1],'important');" + "};" + "h();" + "const arm=function(){"
      + "if(window.__galaxyShellHideDownloadAd||!document.documentElement)return;"
      + "window.__galaxyShellHideDownloadAd=true;"
      + "new MutationObserver(h).observe(document.documentElement,"
      + "{subtree:true,childList:true,attributes:true,attributeFilter:['style','class']});"
      + "};arm();" + "document.addEventListener('DOMContentLoaded',function(){h();arm();},{once:true});"
      + "})()";
  /**
   * Static, so an activity created again in the same process skips the suffix setup once
   * tryAcquire returns false.
   */
  private static final InitializationGate WEBVIEW_DIRECTORY_GATE = new InitializationGate();
  /**
   * A single thread runs start, refreshRemote and the cache refresh one after another, so a queued
   * periodic refresh waits behind a running start.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Read by background tasks and delayed callbacks, so that work finishing after onDestroy touches
   * no views.
   */
  private final AtomicBoolean destroyed = new AtomicBoolean(false);
  private FrameLayout root;
  private TextView status;
  private WebView webView;
  private PoolManager manager;
  /**
   * Written on the executor and read in shouldInterceptRequest, which WebView calls off the UI
   * thread.
   */
  private volatile StaticResourceCache staticCache;
  /**
   * active is read by periodicRefresh's executor task. pendingRemote is set on the executor and
   * compared on the UI thread.
   */
  private volatile PoolManager.Candidate active;
  private volatile PoolManager.Candidate pendingRemote;
  /**
   * Each load captures this value. For example, if target 2 fails and load 6 starts, the pending
   * tryNext(5) timeout sees 5 != 6 and returns.
   */
  private long loadGeneration;
  private int targetIndex;
  /**
   * Number of targets given up on since loadCandidate. It shares a budget with attemptDeadline,
   * and whichever runs out first ends the pool.
   */
  private int attempts;
  private long attemptDeadline;
  private volatile boolean committed;
  /**
   * True once the current pool has no usable target left (exhausted or safety page), which lets a
   * pending remote pool take over.
   */
  private boolean waitingForPendingRemote;
  /**
   * True while the active pool has no targets. It switches SiteClient.block from the origin list
   * to the port-range rule.
   */
  private boolean safetyFallback;
  /**
   * Kept across pools, so a new pool resumes at the index where the last one failed. For example,
   * nextStart 4 with 3 targets gives index 1.
   */
  private int nextStart;
  private boolean resumed;
  /**
   * Keeps periodic ticks from queueing a second refresh while one is still running.
   */
  private final AtomicBoolean refreshing = new AtomicBoolean(false);
  /**
   * Reposts itself every 60 s while resumed. A tick that finds a refresh in flight skips its own
   * fetch but still reschedules.
   */
  private final Runnable periodicRefresh = new Runnable() {
    @Override
    public void run() {
      if (!resumed || destroyed.get())
        return;
      if (manager != null && refreshing.compareAndSet(false, true)) {
        executor.execute(() -> {
          try {
            refreshRemote(active != null);
          } finally {
            refreshing.set(false);
          }
        });
      }
      root.postDelayed(this, 60000L);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before any other WebView use in the process, because the data directory suffix
    // cannot be set after WebView has been initialised.
    configureWebViewDataDirectory();
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    // Service workers get no file, content or network access, and their requests go to
    // DenyAllServiceWorkerClient.
    configureServiceWorkers();
    buildShell();
    executor.execute(this::start);
  }

  private void configureWebViewDataDirectory() {
    if (!WEBVIEW_DIRECTORY_GATE.tryAcquire())
      return;
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // The long version code in the suffix gives each app version its own WebView data directory,
      // so cookies and storage are not carried over between versions.
      WebView.setDataDirectorySuffix("site_shell_v" + info.getLongVersionCode());
    } catch (PackageManager.NameNotFoundException exception) {
      // A missing package entry for the app itself aborts onCreate.
      throw new IllegalStateException("package metadata unavailable", exception);
    }
  }

  private void configureServiceWorkers() {
    ServiceWorkerController controller = ServiceWorkerController.getInstance();
    ServiceWorkerWebSettings settings = controller.getServiceWorkerWebSettings();
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setBlockNetworkLoads(true);
    controller.setServiceWorkerClient(new DenyAllServiceWorkerClient());
  }

  private void buildShell() {
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.WHITE);
    status = new TextView(this);
    status.setText(R.string.loading);
    status.setTextColor(Color.rgb(55, 65, 81));
    status.setTextSize(15);
    status.setGravity(Gravity.CENTER);
    // The status text also acts as the retry button. showOutdatedWebView removes this listener and
    // showRetry sets it again.
    status.setOnClickListener(v -> retry());
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    root.addView(status, params);
    setContentView(root);
    configureSafeInsets();
  }

  private void configureSafeInsets() {
    // Pads root by the combined bar and cutout insets so the WebView and status stay clear of
    // them. On R and later the IME bottom is merged in too, and the insets are reported as
    // consumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int left;
      int top;
      int right;
      int bottom;
      int cutoutLeft;
      int cutoutTop;
      int cutoutRight;
      int cutoutBottom;
      int imeBottom;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        android.graphics.Insets system = insets.getInsets(WindowInsets.Type.systemBars());
        android.graphics.Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
        android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
        left = system.left;
        top = system.top;
        right = system.right;
        bottom = system.bottom;
        cutoutLeft = cutout.left;
        cutoutTop = cutout.top;
        cutoutRight = cutout.right;
        cutoutBottom = cutout.bottom;
        imeBottom = ime.bottom;
      } else {
        left = insets.getSystemWindowInsetLeft();
        top = insets.getSystemWindowInsetTop();
        right = insets.getSystemWindowInsetRight();
        bottom = insets.getSystemWindowInsetBottom();
        DisplayCutout cutout = insets.getDisplayCutout();
        cutoutLeft = 0;
        cutoutTop = 0;
        cutoutRight = 0;
        cutoutBottom = 0;
        imeBottom = 0;
        if (cutout != null) {
          cutoutLeft = cutout.getSafeInsetLeft();
          cutoutTop = cutout.getSafeInsetTop();
          cutoutRight = cutout.getSafeInsetRight();
          cutoutBottom = cutout.getSafeInsetBottom();
        }
      }
      int[] safe = SafeInsetPolicy.combine(left, top, right, bottom, cutoutLeft, cutoutTop, cutoutRight, cutoutBottom);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        safe = SafeInsetPolicy.withImeBottom(safe, imeBottom);
      view.setPadding(safe[0], safe[1], safe[2], safe[3]);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        return WindowInsets.CONSUMED;
      return insets.consumeSystemWindowInsets().consumeDisplayCutout();
    });
    // Asks for insets now, so the listener runs before the first layout.
    root.requestApplyInsets();
  }

  private void start() {
    try {
      PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
      // With no WebView provider or an unsupported version, startup stops at a message that has no
      // retry action.
      if (webViewPackage == null || !WebViewVersionPolicy.isSupported(webViewPackage.versionName)) {
        runOnUiThread(this::showOutdatedWebView);
        return;
      }
      // Every start, including each retry, builds a fresh PoolManager.
      manager = new PoolManager(this);
      // The cache is built once and kept across retries. If building it fails, staticCache stays
      // null and requests go to the network.
      if (staticCache == null) {
        try {
          staticCache = new StaticResourceCache(this);
        } catch (Exception ignored) {
        }
      }
      // A cached pool is shown right away while the remote fetch runs, and hasActive records
      // whether that happened.
      PoolManager.Candidate cached = manager.loadBaseOrNull();
      if (cached != null && !destroyed.get())
        runOnUiThread(() -> loadCandidate(cached));
      // Queued on the same single thread, so it runs only after this whole start task, remote
      // fetch included, has finished.
      executor.execute(() -> {
        StaticResourceCache cache = staticCache;
        if (cache != null && !destroyed.get())
          cache.refresh();
      });
      refreshRemote(cached != null);
    } catch (Exception exception) {
      if (!destroyed.get())
        runOnUiThread(this::showRetry);
    }
  }

  /**
   * Sets pendingRemote before posting, so a post made stale by a newer fetch fails the remote !=
   * pendingRemote check. When promote returns false, nothing changes on screen.
   */
  private void refreshRemote(boolean hasActive) {
    try {
      PoolManager.Candidate remote = manager.fetchRemote();
      if (destroyed.get())
        return;
      if (!manager.promote(remote) || destroyed.get())
        return;
      pendingRemote = remote;
      runOnUiThread(() -> activateRemoteIfAllowed(remote, hasActive));
    } catch (Exception exception) {
      // When a fetch fails while the active pool has expired at the current epoch second, the page
      // is torn down. Otherwise a retry is offered only if nothing was loaded.
      if (destroyed.get())
        return;
      runOnUiThread(() -> {
        if (active != null && !active.pool.isStillValidAt(System.currentTimeMillis() / 1000L)) {
          loadGeneration++;
          destroyCurrentWebView();
          active = null;
          safetyFallback = false;
          showRetry();
          return;
        }
        if (!hasActive)
          showRetry();
      });
    }
  }

  /**
   * Checks run in order. An empty remote pool switches to the safety page. Leaving safety mode or
   * an empty pool switches at once. A current target or URL the remote pool no longer allows
   * forces a reload. A committed page that is still valid is adopted without reloading. Any other
   * case is left to StartupPoolPolicy.
   */
  private void activateRemoteIfAllowed(PoolManager.Candidate remote, boolean hasActive) {
    if (destroyed.get() || remote != pendingRemote)
      return;
    if (remote.pool.targets.isEmpty()) {
      pendingRemote = null;
      waitingForPendingRemote = false;
      loadCandidate(remote);
      return;
    }
    if (safetyFallback || (active != null && active.pool.targets.isEmpty())) {
      pendingRemote = null;
      loadCandidate(remote);
      return;
    }
    if (active != null && webView != null && targetIndex < active.pool.targets.size()) {
      String currentTarget = active.pool.targets.get(targetIndex);
      String currentUrl = webView.getUrl();
      if (!remote.pool.targets.contains(currentTarget)
          || (currentUrl != null && !EndpointPolicy.isAllowedTopLevel(currentUrl, remote.pool.allowedOrigins))) {
        pendingRemote = null;
        loadCandidate(remote);
        return;
      }
      // The visible page is still valid under the new pool: adopt it without reloading.
      if (committed) {
        active = remote;
        // Cannot be -1, because the contains check above passed.
        targetIndex = active.pool.targets.indexOf(currentTarget);
        // The new client keeps the current loadGeneration, so the visible page stays current while
        // the new origins take effect.
        webView.setWebViewClient(new SiteClient(active.pool.allowedOrigins, loadGeneration));
        pendingRemote = null;
        return;
      }
    }
    // When this declines, pendingRemote is kept, and it is picked up later in onPageCommitVisible
    // or when loadCurrentTarget runs out of targets.
    if (!StartupPoolPolicy.shouldActivateRemote(hasActive, committed, waitingForPendingRemote))
      return;
    pendingRemote = null;
    waitingForPendingRemote = false;
    loadCandidate(remote);
  }

  /**
   * Does nothing if a view already exists. Every caller destroys the old view first, so each load
   * gets a new WebView.
   */
  private void createWebView(long generation) {
    if (webView != null)
      return;
    WebView candidate = new WebView(this);
    webView = candidate;
    WebSettings settings = candidate.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSaveFormData(false);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Only first-party cookies are kept. Third-party cookies are refused for this view.
    cookies.setAcceptThirdPartyCookies(candidate, false);
    candidate.setWebChromeClient(new DenyAllChromeClient());
    // Downloads are ignored.
    candidate.setDownloadListener((url, userAgent, disposition, mimeType, contentLength) -> {
    });
    // A Safe Browsing start-up failure shows retry only if this same view and generation are still
    // current.
    WebView.startSafeBrowsing(getApplicationContext(), success -> {
      if (!success && generation == loadGeneration && webView == candidate && !destroyed.get())
        showRetry();
    });
    // Index 0 puts the WebView beneath the status text, which stays on top until
    // onPageCommitVisible hides it.
    root.addView(candidate, 0,
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void destroyCurrentWebView() {
    WebView current = webView;
    if (current == null)
      return;
    // webView is cleared and the clients are detached before destroy, so late callbacks cannot
    // reach this view through the activity.
    webView = null;
    current.setWebChromeClient(null);
    current.setWebViewClient(null);
    current.stopLoading();
    root.removeView(current);
    current.destroy();
  }

  private void loadCandidate(PoolManager.Candidate candidate) {
    if (destroyed.get())
      return;
    destroyCurrentWebView();
    active = candidate;
    if (candidate == pendingRemote)
      pendingRemote = null;
    // Example: nextStart 5 with 3 targets starts at index 2.
    targetIndex = candidate.pool.targets.isEmpty() ? 0 : nextStart % candidate.pool.targets.size();
    attempts = 0;
    // One 60-second budget covers every target of this pool, not each one.
    attemptDeadline = SystemClock.elapsedRealtime() + 60000L;
    committed = false;
    waitingForPendingRemote = false;
    safetyFallback = candidate.pool.targets.isEmpty();
    Log.i("AppPoolState", "accepted sequence=" + candidate.pool.sequence + " targets=" + candidate.pool.targets.size()
        + " mode=" + (safetyFallback ? "safety" : "main"));
    if (candidate.pool.targets.isEmpty()) {
      // No targets: show the safety page and wait for a remote pool.
      waitingForPendingRemote = true;
      long generation = ++loadGeneration;
      status.setText(R.string.loading);
      status.setVisibility(View.VISIBLE);
      createWebView(generation);
      webView.setWebViewClient(new SiteClient(Collections.emptyList(), generation));
      webView.loadUrl(BuildConfig.SAFETY_PAGE_URL);
      // The safety page has 15 s to become visible before retry is offered.
      root.postDelayed(() -> {
        if (generation == loadGeneration && !committed && !destroyed.get())
          showRetry();
      }, 15000L);
      return;
    }
    status.setText(R.string.loading);
    status.setVisibility(View.VISIBLE);
    loadCurrentTarget();
  }

  private void loadCurrentTarget() {
    // The pool is exhausted once every target has been tried (attempts 3 of 3) or the 60 s budget
    // is spent.
    if (active == null || attempts >= active.pool.targets.size()
        || SystemClock.elapsedRealtime() >= attemptDeadline) {
      // Bumping the generation makes pending timeouts and the old client's callbacks stale before
      // the view is removed.
      loadGeneration++;
      destroyCurrentWebView();
      committed = false;
      waitingForPendingRemote = true;
      PoolManager.Candidate remote = pendingRemote;
      // A remote pool that arrived during the attempts gets one chance before retry is offered.
      if (remote != null && remote != active && StartupPoolPolicy.shouldActivateRemote(true, false, true)) {
        pendingRemote = null;
        waitingForPendingRemote = false;
        loadCandidate(remote);
        return;
      }
      showRetry();
      return;
    }
    destroyCurrentWebView();
    committed = false;
    long generation = ++loadGeneration;
    createWebView(generation);
    webView.setWebViewClient(new SiteClient(active.pool.allowedOrigins, generation));
    webView.loadUrl(active.pool.targets.get(targetIndex));
    long remaining = attemptDeadline - SystemClock.elapsedRealtime();
    // The timeout is whichever is smaller, 15 s or the remaining budget, but at least 1 ms. With 8
    // s left it fires after 8000 ms, and with the deadline passed after 1 ms.
    root.postDelayed(() -> tryNext(generation), Math.max(1L, Math.min(15000L, remaining)));
  }

  /**
   * Does nothing if the load it timed out has been replaced or has already become visible.
   */
  private void tryNext(long generation) {
    if (generation != loadGeneration || committed || destroyed.get())
      return;
    attempts++;
    if (active != null && !active.pool.targets.isEmpty()) {
      // Moves around the targets in a circle, for example from index 3 of 4 to 0, and records the
      // new index for the next pool.
      targetIndex = (targetIndex + 1) % active.pool.targets.size();
      nextStart = targetIndex;
    }
    loadCurrentTarget();
  }

  private void retry() {
    if (destroyed.get())
      return;
    status.setText(R.string.loading);
    status.setVisibility(View.VISIBLE);
    // Runs the full start sequence again: version check, new PoolManager, cached pool and remote
    // fetch.
    executor.execute(this::start);
  }

  private void showRetry() {
    if (destroyed.get())
      return;
    status.setText(R.string.retry);
    status.setOnClickListener(v -> retry());
    status.setVisibility(View.VISIBLE);
  }

  private void showOutdatedWebView() {
    if (destroyed.get())
      return;
    status.setText(R.string.webview_old);
    status.setOnClickListener(null);
    status.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed() {
    // Back goes through the page history before leaving the activity.
    if (webView != null && webView.canGoBack())
      webView.goBack();
    else
      super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // Removing the callback first stops a second 60 s loop from starting when resume happens more
    // than once.
    root.removeCallbacks(periodicRefresh);
    root.postDelayed(periodicRefresh, 60000L);
  }

  @Override
  protected void onPause() {
    resumed = false;
    root.removeCallbacks(periodicRefresh);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The flag is set first, so queued tasks and delayed callbacks bail out before the views are
    // torn down.
    destroyed.set(true);
    root.removeCallbacks(periodicRefresh);
    // Queued executor tasks are dropped and the running one is interrupted.
    executor.shutdownNow();
    if (webView != null) {
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
    }
    super.onDestroy();
  }

  /**
   * Tied to one generation and one origin list. Once loadGeneration moves on, current() is false
   * and its callbacks do nothing.
   */
  private final class SiteClient extends WebViewClient {
    private final List<String> origins;
    private final long generation;

    SiteClient(List<String> origins, long generation) {
      this.origins = origins;
      this.generation = generation;
    }

    private boolean current() {
      return generation == loadGeneration && !destroyed.get();
    }

    private boolean block(String url) {
      // safetyFallback is read from the activity at call time and is not captured when the client
      // is built.
      return safetyFallback ? !FallbackNavigationPolicy.isAllowed(url, BuildConfig.SITE_PORT_START,
          BuildConfig.SITE_PORT_END, BuildConfig.SAFETY_EXTRA_RANGES)
          : !EndpointPolicy.isAllowedTopLevel(url, origins);
    }

    /**
     * In safety mode there is no other target to move to, so failure goes straight to retry.
     */
    private void failed() {
      if (!current())
        return;
      if (safetyFallback)
        showRetry();
      else
        tryNext(generation);
    }

    private void hideDownloadAppAd(WebView view) {
      if (current()) {
        view.evaluateJavascript(HIDE_DOWNLOAD_APP_AD_JS, null);
      }
    }

    /**
     * Blocked requests get an empty 403 body instead of a network fetch.
     */
    private WebResourceResponse blockedResponse() {
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
          new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Bumps the generation, destroys the view that fired the callback (which may no longer be
     * webView) and shows retry. The next target is not tried.
     */
    private void rejectNavigation(WebView callbackView) {
      if (!current())
        return;
      Log.i("AppPoolState", "failed reason=navigation-blocked mode=" + (safetyFallback ? "safety" : "main"));
      loadGeneration++;
      callbackView.stopLoading();
      root.removeView(callbackView);
      callbackView.setWebChromeClient(null);
      callbackView.setWebViewClient(null);
      callbackView.destroy();
      if (webView == callbackView)
        webView = null;
      showRetry();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations are not checked here. The scheme check in shouldInterceptRequest
      // still applies to them.
      if (!request.isForMainFrame())
        return false;
      if (!block(request.getUrl().toString()))
        return false;
      rejectNavigation(view);
      return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (!block(url))
        return false;
      rejectNavigation(view);
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // This runs off the UI thread, so a main-frame rejection is posted to the view while the 403
      // response is returned at once.
      String scheme = request.getUrl().getScheme();
      if (request.isForMainFrame() && (!NavigationMethodPolicy.isAllowedMainFrameMethod(request.getMethod())
          || block(request.getUrl().toString()))) {
        view.post(() -> rejectNavigation(view));
        return blockedResponse();
      }
      // Any non-https request is refused. A URL with no scheme passes on to the cache lookup.
      if (scheme != null && !"https".equalsIgnoreCase(scheme))
        return blockedResponse();
      StaticResourceCache cache = staticCache;
      if (cache != null) {
        WebResourceResponse response = cache.intercept(request.getUrl().toString(), request.getMethod(),
            request.isForMainFrame(), request.getRequestHeaders());
        if (response != null)
          return response;
      }
      // A null return lets WebView load the resource from the network itself.
      return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // The URL that actually started loading is checked again here, in addition to
      // shouldOverrideUrlLoading.
      if (!current())
        return;
      hideDownloadAppAd(view);
      if (block(url))
        rejectNavigation(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // No current() check is needed here, because hideDownloadAppAd performs it.
      hideDownloadAppAd(view);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Certificate errors are never bypassed. Only one for the page itself counts as a failed
      // attempt and moves on to the next target; a subresource's is refused alone.
      boolean mainFrame = error.getUrl().equals(view.getUrl());
      if (mainFrame && current())
        Log.i("AppPoolState", "failed reason=ssl code=" + error.getPrimaryError());
      handler.cancel();
      if (mainFrame)
        failed();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Only main-frame errors count as a failed attempt. Subresource errors are ignored.
      if (request.isForMainFrame()) {
        if (current())
          Log.i("AppPoolState", "failed reason=web code=" + error.getErrorCode());
        failed();
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
      // Only main-frame statuses of 400 and above fail the attempt. Redirects and 2xx pass.
      if (request.isForMainFrame() && response.getStatusCode() >= 400) {
        if (current())
          Log.i("AppPoolState", "failed reason=http code=" + response.getStatusCode());
        failed();
      }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      if (!current())
        return;
      hideDownloadAppAd(view);
      // A last URL check runs before the page counts as committed. Committing stops the pending
      // tryNext timeout and hides the status text.
      if (block(url)) {
        rejectNavigation(view);
        return;
      }
      committed = true;
      if (active != null)
        Log.i("AppPoolState", "visible sequence=" + active.pool.sequence + " targets=" + active.pool.targets.size()
            + " mode=" + (safetyFallback ? "safety" : "main"));
      status.setVisibility(View.GONE);
      PoolManager.Candidate remote = pendingRemote;
      // A remote pool that was held back during loading is applied now that a page is visible.
      if (remote != null)
        activateRemoteIfAllowed(remote, true);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
      // Leaves the flagged page and reports the hit, then the navigation is rejected like any
      // blocked URL.
      response.backToSafety(true);
      if (current())
        rejectNavigation(view);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (current()) {
        loadGeneration++;
        root.removeView(view);
        webView = null;
        showRetry();
      }
      view.destroy();
      return true;
    }
  }
}

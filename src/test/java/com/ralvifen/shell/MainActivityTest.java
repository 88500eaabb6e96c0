/*
 * Drives MainActivity under Robolectric against a local PoolPublisher, covering the WebView
 * version check, the choice among bundled, stored and fetched pools, target failover and retry,
 * navigation and request filtering, cached static objects, the periodic refresh and back handling.
 * Each test gets a fresh publisher, builds payloads with payload and pool, launches through Phone,
 * and waits on the WebView's URL or the status text. idleFor advances the main looper clock to
 * fire the 15 s target timeout and the 60 s refresh.
 */
package com.ralvifen.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvifen.shell.stubs.PoolPublisher;
import com.ralvifen.shell.stubs.ShadowServiceWorkerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;

/** The shell through MainActivity as the app runs it, with the stub publisher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // SITE_A and SITE_B are the bundled pool's targets.
  private static final String SITE_A = "https://site-a.example:2501";
  private static final String SITE_B = "https://site-b.example:2502";
  /**
   * SITE_C appears only in pools that a test publishes or stores, so reaching it proves that a
   * non-bundled pool was used.
   */
  private static final String SITE_C = "https://site-c.example:2503";
  /**
   * The trailing slash is removed once, so page(SAFETY_SITE) can append it again just as it does
   * for a target.
   */
  private static final String SAFETY_SITE = BuildConfig.SAFETY_PAGE_URL.replaceAll("/$", "");
  /**
   * Passed as expires for pools that the tests expect to remain valid.
   */
  private static final long YEARS_AHEAD = 1924992000L;

  private PoolPublisher publisher;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void startPublisher() throws Exception {
    publisher = new PoolPublisher();
  }

  /**
   * Destroys the activity only when a test launched one, then closes the publisher.
   */
  @After
  public void stop() {
    if (controller != null) {
      controller.destroy();
    }
    publisher.close();
  }

  /**
   * Builds the fixed head that PoolPayloadParser and StaticManifest demand, followed by the
   * caller's lines unchanged.
   */
  private static String payload(long sequence, long expires, String lines) {
    return "site=xx588\nkey-id=" + PoolPublisher.KEY_ID + "\nsequence=" + sequence + "\nexpires=" + expires + "\n" + lines;
  }

  private static String pool(long sequence, long expires, String... sites) {
    StringBuilder lines = new StringBuilder();
    for (String site : sites) {
      // Each site becomes a target with a trailing slash and a matching origin without one; with
      // no sites the pool is empty.
      lines.append("target=").append(site).append("/\norigin=").append(site).append('\n');
    }
    return payload(sequence, expires, lines.toString());
  }

  private void launch() {
    // A Chromium 120 version name is above the 110 minimum, so the shell goes ahead.
    controller = Phone.launch("120.0.6099.230");
    activity = controller.get();
  }

  private static SharedPreferences pools() {
    // The stored pool lives here: tests read its "sequence" floor and plant an "envelope_b64"
    // entry.
    return RuntimeEnvironment.getApplication().getSharedPreferences("verified_pool_lkg", Context.MODE_PRIVATE);
  }

  private WebView page(String site) throws Exception {
    // Targets carry a trailing slash, so a page counts as open once the WebView reports site +
    // "/".
    Phone.waitUntil(() -> (site + "/").equals(Phone.url(activity)));
    return Phone.webView(activity);
  }

  /** The start's fetch is over once the static refresh queued behind it asks for the manifest. */
  private void waitForStart() throws Exception {
    Phone.waitUntil(() -> publisher.requests(PoolPublisher.MANIFEST_PATH) > 0);
    // Runs whatever the start has queued on the main thread before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String status() {
    return Phone.status(activity).getText().toString();
  }

  private void assertRetryShown() throws Exception {
    Phone.waitUntil(() -> activity.getString(R.string.retry).equals(status()));
    assertEquals(View.VISIBLE, Phone.status(activity).getVisibility());
  }

  private static void idleFor(long seconds) {
    // Moves only the main looper's clock, not System.currentTimeMillis.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void launchShowsLoadingLocksServiceWorkersAndPadsForInsets() throws Exception {
    launch();
    assertEquals(activity.getString(R.string.loading), status());
    assertEquals("site_shell_v14",
        ReflectionHelpers.callStaticMethod(Class.forName("android.webkit.WebViewFactory"), "getDataDirectorySuffix"));
    ShadowServiceWorkerController.Controller workers =
        (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
    // Service workers get no network, file or content access and no cache, and any request they
    // make is answered 403 by the client.
    assertTrue(workers.settings.getBlockNetworkLoads());
    assertFalse(workers.settings.getAllowFileAccess());
    assertFalse(workers.settings.getAllowContentAccess());
    assertEquals(WebSettings.LOAD_NO_CACHE, workers.settings.getCacheMode());
    assertEquals(403, workers.client.shouldInterceptRequest(Phone.get(SITE_A + "/sw.js", false)).getStatusCode());

    View root = Phone.root(activity);
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
        .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 10, 0, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    // Each side takes the larger of the bar and cutout insets, then the keyboard's 300 lifts the
    // bottom from 20, as in SafeInsetPolicy.
    assertArrayEquals(new int[] {30, 40, 0, 300},
        new int[] {root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
  }

  @Test
  public void outdatedWebViewShowsNoticeAndIgnoresTaps() throws Exception {
    // Major 90 is below the minimum, so no WebView is made and a tap on the notice does nothing.
    controller = Phone.launch("90.0.4430.91");
    activity = controller.get();
    Phone.waitUntil(() -> activity.getString(R.string.webview_old).equals(status()));
    Phone.status(activity).performClick();
    assertEquals(activity.getString(R.string.webview_old), status());
    assertNull(Phone.webView(activity));
  }

  @Test
  public void bundledPoolOpensItsFirstTargetAndSetsTheFloor() throws Exception {
    launch();
    page(SITE_A);
    // With nothing published, the bundled pool opens and its sequence 1 becomes the stored floor.
    assertEquals(1L, pools().getLong("sequence", 0L));
  }

  @Test
  public void storedPoolIsVerifiedAgainAndDroppedWhenTampered() throws Exception {
    String signed = new String(PoolPublisher.envelope(pool(5, YEARS_AHEAD, SITE_C)), StandardCharsets.UTF_8);
    // Swaps in a different payload but keeps the signature. NO_WRAP keeps the base64 on one line,
    // since ArmoredEnvelope.parse needs exactly five lines.
    String tampered = signed.replaceFirst("payload: \\S+", "payload: " + Base64.encodeToString(
        pool(5, YEARS_AHEAD, "https://evil.example:2666").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    pools().edit().putString("envelope_b64", Base64.encodeToString(signed.getBytes(StandardCharsets.UTF_8), 0)).commit();
    launch();
    // The intact stored envelope verifies, and its pool opens SITE_C.
    page(SITE_C);
    controller.destroy();
    pools().edit().putString("envelope_b64", Base64.encodeToString(tampered.getBytes(StandardCharsets.UTF_8), 0)).commit();
    launch();
    // The tampered copy fails verification, so the shell falls back to the bundled pool.
    page(SITE_A);
  }

  @Test
  public void newerRemotePoolIsStoredAndLoaded() throws Exception {
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_C));
    launch();
    page(SITE_C);
    // Sequence 2 is above the floor of 1, so the fetched pool is promoted and stored.
    assertEquals(2L, pools().getLong("sequence", 0L));
  }

  @Test
  public void remotePoolThatFitsTheVisiblePageIsAdoptedWithoutReload() throws Exception {
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_A, SITE_C));
    launch();
    WebView view = page(SITE_A);
    Phone.show(view);
    waitForStart();
    assertSame(view, Phone.webView(activity));
    // The last loaded URL is still the first one, so the page was not reloaded.
    assertEquals(SITE_A + "/", shadowOf(view).getLastLoadedUrl());
    // The new pool's origins apply to the page that stayed.
    assertFalse(Phone.client(view).shouldOverrideUrlLoading(view, Phone.get(SITE_C + "/next", true)));
  }

  @Test
  public void secondEndpointServesWhenTheFirstFails() throws Exception {
    // With the first pool host failing, the pool must come from the second endpoint.
    publisher.failHost("pool-one.example");
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_C));
    launch();
    page(SITE_C);
  }

  @Test
  public void poolWithTheWrongContentTypeIsRefused() throws Exception {
    // A pool served with the wrong content type is refused, so the bundled page and the floor of 1
    // stay.
    publisher.setPoolContentType("text/plain");
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_C));
    launch();
    waitForStart();
    assertEquals(SITE_A + "/", Phone.url(activity));
    assertEquals(1L, pools().getLong("sequence", 0L));
  }

  @Test
  public void failedTargetsMoveOnThenRetryShows() throws Exception {
    launch();
    WebView first = page(SITE_A);
    waitForStart();
    // A host-lookup error on the main document moves on to the next bundled target.
    Phone.client(first).onReceivedError(first, Phone.get(SITE_A + "/", true), new WebResourceError() {
      @Override
      public int getErrorCode() {
        return WebViewClient.ERROR_HOST_LOOKUP;
      }

      @Override
      public CharSequence getDescription() {
        return "host lookup";
      }
    });
    WebView second = page(SITE_B);
    // An HTTP 502 on the last target leaves no targets, so the retry notice replaces the WebView.
    Phone.client(second).onReceivedHttpError(second, Phone.get(SITE_B + "/", true),
        new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Collections.emptyMap(), null));
    assertRetryShown();
    assertNull(Phone.webView(activity));
  }

  @Test
  public void sslErrorAndTimeoutMoveOnAndAPendingRemotePoolIsTriedLast() throws Exception {
    // The remote pool holds the target still starting, so it waits as pending.
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_A, SITE_C));
    launch();
    WebView first = page(SITE_A);
    waitForStart();
    // Counts cancel() calls; both certificate errors below must be cancelled.
    int[] cancelled = new int[1];
    SslErrorHandler handler = new SslErrorHandler() {
      @Override
      public void cancel() {
        cancelled[0]++;
      }
    };
    // A subresource's bad certificate is refused, but the page itself stays.
    Phone.client(first).onReceivedSslError(first, handler,
        new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE_A + "/app.js"));
    assertSame(first, Phone.webView(activity));
    // The same error on the document itself moves on to SITE_B.
    Phone.client(first).onReceivedSslError(first, handler,
        new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, SITE_A + "/"));
    assertEquals(2, cancelled[0]);
    page(SITE_B);
    // SITE_B times out after 15 s; with the bundled targets used up, the pending remote pool
    // starts at its first target.
    idleFor(15);
    WebView remote = page(SITE_A);
    // The remote pool's origins now govern navigation, so SITE_C is allowed.
    assertFalse(Phone.client(remote).shouldOverrideUrlLoading(remote, Phone.get(SITE_C + "/", true)));
  }

  @Test
  public void tappingRetryStartsAgain() throws Exception {
    launch();
    page(SITE_A);
    waitForStart();
    // Each target times out after 15 s.
    idleFor(15);
    idleFor(15);
    assertRetryShown();
    // The tap starts a fresh fetch, which now finds pool 2.
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_C));
    Phone.status(activity).performClick();
    assertEquals(activity.getString(R.string.loading), status());
    page(SITE_C);
  }

  @Test
  public void emptyPoolLoadsTheSafetyPageLimitedToSitePorts() throws Exception {
    // A signed pool with no targets sends the shell to the safety page.
    publisher.publishPool(pool(2, YEARS_AHEAD));
    launch();
    WebView view = page(SAFETY_SITE);
    // On the safety page, false means port 2699 passes FallbackNavigationPolicy, while 8080 is
    // refused with true.
    assertFalse(Phone.client(view).shouldOverrideUrlLoading(view, Phone.get("https://203.0.113.10:2699/next", true)));
    assertTrue(Phone.client(view).shouldOverrideUrlLoading(view, Phone.get("https://203.0.113.10:8080/", true)));
    // The refused navigation ends with the retry notice.
    assertRetryShown();
  }

  @Test
  public void navigationOffThePoolOriginsTearsTheWebViewDown() throws Exception {
    launch();
    WebView view = page(SITE_A);
    // true refuses the navigation, and leaving the pool origins also destroys and drops the
    // WebView.
    assertTrue(Phone.client(view).shouldOverrideUrlLoading(view, Phone.get("https://evil.example/", true)));
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertNull(Phone.webView(activity));
    assertRetryShown();
  }

  @Test
  public void insecureSubresourcesAndRefusedMethodsGet403() throws Exception {
    launch();
    WebView view = page(SITE_A);
    // Plain http is answered 403, while the https subresource gets null and loads normally.
    assertEquals(403, Phone.client(view).shouldInterceptRequest(view, Phone.get("http://site-a.example:2501/a.js", false))
        .getStatusCode());
    assertNull(Phone.client(view).shouldInterceptRequest(view, Phone.get(SITE_A + "/a.js", false)));
    // A PUT to the page URL is answered 403, and the shell then shows retry.
    assertEquals(403, Phone.client(view).shouldInterceptRequest(view,
        Phone.request(SITE_A + "/", "PUT", true, Map.of())).getStatusCode());
    assertRetryShown();
  }

  @Test
  public void deadRendererShowsRetry() throws Exception {
    launch();
    WebView view = page(SITE_A);
    // true reports the dead renderer as handled, and the shell replaces the page with the retry
    // notice.
    assertTrue(Phone.client(view).onRenderProcessGone(view, new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return true;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    }));
    assertRetryShown();
  }

  @Test
  public void chromeClientRefusesPermissionsLocationFilesAndWindows() throws Exception {
    launch();
    WebView view = page(SITE_A);
    WebChromeClient chrome = shadowOf(view).getWebChromeClient();
    // One flag per refusal: permission denied, geolocation neither allowed nor retained, and the
    // file chooser answered with null.
    boolean[] refused = new boolean[3];
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override
      public Uri getOrigin() {
        return Uri.parse(SITE_A);
      }

      @Override
      public String[] getResources() {
        return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
      }

      @Override
      public void grant(String[] resources) {
      }

      @Override
      public void deny() {
        refused[0] = true;
      }
    });
    chrome.onGeolocationPermissionsShowPrompt(SITE_A, (origin, allow, retain) -> refused[1] = !allow && !retain);
    assertTrue(chrome.onShowFileChooser(view, files -> refused[2] = files == null, null));
    assertArrayEquals(new boolean[] {true, true, true}, refused);
    // false means no popup window is created.
    assertFalse(chrome.onCreateWindow(view, false, true, null));
  }

  @Test
  public void bannerScriptRunsOnPageStart() throws Exception {
    launch();
    WebView view = page(SITE_A);
    Phone.client(view).onPageStarted(view, SITE_A + "/", null);
    // The page-start script looks up the element with id loadClick.
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("getElementById('loadClick')"));
  }

  @Test
  public void listedSubresourceIsServedOnlyAfterItsDigestMatches() throws Exception {
    byte[] body = "console.log('ok');".getBytes(StandardCharsets.UTF_8);
    String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
    // This is the digest of the same number of zero bytes, so the body served under it cannot
    // match.
    String bad = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(new byte[body.length]));
    publisher.publishObject("/objects/" + sha, body);
    // Served under the digest of other bytes, so it must not pass.
    publisher.publishObject("/objects/" + bad, body);
    publisher.publishManifest(payload(3, YEARS_AHEAD,
        "resource=" + SITE_A + "/app.js " + sha + " " + body.length + " text/javascript https://pool-two.example/objects/" + sha
        + "\nresource=" + SITE_A + "/bad.js " + bad + " " + body.length + " text/javascript https://pool-two.example/objects/" + bad
        + "\n"));
    launch();
    WebView view = page(SITE_A);
    WebResourceResponse[] served = new WebResourceResponse[1];
    // The object downloads in the background, so the request is polled until it is served from the
    // cache.
    Phone.waitUntil(() -> (served[0] = Phone.client(view).shouldInterceptRequest(view, Phone.get(SITE_A + "/app.js", false)))
        != null);
    assertEquals(200, served[0].getStatusCode());
    assertArrayEquals(body, served[0].getData().readAllBytes());
    File objects = new File(activity.getFilesDir(), "static-v1");
    // The verified body is kept under its digest in static-v1.
    assertTrue(new File(objects, sha).isFile());
    // A Range request is not served from the cache and is left to the network.
    assertNull(Phone.client(view).shouldInterceptRequest(view,
        Phone.request(SITE_A + "/app.js", "GET", false, Map.of("Range", "bytes=0-3"))));
    // The mismatched object is neither served nor written to the cache.
    assertNull(Phone.client(view).shouldInterceptRequest(view, Phone.get(SITE_A + "/bad.js", false)));
    assertFalse(new File(objects, bad).exists());
  }

  @Test
  public void poolIsFetchedAgainEveryMinuteWhileResumed() throws Exception {
    launch();
    Phone.show(page(SITE_A));
    waitForStart();
    publisher.publishPool(pool(2, YEARS_AHEAD, SITE_C));
    // A minute of looper time fires the periodic refresh, which loads the newer pool.
    idleFor(60);
    page(SITE_C);
  }

  @Test
  public void expiredActivePoolWithAFailingFetchShowsRetry() throws Exception {
    long expires = System.currentTimeMillis() / 1000L + 4L;
    publisher.publishPool(pool(2, expires, SITE_C));
    launch();
    Phone.show(page(SITE_C));
    // Expiry follows the wall clock, so the test waits in real time; idleFor would not move it.
    while (System.currentTimeMillis() / 1000L < expires) {
      Thread.sleep(100);
    }
    // The publisher still serves the same pool, now expired, so the refresh fails.
    idleFor(60);
    assertRetryShown();
    assertNull(Phone.webView(activity));
  }

  @Test
  public void backGoesBackInTheWebViewThenCloses() throws Exception {
    launch();
    WebView view = page(SITE_A);
    // With two history entries, the first back stays in the WebView, and the second has nothing
    // left and finishes the activity.
    shadowOf(view).pushEntryToHistory(SITE_A + "/");
    shadowOf(view).pushEntryToHistory(SITE_A + "/next");
    activity.onBackPressed();
    assertEquals(SITE_A + "/", view.getUrl());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}

/*
 * Creates MainActivity against a stub publisher and steps the main looper task by task until the
 * WebView has a URL. It then completes the lifecycle and, for five seconds, prints each URL change
 * and plays each new URL as visible. try-with-resources stops the publisher at the end.
 */
package com.ralvifen.shell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ralvifen.shell.stubs.PoolPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (not one of the tests): the stub publisher serves a pool newer than the bundled one,
 * MainActivity launches on a supported WebView, and each page it loads is played as started and
 * visible while the screen is printed. Run it with: mvn -q test -Dtest=ShellStart
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStart {
  @Test
  public void start() throws Exception {
    try (PoolPublisher publisher = new PoolPublisher()) {
      // This pool has one target and one origin, both on port 2503.
      publisher.publishPool("site=xx588\nkey-id=pool-xx588-2026-10\nsequence=2\nexpires=1924992000\n"
          + "target=https://site-c.example:2503/\norigin=https://site-c.example:2503\n");
      Phone.installWebView("120.0.6099.230");
      // Only create() runs here, unlike Phone.launch, so start and resume come after the first
      // load has been seen.
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
      MainActivity activity = controller.get();
      print(activity, "created");
      // The app's background start posts to the main thread; run those posts one at a time until
      // the first page loads, so that a newer pool arriving right after it is seen as a step of its own.
      long end = System.currentTimeMillis() + 10000L;
      while (Phone.url(activity) == null && System.currentTimeMillis() < end) {
        // When no task is queued, the thread sleeps briefly so that background threads can post.
        if (shadowOf(Looper.getMainLooper()).isIdle()) {
          Thread.sleep(20);
        } else {
          shadowOf(Looper.getMainLooper()).runOneTask();
        }
      }
      String loading = Phone.url(activity);
      print(activity, "loading");
      // These are the remaining steps that setup() would have run after create.
      controller.start().postCreate(null).resume().visible();
      String shown = null;
      end = System.currentTimeMillis() + 5000L;
      while (System.currentTimeMillis() < end) {
        String url = Phone.url(activity);
        // Two trackers are needed because a new URL is first reported as loading and then played
        // once. On the first pass the URL still equals loading, so only "visible" prints.
        if (url != null && !url.equals(loading)) {
          loading = url;
          print(activity, "loading");
        }
        if (url != null && !url.equals(shown)) {
          // The shown variable makes sure each distinct URL goes through onPageStarted and
          // onPageCommitVisible only once.
          Phone.show(Phone.webView(activity));
          shown = url;
          print(activity, "visible");
        }
        Thread.sleep(100);
        // This runs what show and the worker threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  private static void print(MainActivity activity, String step) {
    TextView status = Phone.status(activity);
    System.out.println(step + ": status \"" + status.getText() + "\" "
        + (status.getVisibility() == android.view.View.VISIBLE ? "shown" : "hidden") + ", WebView at " + Phone.url(activity));
  }
}

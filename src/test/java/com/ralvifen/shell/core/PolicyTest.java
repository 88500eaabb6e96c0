/*
 * Unit checks on the static policy classes: top-level origin matching, the port rules for safety
 * mode, allowed main-frame methods, the WebView version floor, when a remote pool may activate,
 * and the sequence floor. Each test gives inputs on both sides of a boundary.
 */
package com.ralvifen.shell.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class PolicyTest {
  /**
   * The origins use mixed case and spell out the default port 443, so the cases below test
   * case-insensitive hosts and an implicit port 443.
   */
  private static final List<String> ORIGINS = List.of("https://Site-A.example:443", "https://site-b.example:2502");

  @Test
  public void topLevelUrlMustHaveOneOfThePoolOrigins() {
    assertTrue(EndpointPolicy.isAllowedTopLevel("https://SITE-A.example/path?q=1", ORIGINS));
    assertTrue(EndpointPolicy.isAllowedTopLevel("https://site-b.example:2502/x", ORIGINS));
    assertFalse(EndpointPolicy.isAllowedTopLevel("https://site-b.example:2503/x", ORIGINS));
    // Without a port this URL means 443, not the pool's 2502.
    assertFalse(EndpointPolicy.isAllowedTopLevel("https://site-b.example/", ORIGINS));
    assertFalse(EndpointPolicy.isAllowedTopLevel("http://site-b.example:2502/", ORIGINS));
    // Everything before '@' is userinfo, so the real host here is evil.example.
    assertFalse(EndpointPolicy.isAllowedTopLevel("https://site-a.example@evil.example/", ORIGINS));
    // Userinfo is refused even when the host itself is in the pool.
    assertFalse(EndpointPolicy.isAllowedTopLevel("https://user@site-a.example/", ORIGINS));
    // The space makes the URL unparseable, and that is refused.
    assertFalse(EndpointPolicy.isAllowedTopLevel("https://site a.example/", ORIGINS));
    assertFalse(EndpointPolicy.isAllowedTopLevel(null, ORIGINS));
  }

  @Test
  public void safetyModeAllowsHttpsOnSitePortsAndExtraRangesOnly() {
    // The site range is inclusive: 2699 passes and 2700 fails. A URL without a port (443) is
    // outside it, and an empty extra string adds no ports.
    assertTrue(FallbackNavigationPolicy.isAllowed("https://203.0.113.10:2699/", 2500, 2699, ""));
    assertFalse(FallbackNavigationPolicy.isAllowed("https://203.0.113.10:2700/", 2500, 2699, ""));
    assertFalse(FallbackNavigationPolicy.isAllowed("https://203.0.113.10/", 2500, 2699, ""));
    // The extra string takes comma-separated entries with spaces, each an inclusive range or a
    // single port. Here 8050 falls in 8000-8100, 8443 is listed alone, and 8444 matches neither.
    assertTrue(FallbackNavigationPolicy.isAllowed("https://203.0.113.10:8050/", 2500, 2699, "8000-8100, 8443"));
    assertTrue(FallbackNavigationPolicy.isAllowed("https://203.0.113.10:8443/", 2500, 2699, "8000-8100, 8443"));
    assertFalse(FallbackNavigationPolicy.isAllowed("https://203.0.113.10:8444/", 2500, 2699, "8000-8100, 8443"));
    assertFalse(FallbackNavigationPolicy.isAllowed("http://203.0.113.10:2500/", 2500, 2699, ""));
    assertFalse(FallbackNavigationPolicy.isAllowed("https://u@203.0.113.10:2500/", 2500, 2699, ""));
  }

  @Test
  public void mainFrameNavigatesOnlyWithGetOrPost() {
    assertTrue(NavigationMethodPolicy.isAllowedMainFrameMethod("GET"));
    assertTrue(NavigationMethodPolicy.isAllowedMainFrameMethod("POST"));
    assertFalse(NavigationMethodPolicy.isAllowedMainFrameMethod("PUT"));
    assertFalse(NavigationMethodPolicy.isAllowedMainFrameMethod(null));
  }

  @Test
  public void webViewVersionFloorReadsTheChromiumMajor() {
    assertTrue(WebViewVersionPolicy.isSupported(WebViewVersionPolicy.MINIMUM_CHROMIUM_MAJOR + ".0.1.2"));
    assertFalse(WebViewVersionPolicy.isSupported((WebViewVersionPolicy.MINIMUM_CHROMIUM_MAJOR - 1) + ".9.9.9"));
    assertFalse(WebViewVersionPolicy.isSupported("beta"));
    assertFalse(WebViewVersionPolicy.isSupported(null));
  }

  @Test
  public void remotePoolWaitsOnlyWhileACachedPoolIsStarting() {
    // Only the combination (true, false, false) refuses. A false first argument, or a true second
    // or third, lets the remote pool activate.
    assertFalse(StartupPoolPolicy.shouldActivateRemote(true, false, false));
    assertTrue(StartupPoolPolicy.shouldActivateRemote(false, false, false));
    assertTrue(StartupPoolPolicy.shouldActivateRemote(true, true, false));
    assertTrue(StartupPoolPolicy.shouldActivateRemote(true, false, true));
  }

  @Test
  public void sequenceLoadsAtTheFloorAndPromotesOnlyAboveIt() {
    // canLoad holds when the two values are equal, as with 5 and 5, while canPromote needs the
    // first to be strictly greater.
    assertTrue(SequencePolicy.canLoad(5, 5));
    assertFalse(SequencePolicy.canLoad(4, 5));
    assertFalse(SequencePolicy.canPromote(5, 5));
    assertTrue(SequencePolicy.canPromote(6, 5));
  }
}

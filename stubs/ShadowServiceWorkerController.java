/*
 * Stand-in for the system WebView's ServiceWorkerController, which Robolectric does not shadow:
 * ServiceWorkerController.getInstance() would otherwise throw. Registered in robolectric.properties
 * for the start and the tests; it keeps the settings and the client the app hands it.
 */
package com.ralvifen.shell.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) {
      instance = new Controller();
    }
    return instance;
  }

  @Resetter
  public static void reset() {
    instance = null;
  }

  public static final class Controller extends ServiceWorkerController {
    public final Settings settings = new Settings();
    public ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return settings;
    }

    /**
     * This only stores the client for the tests to read back. Unlike the platform controller,
     * nothing here ever passes service-worker requests to its shouldInterceptRequest.
     */
    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }

  public static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode = -1;
    private boolean contentAccess = true;
    private boolean fileAccess = true;
    private boolean blockNetworkLoads;

    @Override
    public void setCacheMode(int mode) {
      cacheMode = mode;
    }

    @Override
    public int getCacheMode() {
      return cacheMode;
    }

    @Override
    public void setAllowContentAccess(boolean allow) {
      contentAccess = allow;
    }

    @Override
    public boolean getAllowContentAccess() {
      return contentAccess;
    }

    @Override
    public void setAllowFileAccess(boolean allow) {
      fileAccess = allow;
    }

    @Override
    public boolean getAllowFileAccess() {
      return fileAccess;
    }

    @Override
    public void setBlockNetworkLoads(boolean flag) {
      blockNetworkLoads = flag;
    }

    @Override
    public boolean getBlockNetworkLoads() {
      return blockNetworkLoads;
    }
  }
}

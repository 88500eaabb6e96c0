/*
 * Refuses every capability a page can ask for through the WebView's chrome client. Device
 * permissions are denied, a geolocation prompt is answered with neither a grant nor retention, and
 * the file chooser is cancelled at once. No new window is opened.
 */
package com.ralvifen.shell;

import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** The page gets no camera, microphone, location, file picker or new window. */
final class DenyAllChromeClient extends WebChromeClient {
  @Override
  public void onPermissionRequest(PermissionRequest request) {
    request.deny();
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    // Neither granted nor remembered, so the page is refused again next time.
    callback.invoke(origin, false, false);
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    // Handled by answering with no files, which cancels the chooser.
    filePathCallback.onReceiveValue(null);
    return true;
  }

  @Override
  public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
    // Returning false tells the WebView that no window was created, and resultMsg is left unsent.
    return false;
  }
}

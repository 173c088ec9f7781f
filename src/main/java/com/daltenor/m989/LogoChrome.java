/*
 * Opens the system document picker for images when the page asks for a file. The WebView's
 * callback is parked on the activity so that onActivityResult can deliver the chosen URI later.
 */
package com.daltenor.m989;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class LogoChrome extends WebChromeClient {
  private MainActivity owner;

  public LogoChrome(MainActivity owner) {
    this.owner = owner;
  }

  @Override
  public boolean onShowFileChooser(
      WebView view,
      ValueCallback<Uri[]> callback,
      FileChooserParams params
  ) {
    // An earlier callback that never got an answer is completed with null before it is replaced,
    // so that request does not stay pending.
    if (owner.fileCallback != null) {
      owner.fileCallback.onReceiveValue(null);
    }
    owner.fileCallback = callback;

    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/*");
      owner.startActivityForResult(intent, 0x1204);
    } catch (Exception error) {
      callback.onReceiveValue(null);
      owner.fileCallback = null;
    }
    return true;
  }
}

/*
 * Hosts a bundled HTML page in a WebView and gives it a "Native" bridge to call the Python engine,
 * start or stop the monitoring service, and open a mail draft. Engine calls run on a three-thread
 * pool. Each reply goes back to the page through onNativeResult on the UI thread, keyed by its
 * request id. File picks started by LogoChrome finish in onActivityResult through the shared
 * fileCallback field.
 */
package com.daltenor.m989;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private final ExecutorService tasks = Executors.newFixedThreadPool(3);
  private WebView web;
  /**
   * LogoChrome sets this field. It is cleared after each delivery, so a pick result is passed only
   * once.
   */
  public ValueCallback<Uri[]> fileCallback;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    setContentView(web);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    web.getSettings().setAllowContentAccess(true);
    web.getSettings().setAllowFileAccessFromFileURLs(false);
    web.getSettings().setAllowUniversalAccessFromFileURLs(false);
    // Returning true for every URL keeps the WebView on the bundled page, and any link the page
    // tries to follow is not loaded.
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
      }
    });
    web.setWebChromeClient(new LogoChrome(this));
    web.addJavascriptInterface(new Bridge(), "Native");
    web.loadUrl("file:///android_asset/index.html");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }

  @Override
  public void onDestroy() {
    web.removeJavascriptInterface("Native");
    web.destroy();
    tasks.shutdown();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The request code must match the one LogoChrome uses. parseResult yields null when the user
    // cancels.
    if (request == 0x1204 && fileCallback != null) {
      fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileCallback = null;
    }
  }

  class Bridge {
    @JavascriptInterface
    public void request(final String requestId, final String data) {
      // The id is limited to 1–10 digits because it is spliced unquoted into the script below.
      // Payloads longer than 131072 chars are dropped with no reply.
      if (!requestId.matches("[0-9]{1,10}") || data.length() > 131072) {
        return;
      }
      tasks.submit(() -> {
        // This stays as the reply when engine lookup or dispatch throws, so the page always gets a
        // JSON answer.
        String result = "{\"ok\":false,\"error\":\"Engine initialization failed; check build and license server configuration\"}";
        try {
          result = RuntimeEngine.get(MainActivity.this).callAttr("dispatch", data).toString();
        } catch (Exception error) {
        }
        final String output = result;
        // quote turns the output into a JS string literal, and JSON.parse turns that back into an
        // object for the page.
        runOnUiThread(() -> web.evaluateJavascript(
            "onNativeResult(" + requestId + ",JSON.parse(" + JSONObject.quote(output) + "))", null));
      });
    }

    @JavascriptInterface
    public void startMonitor() {
      runOnUiThread(() -> startForegroundService(
          new Intent(MainActivity.this, TradingService.class)));
    }

    @JavascriptInterface
    public void stopMonitor() {
      runOnUiThread(() -> stopService(new Intent(MainActivity.this, TradingService.class)));
    }

    @JavascriptInterface
    public void openEmail(final String installId) {
      // An empty id is let through and gives a blank Device ID line in the mail body. Any other id
      // must be 64 lowercase hex chars, the form RuntimeEngine produces.
      if (!installId.isEmpty() && !installId.matches("[0-9a-f]{64}")) {
        return;
      }
      String body =
          "Hello, I would like to send feedback or request a renewal code after the 5-day trial.\n"
              + "Device ID: " + installId + "\n"
              + "Requested duration (30 days / 1 year): ";
      final Uri uri = Uri.parse(
          "mailto:support@vendor.example"
              + "?subject=" + Uri.encode("ibh Eruption - Feedback / Renewal code request")
              + "&body=" + Uri.encode(body));
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (Exception error) {
          Toast.makeText(MainActivity.this,
              "برنامه ایمیل نصب نیست / No email app installed: support@vendor.example",
              Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}

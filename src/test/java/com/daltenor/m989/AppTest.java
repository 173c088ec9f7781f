/*
 * Robolectric tests drive MainActivity the way its page would, through Host's typed bridge calls,
 * and check the replies, the monitor service, started intents and the file chooser. setUp gives
 * each test a fresh Host whose start clears the static engine. ask, add and listed layer order
 * entry and status lookups on one request helper.
 */
package com.daltenor.m989;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.*;
import android.net.Uri;
import java.nio.file.Files;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  Host host = new Host();

  @Before
  public void setUp() throws Exception {
    host.start();
  }

  /**
   * Fields follow 'action': directly, so they must open with the action value; ask("'status'")
   * sends request 7 {"action":"status"}. After a fixed 28-character prefix, the reply must be a
   * JSON string literal holding the object's text.
   */
  JSONObject ask(String fields) throws Exception {
    String out = host.call(("request 7 {'action':" + fields + "}").replace('\'', '"'));
    return new JSONObject((String) new JSONTokener(out.substring(28)).nextValue());
  }

  JSONObject add(String symbol) throws Exception {
    return ask("'add_order','side':'buy','quantity':2,'price':9,'at':1,'symbol':'" + symbol + "'");
  }

  Object listed(int index) throws Exception {
    return ask("'status'").getJSONArray("orders").getJSONObject(index).get("status");
  }

  @Test
  public void startOpensPageWithBridgeUnderAdaptiveIcon() throws Exception {
    assertEquals("file:///android_asset/index.html", shadowOf(host.web).getLastLoadedUrl());
    host.activity.getAssets().open("index.html");
    assertNotNull(shadowOf(host.web).getJavascriptInterface("Native"));
    AdaptiveIconDrawable icon = (AdaptiveIconDrawable) host.activity.getDrawable(host.activity.getApplicationInfo().icon);
    assertTrue(icon.getBackground() instanceof ColorDrawable && icon.getForeground() instanceof BitmapDrawable);
  }

  @Test
  public void requestsAnswerDigitIdsAndKeepOrders() throws Exception {
    // A non-digit id yields no script, intent or toast, so call returns empty.
    assertEquals("", host.call("request 7x {}"));
    assertTrue(add(" ").getString("error").contains("symbol"));
    assertTrue(add("abc").getString("install_id").matches("[0-9a-f]{64}"));
    // Relies on the first order getting id 1.
    ask("'cancel_order','id':1");
    assertEquals("cancelled", listed(0));
  }

  @Test
  public void expiredTrialRefusesRenewalCodeAndOrders() throws Exception {
    Files.writeString(host.activity.getFilesDir().toPath().resolve("engine.json"), "{\"until\":1}");
    assertTrue(ask("'activate','code':'A1'").getString("error").contains("refused"));
    assertTrue(add("ABC").getString("error").contains("renewal code"));
  }

  @Test
  public void monitorSendsDueOrdersUntilStopped() throws Exception {
    ask("'broker','url':'" + BuildConfig.LICENSE_SERVER + "'");
    add("ABC");
    assertEquals("service started\n", host.call("startMonitor"));
    // Up to 50 polls 200 ms apart give the order about ten seconds to leave pending.
    for (int i = 0; i < 50 && listed(0).equals("pending"); i++) {
      Thread.sleep(200);
    }
    assertEquals("sent", listed(0));
    assertEquals("service destroyed\n", host.call("stopMonitor"));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    add("DEF");
    // With no monitor running, the new order must stay pending.
    Thread.sleep(2500);
    assertEquals("pending", listed(1));
    // Holding RuntimeEngine's class lock stalls other threads' code synchronized on it until both
    // calls return; afterwards monitoring must be off.
    synchronized (RuntimeEngine.class) {
      host.call("startMonitor");
      host.call("stopMonitor");
    }
    Thread.sleep(500);
    assertFalse(ask("'status'").getBoolean("monitoring"));
  }

  @Test
  public void openEmailStartsMailtoOrSaysThereIsNoEmailApp() throws Exception {
    String id = "0f".repeat(32);
    // Uppercase ids get no output; with no email app, a lowercase id answers with the support
    // address.
    assertEquals("", host.call("openEmail " + id.toUpperCase()));
    assertTrue(host.call("openEmail " + id).endsWith("support@vendor.example\n"));
    // From here startActivity need not resolve, so the mailto intent is recorded.
    shadowOf(host.activity.getApplication()).checkActivities(false);
    assertTrue(host.call("openEmail " + id).matches("activity: .*SENDTO.* mailto:.*body=.*" + id + ".*\n"));
  }

  @Test
  public void logoChooserAnswersPageOnce() throws Exception {
    shadowOf(host.activity.getApplication()).checkActivities(false);
    List<Uri[]> answers = new ArrayList<>();
    shadowOf(host.web).getWebChromeClient().onShowFileChooser(host.web, answers::add, null);
    ShadowActivity.IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals("image/*", chooser.intent.getType());
    for (int i = 0; i < 2; i++) {
      // The result is delivered twice, but the page must be answered only once.
      host.activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.EMPTY));
    }
    assertEquals(Uri.EMPTY, answers.get(0)[0]);
    assertEquals(1, answers.size());
  }
}

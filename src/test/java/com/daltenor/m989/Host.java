/*
 * Opens MainActivity under Robolectric and replays Native bridge calls given as text lines, from
 * stdin in run or from AppTest through call. After each call it waits for the task pool and the
 * main looper. It then returns the new evaluated script, service starts and stops, started
 * activities and any toast, one line each. call needs start first, since it uses the activity and
 * web view that start sets.
 */
package com.daltenor.m989;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The start: MainActivity with no email app, fed typed bridge calls a line each. */
@RunWith(RobolectricTestRunner.class)
public class Host {
  MainActivity activity;
  WebView web;
  ServiceController<TradingService> service;

  @Test
  public void run() throws Exception {
    start();
    for (Scanner input = new Scanner(System.in); input.hasNextLine(); ) {
      System.out.print(call(input.nextLine()));
    }
  }

  static Field field(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  void start() throws Exception {
    // Clears RuntimeEngine's static engine so state from an earlier run is not reused.
    field(RuntimeEngine.class, "engine").set(null, null);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "5f1c0a9e");
    activity = Robolectric.setupActivity(MainActivity.class);
    web = (WebView) shadowOf(activity).getContentView();
    shadowOf(activity).getNextStartedActivity();
    // From here startActivity throws when no activity resolves an intent, as on a device without
    // an email app.
    shadowOf(activity.getApplication()).checkActivities(true);
  }

  String call(String line) throws Exception {
    // At most three words: a method name and up to two String arguments, the last keeping its
    // spaces, so request 7 {...} calls request("7", "{...}").
    String[] words = line.split(" ", 3);
    Object bridge = shadowOf(web).getJavascriptInterface("Native");
    String before = shadowOf(web).getLastEvaluatedJavascript();
    ShadowToast.reset();
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1
          && method.isAnnotationPresent(JavascriptInterface.class)) {
        method.invoke(bridge, (Object[]) Arrays.copyOfRange(words, 1, words.length));
      }
    }
    ExecutorService tasks = (ExecutorService) field(MainActivity.class, "tasks").get(activity);
    // The barrier trips only when three pool tasks run at once beside the caller, so every worker
    // is free and all earlier tasks are done; a pool of fewer than three threads would wait
    // forever.
    CyclicBarrier allThreeWorkersFree = new CyclicBarrier(4);
    for (int i = 0; i < 3; i++) {
      tasks.submit(() -> allThreeWorkersFree.await());
    }
    allThreeWorkersFree.await();
    shadowOf(Looper.getMainLooper()).idle();
    String after = shadowOf(web).getLastEvaluatedJavascript();
    String out = after != before ? after + "\n" : ""; // a new String each answer
    ShadowApplication app = shadowOf(activity.getApplication());
    for (Intent intent; (intent = app.getNextStartedService()) != null; out += "service started\n") {
      // Builds and starts a fresh service for each start request, replacing the stored one.
      service = Robolectric.buildService(TradingService.class, intent).create().startCommand(0, 1);
    }
    if (app.getNextStoppedService() != null && service != null) {
      service.destroy();
      service = null;
      out += "service destroyed\n";
    }
    for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
      out += "activity: " + intent + " " + intent.getData() + "\n";
    }
    return ShadowToast.shownToastCount() > 0 ? out + "toast: " + ShadowToast.getTextOfLatestToast() + "\n" : out;
  }

  /** Stand-in for the WebView provider's reading of a file chooser's result. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ChooserShadow {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
      // An OK result without a data URI still gives a one-element array holding null.
      return result == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
    }
  }
}

package com.daltenor.m989;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  Host host = new Host();

  @Before
  public void setUp() throws Exception {
    host.start();
  }

  @Test
  public void startOpensPageWithBridgeUnderAdaptiveIcon() throws Exception {
    assertEquals("file:///android_asset/index.html", shadowOf(host.web).getLastLoadedUrl());
    assertNotNull(shadowOf(host.web).getJavascriptInterface("Native"));
    AdaptiveIconDrawable icon = (AdaptiveIconDrawable) host.activity.getDrawable(host.activity.getApplicationInfo().icon);
    assertTrue(icon.getBackground() instanceof ColorDrawable && icon.getForeground() instanceof BitmapDrawable);
  }
}

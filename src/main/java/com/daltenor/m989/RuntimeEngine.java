/*
 * Lazily builds one shared Python engine. It derives an install id from the device's ANDROID_ID,
 * loads the mobile_engine module and calls its init once with the app files directory, that id and
 * the license server setting.
 */
package com.daltenor.m989;

import android.content.Context;
import android.provider.Settings;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class RuntimeEngine {
  private static PyObject engine;

  public static synchronized PyObject get(Context context) {
    if (engine == null) {
      String deviceId = Settings.Secure.getString(
          context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (deviceId == null || deviceId.isEmpty()) {
        throw new IllegalStateException("Device ID unavailable");
      }
      try {
        // The id is the SHA-256 of the package prefix plus ANDROID_ID, written as 64 lowercase hex
        // chars. For example, byte 0x0a becomes "0a".
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(("com.daltenor.m989:" + deviceId).getBytes(StandardCharsets.UTF_8));
        StringBuilder installId = new StringBuilder();
        for (byte value : digest) {
          installId.append(String.format("%02x", value & 0xff));
        }
        engine = Python.getInstance().getModule("mobile_engine");
        engine.callAttr(
            "init",
            context.getFilesDir().getAbsolutePath(),
            installId.toString(),
            BuildConfig.LICENSE_SERVER);
      } catch (Exception error) {
        // engine is left null on failure, so the next call retries initialization.
        engine = null;
        throw new IllegalStateException("Engine initialization failed", error);
      }
    }
    return engine;
  }
}

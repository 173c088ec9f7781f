// Stand-in for Chaquopy's Python (device only): hands on to Jython.
package com.chaquo.python;

import org.python.core.imp;

public class Python {
  private static final Python INSTANCE = new Python();

  /**
   * Chaquopy throws here until started; this never does.
   */
  public static Python getInstance() {
    System.setProperty("python.cachedir.skip", "true");
    return INSTANCE;
  }

  public PyObject getModule(String name) {
    return new PyObject(imp.importName(name, true));
  }
}

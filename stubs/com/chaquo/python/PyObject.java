// Stand-in for Chaquopy's PyObject: wraps a Jython object.
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
  private final org.python.core.PyObject object;

  PyObject(org.python.core.PyObject object) {
    this.object = object;
  }

  public PyObject callAttr(String name, Object... args) {
    // Wraps None too; Chaquopy returns null.
    return new PyObject(object.invoke(name, Py.javas2pys(args)));
  }

  public PyObject get(String name) {
    return new PyObject(object.__getattr__(name));
  }

  @Override
  public String toString() {
    return object.__unicode__().getString();
  }
}

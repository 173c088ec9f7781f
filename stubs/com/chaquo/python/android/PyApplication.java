// Stand-in for Chaquopy's application class: Python.getInstance() starts Jython.
package com.chaquo.python.android;

public class PyApplication extends android.app.Application {
}

// Stand-in for Chaquopy's application class (Jython needs no start).
package com.chaquo.python.android;

/**
 * Empty, unlike Chaquopy's, which starts Python.
 */
public class PyApplication extends android.app.Application {
}

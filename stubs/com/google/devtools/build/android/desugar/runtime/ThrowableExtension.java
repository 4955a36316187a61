// Stand-in for the desugar runtime's ThrowableExtension (not served by Maven Central): prints
// the stack trace of the throwable (to System.err, which goes to logcat on a device).
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
    }
}

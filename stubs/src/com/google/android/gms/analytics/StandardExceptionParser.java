// Stand-in for Play services' analytics StandardExceptionParser: a one-line exception description.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {
    /**
     * Ignores both arguments; Play services uses these packages to pick the reported stack frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        return t.getClass().getSimpleName() + (trace.length > 0 ? " (@" + trace[0] + ")" : "") + " {" + threadName + "}";
    }
}

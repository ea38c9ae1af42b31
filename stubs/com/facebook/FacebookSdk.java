/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

/** Keeps the SDK's debug switches. */
public final class FacebookSdk {
    static boolean debugEnabled;
    static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }
}

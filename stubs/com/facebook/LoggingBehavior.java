/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}

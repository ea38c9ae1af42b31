/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook;

/** The answer of a graph request; the project reads only the JSON handed beside it. */
public final class GraphResponse {
    GraphResponse() {
    }
}

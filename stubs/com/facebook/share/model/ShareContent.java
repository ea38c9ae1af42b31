/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook.share.model;

import android.os.Bundle;

/** What a share screen is asked to share, as the extras of its Intent. */
public abstract class ShareContent {
    final Bundle extras = new Bundle();

    public Bundle toBundle() {
        return new Bundle(extras);
    }
}

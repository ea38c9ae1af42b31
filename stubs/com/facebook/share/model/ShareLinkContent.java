/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
    public static final class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri url) {
            // A null url is stored as the text "null".
            content.extras.putString("link", String.valueOf(url));
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            content.extras.putString("hashtag", hashtag.hashtag);
            return this;
        }

        public Builder setQuote(String quote) {
            content.extras.putString("quote", quote);
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}

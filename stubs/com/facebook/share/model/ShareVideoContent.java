/* Stand-in for the Facebook Android SDK (not the real SDK): only the members this project calls. */
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    public static final class Builder {
        private final ShareVideoContent content = new ShareVideoContent();

        public Builder setVideo(ShareVideo video) {
            content.extras.putParcelable("video", video.localUrl);
            return this;
        }

        public ShareVideoContent build() {
            return content;
        }
    }
}

// Stand-in for the Cast SDK's com.google.android.gms.cast.MediaInfo: only the members the app calls (Builder, stream types), plus the getters that read the loaded media back.
package com.google.android.gms.cast;

/** A piece of media to load on a receiver: its URL, stream type, MIME type and metadata. */
public final class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private final String mContentId;
    private int mStreamType = STREAM_TYPE_BUFFERED;
    private String mContentType;
    private MediaMetadata mMetadata;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            if (contentId == null || contentId.length() == 0) {
                throw new IllegalArgumentException("contentId cannot be empty");
            }
            mInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            if (streamType != STREAM_TYPE_BUFFERED && streamType != STREAM_TYPE_LIVE) {
                throw new IllegalArgumentException("invalid stream type " + streamType);
            }
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            if (mInfo.mContentType == null || mInfo.mContentType.length() == 0) {
                throw new IllegalArgumentException("content type is required");
            }
            return mInfo;
        }
    }
}

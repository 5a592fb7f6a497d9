// Stand-in for the Google Cast framework's CastOptions: a Cast device cannot be had here. Holds the
// receiver app id and the two session settings the app sets.
package com.google.android.gms.cast.framework;

public class CastOptions {
    private final String receiverApplicationId;
    private final boolean stopReceiverApplicationWhenEndingSession;
    private final boolean resumeSavedSession;

    private CastOptions(Builder builder) {
        receiverApplicationId = builder.receiverApplicationId;
        stopReceiverApplicationWhenEndingSession = builder.stopReceiverApplicationWhenEndingSession;
        resumeSavedSession = builder.resumeSavedSession;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public boolean getStopReceiverApplicationWhenEndingSession() {
        return stopReceiverApplicationWhenEndingSession;
    }

    public boolean getResumeSavedSession() {
        return resumeSavedSession;
    }

    public static final class Builder {
        private String receiverApplicationId;
        private boolean stopReceiverApplicationWhenEndingSession;
        /**
         * This stub's Builder starts with resumeSavedSession false, while the real Builder
         * defaults it to true.
         */
        private boolean resumeSavedSession;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stop) {
            this.stopReceiverApplicationWhenEndingSession = stop;
            return this;
        }

        public Builder setResumeSavedSession(boolean resume) {
            this.resumeSavedSession = resume;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}

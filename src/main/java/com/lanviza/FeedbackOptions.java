package com.lanviza;

/**
 * How feedback is collected: through ProvideFeedbackActivity, or at a feedback URL when one is set.
 */
public class FeedbackOptions {

    private final String feedbackUrl;

    private FeedbackOptions(Builder builder) {
        feedbackUrl = builder.feedbackUrl;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public static class Builder {
        private String feedbackUrl;

        public FeedbackOptions build() {
            return new FeedbackOptions(this);
        }
    }
}

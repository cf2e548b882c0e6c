/*
 * Stand-in for ironSource Ad Quality's settings (com.ironsource.adqualitysdk.sdk.ISAdQualityConfig):
 * holds the init listener.
 */
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    final ISAdQualityInitListener initListener;

    private ISAdQualityConfig(ISAdQualityInitListener initListener) {
        this.initListener = initListener;
    }

    /**
     * Keeps only the listener, unlike ironSource's Builder, which takes other settings too.
     */
    public static class Builder {
        private ISAdQualityInitListener initListener;

        public Builder addAdQualityInitListener(ISAdQualityInitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(initListener);
        }
    }
}

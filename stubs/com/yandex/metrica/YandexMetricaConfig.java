// Stand-in for the Yandex Metrica SDK's YandexMetricaConfig and its Builder.
package com.yandex.metrica;

public class YandexMetricaConfig {

    /**
     * The API key is dropped here, as are the session timeout and preload info, unlike Yandex
     * Metrica, whose built config keeps them.
     */
    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public Builder withSessionTimeout(int sessionTimeout) {
            return this;
        }

        public Builder withPreloadInfo(PreloadInfo preloadInfo) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}

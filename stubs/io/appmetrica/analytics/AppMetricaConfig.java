// Stand-in for the AppMetrica SDK's AppMetricaConfig and its Builder.
package io.appmetrica.analytics;

public class AppMetricaConfig {

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public Builder withSessionTimeout(int sessionTimeout) {
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig();
        }
    }
}

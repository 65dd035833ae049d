// Stand-in for the Yandex Metrica SDK's PreloadInfo and its Builder.
package com.yandex.metrica;

public class PreloadInfo {

    public static Builder newBuilder(String trackingId) {
        return new Builder();
    }

    public static class Builder {

        public PreloadInfo build() {
            return new PreloadInfo();
        }
    }
}

// Stand-in for the Yandex Mobile Ads SDK's ImpressionData; used only as a parameter type.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}

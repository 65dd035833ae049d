/*
 * Enumerates the two translation providers, each with an id, a logo drawable and a link for
 * Russian and for international users; the three-argument constructor uses one link for both.
 * fromId matches ids ignoring case and returns null for a null or unknown id.
 */
package com.talsafen.offlinelib;

enum ProviderInfo {
    PROMT("promt", R.drawable.promt_logo, "http://www.translate.ru/Download/", "http://www.online-translator.com/Download/"),
    MICROSOFT("bing", R.drawable.msft_logo, "http://aka.ms/MicrosoftTranslatorAttribution")
    ;

    private String _id, _urlRu,_urlInt;
    private int _iLogoResId;

    ProviderInfo(String id, int logoResId, String url) {
        this(id,logoResId,url,url);
    }

    ProviderInfo(String id, int logoResId, String urlRu, String urlInt) {
        _id = id;
        _urlRu = urlRu;
        _urlInt = urlInt;
        _iLogoResId = logoResId;
    }

    public String getId() {
        return _id;
    }

    public int getLogoResId() {
        return _iLogoResId;
    }

    public String getUrlInt() {
        return _urlInt;
    }

    public String getUrlRu() {
        return _urlRu;
    }

    public static ProviderInfo fromId(String id) {
        if(id==null)
            return null;
        for (ProviderInfo p:values()) {
            if(p.getId().compareToIgnoreCase(id)==0)
                return  p;
        }
        return  null;
    }
}

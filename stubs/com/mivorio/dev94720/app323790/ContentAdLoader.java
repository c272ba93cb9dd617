// Stand-in for the ad SDK's content ad loader: no ad is loaded or shown.
package com.mivorio.dev94720.app323790;

final class ContentAdLoader {
    private ContentAdLoader() {
    }

    static void loadContentAd() {
    }
}

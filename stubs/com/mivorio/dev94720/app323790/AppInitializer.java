// Stand-in for the ad SDK's start-up: no ad network is reached.
package com.mivorio.dev94720.app323790;

final class AppInitializer {
    private AppInitializer() {
    }

    static void initialize() {
    }
}

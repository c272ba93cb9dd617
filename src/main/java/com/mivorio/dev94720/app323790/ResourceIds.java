package com.mivorio.dev94720.app323790;

/**
 * Resource ids shared by views under names of their own.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleables {
        /** Used by both ScrimInsets layouts; index 0 is the inset drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsView;

        private Styleables() {
        }
    }
}

package com.mivorio.dev94720.app323790;

/**
 * Hands out request codes, one new code a call, so that PendingIntents do not replace each other.
 */
public final class RequestCodes {
    private static int last = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++last;
    }
}

package com.mivorio.dev94720.app323790;

import android.content.ContentProvider;

/**
 * Defines a {@link ContentProvider} utilizing an underlying SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /** Per-thread transaction flag. */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}

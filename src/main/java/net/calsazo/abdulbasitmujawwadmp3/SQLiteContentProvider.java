/*
 * Abstract content provider base that keeps a separate Boolean flag for each thread.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.content.ContentProvider;

@SuppressWarnings("WeakerAccess")
public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}

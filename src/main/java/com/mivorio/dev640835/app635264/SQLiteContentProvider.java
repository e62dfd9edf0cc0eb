/*
 * Abstract ContentProvider base with a per-thread Boolean flag that reads null until set.
 */
package com.mivorio.dev640835.app635264;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}

/*
 * Abstract ContentProvider base that keeps a per-thread batch-mode flag, null on each thread until
 * set.
 */
package net.mivorio.dev260045.app515452;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inBatchMode;

	{
		inBatchMode = new ThreadLocal<Boolean>();
	}
}

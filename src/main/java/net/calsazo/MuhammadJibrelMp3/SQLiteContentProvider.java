/*
 * Abstract ContentProvider base holding a ThreadLocal Boolean, one value per thread.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}

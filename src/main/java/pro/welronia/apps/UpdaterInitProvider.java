/*
 * Starts the updater when the app process starts: the system creates this provider and calls
 * onCreate, which hands the context to AppUpdater.init. Every data method returns null or zero, so
 * the provider serves no content.
 */
package pro.welronia.apps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Inicializa o updater no startup do processo. */
public final class UpdaterInitProvider extends ContentProvider {
  @Override public boolean onCreate() {
    if (getContext() != null) AppUpdater.init(getContext());
    return true;
  }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public String getType(Uri u) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

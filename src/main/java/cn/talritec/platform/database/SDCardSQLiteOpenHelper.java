/*
 * Opens one SQLite database file under the external storage directory and caches the handle in
 * mDatabase. getWritableDatabase compares the file's stored version with the version given to the
 * constructor and calls the subclass's onCreate or onUpgrade. getReadableDatabase tries the
 * writable path first and falls back to a read-only open. The two getters and close synchronize on
 * the instance and share mDatabase and mIsInitializing.
 */
package cn.talritec.platform.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import cn.talritec.platform.util.LogUtil;

import java.io.File;
import java.io.IOException;

public abstract class SDCardSQLiteOpenHelper {
	private static final String TAG = "SDCardSQLiteOpenHelper";
	private final String mPath;
	private final String mName;

	private final int mNewVersion;

	private SQLiteDatabase mDatabase = null;
	/**
	 * True while a handle is being opened, so a getter or close reached from onCreate, onUpgrade
	 * or onOpen throws instead of recursing.
	 */
	private boolean mIsInitializing = false;
	private final SQLiteDatabase.CursorFactory mFactory;

	public SDCardSQLiteOpenHelper(String path, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was "
					+ version);
		}

		mPath = path;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		// A closed cached handle is dropped. A read-only one falls through so that a writable
		// handle is opened, and on success the finally block closes the read-only one.
		if (mDatabase != null) {
			if (!mDatabase.isOpen()) {
				mDatabase = null;
			} else if (!mDatabase.isReadOnly()) {
				return mDatabase;
			}
		}

		if (mIsInitializing) {
			throw new IllegalStateException(
					"getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			mIsInitializing = true;
			if (mName == null) {
				// A null name gives an in-memory database, which starts at version 0 and therefore
				// goes through onCreate.
				db = SQLiteDatabase.create(null);
			} else {
				File path = getDatabasePath(mPath, mName);
				db = SQLiteDatabase.openOrCreateDatabase(
						path.getPath(), mFactory);
			}

			int version = db.getVersion();
			// Version 0 means a new, empty file. The create or upgrade and the version stamp share
			// one transaction, so if the subclass throws, the version stays unchanged and the next
			// open retries.
			if (version != mNewVersion) {
				db.beginTransaction();
				try {
					if (version == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, version, mNewVersion);
					}
					db.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			onOpen(db);
			success = true;
			return db;
		} finally {
			mIsInitializing = false;
			if (success) {
				if (mDatabase != null) {
					try {
						mDatabase.close();
					} catch (Exception e) {
					}
				}
				mDatabase = db;
			} else {
				if (db != null)
					db.close();
			}
		}
	}

	/**
	 * Returns any open cached handle, writable or not. A failed writable open falls back to
	 * read-only, except for in-memory databases. The read-only handle is rejected on a version
	 * mismatch, since it cannot be created or upgraded.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		if (mDatabase != null) {
			if (mDatabase.isOpen()) {
				return mDatabase;
			}

			mDatabase = null;
		}

		if (mIsInitializing) {
			throw new IllegalStateException(
					"getReadableDatabase called recursively");
		}

		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			if (mName == null) {
				throw e;
			}

			LogUtil.log(TAG, "Couldn't open %s for writing (will try read-only):",
					mName);
			LogUtil.log(e);
		}

		boolean success = false;
		SQLiteDatabase db = null;
		try {
			mIsInitializing = true;
			String path = getDatabasePath(mPath, mName).getPath();
			db = SQLiteDatabase.openDatabase(path, mFactory,
					SQLiteDatabase.OPEN_READONLY);
			if (db.getVersion() != mNewVersion) {
				throw new SQLiteException(
						"Can't upgrade read-only database from version "
								+ db.getVersion() + " to " + mNewVersion + ": "
								+ path);
			}

			onOpen(db);
			success = true;
			LogUtil.log(TAG, "Opened %s in read-only mode", mName);
			mDatabase = db;
			return db;
		} finally {
			mIsInitializing = false;
			if (!success && db != null && db != mDatabase) {
				db.close();
			}
		}
	}

	public synchronized void close() {
		if (mIsInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}

		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public void onOpen(SQLiteDatabase db) {
		// Turns off SQLiteDatabase's internal locking, so threads sharing this handle cannot rely
		// on it for mutual exclusion.
		db.setLockingEnabled(false);
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

	/**
	 * Creates any missing directories and an empty file before SQLite opens it, and an empty file
	 * reads as version 0, so onCreate runs. The results of mkdirs and createNewFile are not
	 * checked, and an IOException is only logged.
	 */
	private File getDatabasePath(String dir, String fileName) {
		String path = dir == null ? "" : dir;
		File file = new File(Environment.getExternalStorageDirectory(), path);
		File dbPath = new File(file.getPath(), fileName);
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!dbPath.exists()) {
			try {
				dbPath.createNewFile();
			} catch (IOException e) {
				LogUtil.log(e);
			}
		}
		return dbPath;
	}
}

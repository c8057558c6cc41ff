/*
 * Opens the app's one SQLite database through a single shared helper and builds the series and
 * item tables when the database is first created. Any version change drops and recreates both
 * tables, so all stored rows are lost on upgrade.
 */
package tv.calriza.kyawasta.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "kyawasta.db";
	private static final int DB_VERSION = 1;

	private static DBHelper sDbHelper = null;

	/**
	 * Builds the helper on the first call; later calls return that same object and ignore their
	 * context.
	 */
	public static DBHelper getInstance(Context context) {
		if (sDbHelper == null) {
			sDbHelper = new DBHelper(context);
		}
		return sDbHelper;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SeriesDao.create(db);
		ItemDao.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SeriesDao.drop(db);
		SeriesDao.create(db);
		ItemDao.drop(db);
		ItemDao.create(db);
	}
}

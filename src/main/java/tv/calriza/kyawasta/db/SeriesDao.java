/*
 * Stores and lists series rows, each a series id with a required icon blob. DBHelper calls the
 * static create and drop to build the table. The instance methods use the shared DBHelper set by
 * the constructor, opening the writable database for each call and closing it in finally.
 */
package tv.calriza.kyawasta.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SeriesDao {
	private static final String TABLE_NAME = "series";
	private static final String COLUMN_ID = "_id"; //auto increment
	private static final String COLUMN_SERIES_ID = "series_id";
	private static final String COLUMN_ICON = "icon";

	private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
	/**
	 * icon is NOT NULL, so inserting a SeriesDto whose icon is null is rejected and insert returns
	 * -1.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("
			+ COLUMN_ID+" INTEGER primary key autoincrement not null,"
			+ COLUMN_SERIES_ID+" INTEGER not null,"
			+ COLUMN_ICON+" BLOB not null"
			+ " );";

	public static void create(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_SQL);
	}

	public static void drop(SQLiteDatabase db){
		db.execSQL(DROP_TABLE_SQL);
	}

	/**
	 * Shared by every SeriesDao and replaced with DBHelper's single instance on each construction.
	 */
	private static DBHelper sDbHelper = null;

	public SeriesDao(Context context) {
		sDbHelper = DBHelper.getInstance(context);
	}

	public long insert(SeriesDto dto) {
		SQLiteDatabase db = null;
		try {
			db = sDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_SERIES_ID, dto.series_id);
			values.put(COLUMN_ICON, dto.icon);
			return db.insert(TABLE_NAME, null, values);
		} finally {
			if(db!=null){
				db.close();
			}
		}
	}

	/**
	 * Removes every series row with that series_id and returns how many were deleted. Item rows of
	 * the same series stay until ItemDao.deleteBySeriesId is called.
	 */
	public int deleteBySeriesId(String series_id) {
		SQLiteDatabase db = null;
		try{
			db  = sDbHelper.getWritableDatabase();
			String whereClause = COLUMN_SERIES_ID+" = ?";
			String[] whereArgs = {series_id}; 
			return db.delete(TABLE_NAME, whereClause, whereArgs);
		} finally {
			if(db!=null){
				db.close();
			}
		}
	}

	private static final String[] COLUMNS = {COLUMN_ID, COLUMN_SERIES_ID, COLUMN_ICON};

	/**
	 * Returns all series in ascending _id order, or an empty list when the table has none.
	 */
	public ArrayList<SeriesDto> findAll() {
		SQLiteDatabase db = null;
		ArrayList<SeriesDto> dtoList = new ArrayList<SeriesDto>();
		Cursor cursor = null;
		try {
			db = sDbHelper.getWritableDatabase();
			String selection = null;
			String[] selectionArgs = null;
			String orderBy = COLUMN_ID+" ASC";
			cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					SeriesDto dto = new SeriesDto();
					dto.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
					// series_id is read back as a string even though the column is INTEGER, to fit
					// SeriesDto.series_id.
					dto.series_id = cursor.getString(cursor.getColumnIndex(COLUMN_SERIES_ID));
					dto.icon = cursor.getBlob(cursor.getColumnIndex(COLUMN_ICON));
					dtoList.add(dto);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return dtoList;
	}

}

/*
 * Stores and reads item rows, each tying a series id and child id to up to three image blobs plus
 * the layer, pos_x, pos_y, scale and rotate values. DBHelper calls the static create and drop to
 * build the schema. The instance methods reach the database through the shared DBHelper set in the
 * constructor, so an ItemDao must be constructed before any query. Each read or write opens the
 * writable database and closes it in a finally block. Rows are copied into ItemDto objects field
 * by field.
 */
package tv.calriza.kyawasta.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ItemDao {
	private static final String TABLE_NAME = "item";
	private static final String COLUMN_ID = "_id"; //auto increment
	private static final String COLUMN_SERIES_ID = "series_id";
	private static final String COLUMN_CHILD_ID = "child_id";
	private static final String COLUMN_IMAGE_COUNT = "count";
	private static final String COLUMN_IMAGE_DATA1 = "item_1";
	private static final String COLUMN_IMAGE_DATA2 = "item_2";
	private static final String COLUMN_IMAGE_DATA3 = "item_3";

	private static final String COLUMN_FACE_LAYER ="layer";
	private static final String COLUMN_FACE_POS_X ="pos_x";
	private static final String COLUMN_FACE_POS_Y ="pos_y";
	private static final String COLUMN_FACE_SCALE ="scale";
	private static final String COLUMN_FACE_ROTATE ="rotate";

	private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
	/**
	 * Only item_1 is NOT NULL among the blobs; item_2 and item_3 may be left empty. Every
	 * placement column is required, so they always carry a value.
	 */
	private static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("
			+ COLUMN_ID+" INTEGER primary key autoincrement not null,"
			+ COLUMN_SERIES_ID+" INTEGER not null,"
			+ COLUMN_CHILD_ID+" INTEGER not null,"
			+ COLUMN_IMAGE_COUNT+" INTEGER not null,"
			+ COLUMN_IMAGE_DATA1+" BLOB not null,"
			+ COLUMN_IMAGE_DATA2+" BLOB,"
			+ COLUMN_IMAGE_DATA3+" BLOB,"
			+ COLUMN_FACE_LAYER +" INTEGER not null,"
			+ COLUMN_FACE_POS_X +" INTEGER not null,"
			+ COLUMN_FACE_POS_Y +" INTEGER not null,"
			+ COLUMN_FACE_SCALE +" REAL not null,"
			+ COLUMN_FACE_ROTATE +" REAL not null"
			+ " );";

	/**
	 * Indexes series_id for the lookups in findBySeries, deleteBySeriesId and findByItemd. SQLite
	 * drops a table's indexes with the table, so create can run this again after drop.
	 */
	private static final String INDEX_SQL = "CREATE INDEX seriesindex ON "+TABLE_NAME+"("+ COLUMN_SERIES_ID+")";

	/**
	 * Runs the table first and then the index, because the index needs the table to exist.
	 * DBHelper calls it from onCreate and onUpgrade.
	 */
	public static void create(SQLiteDatabase db){
		db.execSQL(CREATE_TABLE_SQL);
		db.execSQL(INDEX_SQL);
	}

	public static void drop(SQLiteDatabase db){
		db.execSQL(DROP_TABLE_SQL);
	}

	/**
	 * Shared by every ItemDao; each constructor call sets it to DBHelper's single instance.
	 */
	private static DBHelper sDbHelper = null;

	public ItemDao(Context context) {
		sDbHelper = DBHelper.getInstance(context);
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which gives -1 instead of throwing when
	 * the row is rejected. dto.id is not written; the table assigns _id itself.
	 */
	public long insert(ItemDto dto) {
		SQLiteDatabase db = null;
		try {
			db = sDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMN_SERIES_ID, dto.series_id);
			values.put(COLUMN_CHILD_ID, dto.child_id);
			values.put(COLUMN_IMAGE_COUNT, dto.count);
			values.put(COLUMN_IMAGE_DATA1, dto.item_1);
			values.put(COLUMN_IMAGE_DATA2, dto.item_2);
			values.put(COLUMN_IMAGE_DATA3, dto.item_3);
			values.put(COLUMN_FACE_LAYER, dto.layer);
			values.put(COLUMN_FACE_POS_X, dto.pos_x);
			values.put(COLUMN_FACE_POS_Y, dto.pos_y);
			values.put(COLUMN_FACE_SCALE, dto.scale);
			values.put(COLUMN_FACE_ROTATE, dto.rotate);
			return db.insert(TABLE_NAME, null, values);
		} finally {
			if(db!=null){
				db.close();
			}
		}
	}

	/**
	 * series_id is bound as text, and SQLite applies the INTEGER column's affinity when comparing,
	 * so "3" matches a stored 3. Returns how many rows were removed, or 0 when none match.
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

	/**
	 * The projection shared by both finders. Columns are looked up by name, so their order here
	 * does not change what is read.
	 */
	private static final String[] COLUMNS = {COLUMN_ID, COLUMN_SERIES_ID, COLUMN_CHILD_ID, COLUMN_IMAGE_COUNT,
		COLUMN_IMAGE_DATA1, COLUMN_IMAGE_DATA2, COLUMN_IMAGE_DATA3,
		COLUMN_FACE_LAYER, COLUMN_FACE_POS_X, COLUMN_FACE_POS_Y, COLUMN_FACE_SCALE, COLUMN_FACE_ROTATE};

	/**
	 * Returns every item of one series in ascending _id order, which is insertion order under
	 * autoincrement. Returns an empty list, not null, when nothing matches.
	 */
	public ArrayList<ItemDto> findBySeries(String series_id) {
		SQLiteDatabase db = null;
		ArrayList<ItemDto> dtoList = new ArrayList<ItemDto>();
		Cursor cursor = null;
		try {
			db = sDbHelper.getWritableDatabase();
			String selection = COLUMN_SERIES_ID+" =?";
			String[] selectionArgs = {series_id};
			String orderBy = COLUMN_ID+" ASC";
			cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, orderBy);
			// moveToFirst is false on an empty result, which skips the do-while so no missing row
			// is read.
			if (cursor.moveToFirst()) {
				do {
					ItemDto dto = new ItemDto();
					// _id is read as a string to fit the String type of ItemDto.id.
					dto.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
					dto.series_id = cursor.getInt(cursor.getColumnIndex(COLUMN_SERIES_ID));
					dto.child_id = cursor.getInt(cursor.getColumnIndex(COLUMN_CHILD_ID));
					dto.count = cursor.getInt(cursor.getColumnIndex(COLUMN_IMAGE_COUNT));
					dto.item_1 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA1));
					dto.item_2 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA2));
					dto.item_3 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA3));
					dto.layer = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_LAYER));
					dto.pos_x = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_POS_X));
					dto.pos_y = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_POS_Y));
					dto.scale = cursor.getFloat(cursor.getColumnIndex(COLUMN_FACE_SCALE));
					dto.rotate = cursor.getFloat(cursor.getColumnIndex(COLUMN_FACE_ROTATE));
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

	/**
	 * Returns the first row that matches both series_id and child_id, or null when none does. The
	 * query is capped at one row and has no ORDER BY, so among several matches the one returned is
	 * not fixed.
	 */
	public ItemDto findByItemd(int series_id, int child_id) {
		SQLiteDatabase db = null;
		ItemDto dto = null;
		Cursor cursor = null;
		try {
			db = sDbHelper.getWritableDatabase();
			String selection = COLUMN_SERIES_ID+" =? AND "+COLUMN_CHILD_ID+" =?";
			// Both ints become strings because selection arguments are bound as text; series 2,
			// child 5 binds "2" and "5".
			String[] selectionArgs = {String.valueOf(series_id), String.valueOf(child_id)};
			String limit = "1";
			cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null, limit);
			if (cursor.moveToFirst()) {
				dto = new ItemDto();
				dto.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
				dto.series_id = cursor.getInt(cursor.getColumnIndex(COLUMN_SERIES_ID));
				dto.child_id = cursor.getInt(cursor.getColumnIndex(COLUMN_CHILD_ID));
				dto.count = cursor.getInt(cursor.getColumnIndex(COLUMN_IMAGE_COUNT));
				dto.item_1 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA1));
				dto.item_2 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA2));
				dto.item_3 = cursor.getBlob(cursor.getColumnIndex(COLUMN_IMAGE_DATA3));
				dto.layer = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_LAYER));
				dto.pos_x = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_POS_X));
				dto.pos_y = cursor.getInt(cursor.getColumnIndex(COLUMN_FACE_POS_Y));
				dto.scale = cursor.getFloat(cursor.getColumnIndex(COLUMN_FACE_SCALE));
				dto.rotate = cursor.getFloat(cursor.getColumnIndex(COLUMN_FACE_ROTATE));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return dto;
	}

}

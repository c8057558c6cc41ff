/*
 * Holds one item row in public fields. ItemDao fills them on reads and copies them into
 * ContentValues on inserts. It also carries a Bitmap that is never stored.
 */
package tv.calriza.kyawasta.db;

import android.graphics.Bitmap;

public class ItemDto {

	//auto increment
	public String id = null;
	public int series_id = 0;
	public int child_id = 0;
	public int count = 0;
	public byte[] item_1 = null;
	public byte[] item_2 = null;
	public byte[] item_3 = null;
	public int layer = 0;
	public int pos_x = 0;
	public int pos_y = 0;
	public float scale = 0.0f;
	public float rotate = 0.0f;

	public ItemDto(){
	}

	public ItemDto(String id, int series_id, int child_id, int count,
			byte[] item_1, byte[] item_2, byte[] item_3,
			int layer, int pos_x, int pos_y, float scale, float rotate) {
		this.id = id;
		this.series_id = series_id;
		this.child_id = child_id;
		this.count = count;
		this.item_1 = item_1;
		this.item_2 = item_2;
		this.item_3 = item_3;
		this.layer = layer;
		this.pos_x = pos_x;
		this.pos_y = pos_y;
		this.scale = scale;
		this.rotate = rotate;
	}

	/**
	 * Has no matching column; ItemDao neither reads nor writes it, so it is null on every fetched
	 * item.
	 */
	public Bitmap icon;

}

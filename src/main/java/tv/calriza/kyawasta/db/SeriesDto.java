/*
 * Carries one series row between SeriesDao and its callers. bmp has no column, and SeriesDao never
 * sets it.
 */
package tv.calriza.kyawasta.db;

import android.graphics.Bitmap;

public class SeriesDto {

	//auto increment
	public String id = null;
	public String series_id = null;
	public byte[] icon = null;

	public SeriesDto(){}
	
	public SeriesDto(String id, String series_id, byte[] icon) {
		this.id = id;
		this.series_id = series_id;
		this.icon = icon;
	}

	public Bitmap bmp;
}

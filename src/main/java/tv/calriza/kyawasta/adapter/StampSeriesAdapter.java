/*
 * Lists every stamp series from SeriesDao, loaded once in the constructor. On the first bind of a
 * row, getView decodes the series' stored icon bytes into a bitmap, scales it by the common scale
 * and caches it on the SeriesDto. It then sets the row background to mark the series whose id
 * matches the one given at construction.
 */
package tv.calriza.kyawasta.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import tv.calriza.kyawasta.R;
import tv.calriza.kyawasta.db.SeriesDao;
import tv.calriza.kyawasta.db.SeriesDto;
import tv.calriza.kyawasta.util.BitmapUtils;
import tv.calriza.kyawasta.util.Common;

public class StampSeriesAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Set only in the constructor and compared against each row's series_id, so the highlighted
	 * series stays fixed for the adapter's lifetime.
	 */
	private int mSelectId;
	private ArrayList<SeriesDto> mItemList;

	public StampSeriesAdapter(Context context, int selectId) {

		mContext = context;
		mSelectId = selectId;

		SeriesDao seriesDao = new SeriesDao(context);

		mItemList = seriesDao.findAll();
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public SeriesDto getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return Long.parseLong(mItemList.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_series_list, null);
		}
		SeriesDto series = mItemList.get(position);

		// Decoding and scaling happen once per series; icon must hold non-null image bytes for
		// decodeByteArray.
		if (series.bmp == null) {
			Bitmap seriesBmp = BitmapFactory.decodeByteArray(series.icon, 0,
					series.icon.length);

			float commonScale = Common.getCommonScale(mContext);
			seriesBmp = BitmapUtils.getJustSizeBitmap(seriesBmp,
					commonScale);
			
			series.bmp = seriesBmp;
		}

		ImageView imgView = (ImageView) convertView
				.findViewById(R.id.series_image);

		// series_id is a string parsed as an integer, e.g. "4" matches a selectId of 4 and gets
		// the selected background colour.
		if (Integer.valueOf(series.series_id) == mSelectId) {
			imgView.setBackgroundColor(mContext.getResources().getColor(
					R.color.series_select_bg));
		} else {

			imgView.setBackgroundColor(mContext.getResources().getColor(
					R.color.series_bg));
		}

		imgView.setImageBitmap(series.bmp);

		return convertView;

	}



}

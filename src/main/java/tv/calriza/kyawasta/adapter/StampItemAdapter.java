/*
 * Lists the stamp items of one series, loaded once from ItemDao in the constructor. On the first
 * bind of a row, getView builds the item's icon by combining the shared base bitmap with the item
 * on a white background. It then scales the icon by the common scale and caches it on the ItemDto,
 * so later binds reuse it.
 */
package tv.calriza.kyawasta.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import tv.calriza.kyawasta.R;
import tv.calriza.kyawasta.db.ItemDao;
import tv.calriza.kyawasta.db.ItemDto;
import tv.calriza.kyawasta.util.BitmapUtils;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;

public class StampItemAdapter extends BaseAdapter {

	private Context mContext;
	private int mSeriesId = 0;
	private ArrayList<ItemDto> mItemList;
	/**
	 * Shared by every item; it is passed to createMixBitmap each time an icon is first built.
	 */
	private Bitmap mBaseBmp;

	public StampItemAdapter(Context context, int seriesId, Bitmap baseBmp) {
		mContext = context;
		mSeriesId = seriesId;
		mBaseBmp = baseBmp;
		ItemDao itemDao = new ItemDao(context);

		DebugUtils.printDebug("i", "new StampItemAdapter id=" + seriesId);
		mItemList = itemDao.findBySeries(String.valueOf(mSeriesId));
		DebugUtils.printDebug("i", "mItemList size=" + mItemList.size());
	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public ItemDto getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The DAO keeps the id as a string and it is parsed here, so it must hold a decimal number
		// such as "12".
		return Long.parseLong(mItemList.get(position).id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_stamp_list, null);
		}

		ItemDto itemDto = mItemList.get(position);
		if (itemDto.icon == null) {
			Bitmap itemBmp = BitmapUtils.createMixBitmap(mContext, mBaseBmp,
					itemDto, Color.WHITE);
			float commonScale = Common.getCommonScale(mContext);
			itemBmp = BitmapUtils.getJustSizeBitmap(itemBmp, commonScale);
			itemDto.icon = itemBmp;
		}
		ImageView imgView = (ImageView) convertView
				.findViewById(R.id.stamp_image);
		// The tag carries the row position as a string, e.g. "3" for the fourth row, for code that
		// reads it back from the view.
		imgView.setTag(String.valueOf(position));
		imgView.setImageBitmap(itemDto.icon);

		return convertView;

	}

}

/*
 * Backs a list of image files: each file becomes an AlbumItem, and the item caches its decoded
 * bitmap and checked state. getView binds both to a recycled row view. Checkbox changes are
 * written back into the item and reported to the registered OnItemCheckListener. The public
 * isDelete flag decides whether checkboxes are shown.
 */
package tv.calriza.kyawasta.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import tv.calriza.kyawasta.R;
import tv.calriza.kyawasta.item.AlbumItem;
import tv.calriza.kyawasta.util.DebugUtils;

public class AlbumImageAdapter extends BaseAdapter {

	private OnItemCheckListener mCheckListener;
	/**
	 * Read on every getView, so a change appears only once rows are bound again.
	 */
	public boolean isDelete = false;
	private Context mContext;
	private ArrayList<AlbumItem> mItemList;
	private BitmapFactory.Options options;

	public AlbumImageAdapter(Context c, File[] files) {
		mContext = c;
		mItemList = new ArrayList<AlbumItem>();
		
		// A null or empty array leaves the list empty, so the count is zero.
		if (files!=null && files.length > 0) {
			for (int i=0,size=files.length;i<size;i++) {
				mItemList.add(new AlbumItem(files[i]));
			}
		}

		options = new BitmapFactory.Options();
		// Decodes at half width and height, so a 640x480 photo is held as 320x240, a quarter of
		// the pixels.
		options.inSampleSize = 2;

	}

	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public AlbumItem getItem(int position) {
		return mItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final AlbumItem dto;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_album, null);

		}

		dto = mItemList.get(position);

		// The first successful decode is cached on the item and reused on later binds of the same
		// position.
		if (dto.bmp == null) {
			dto.bmp = BitmapFactory.decodeFile(dto.file.getPath(), options);
		}

		ImageView imgView = (ImageView) convertView
				.findViewById(R.id.album_image);
		imgView.setImageBitmap(dto.bmp);

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.album_check);

		// The listener is replaced before setChecked so that a recycled checkbox's state change
		// writes into this row's item, not into the item the view last showed.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DebugUtils.printDebug("i", "onCheckedChanged() " + isChecked);
				dto.isCheck = isChecked;
				if (mCheckListener != null) {
					mCheckListener.onCheck();
				}
			}
		});
		cb.setChecked(dto.isCheck);

		if (!isDelete) {
			cb.setVisibility(View.INVISIBLE);
		} else {
			cb.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public void setOnItemCheckListener(OnItemCheckListener listener) {
		mCheckListener = listener;
	}

	public interface OnItemCheckListener {
		public void onCheck();
	}
}

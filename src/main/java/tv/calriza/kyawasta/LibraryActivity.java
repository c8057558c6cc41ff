/*
 * Shows stamp templates for one series, drawn over a base image that init decodes from the file
 * path passed in the intent. Tapping a series in the horizontal list sets mSeriesId and rebuilds
 * both adapters, and tapping a grid cell opens ShareDialog for that item's icon. When the caller
 * marks the image as newly created and the face item list has at least two entries, init also
 * shows one prompt: the tweet prompt until its preference is set, then the review prompt. The
 * inner dialogs write their bitmap to one temp file through Common.saveLineTmpBitmap before
 * sharing it, and each action records an ArtLtvManager conversion.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;

import jp.ART.android.ArtAdManager;
import jp.ART.android.ArtLtvManager;

import tv.calriza.kyawasta.adapter.HorizontalListView;
import tv.calriza.kyawasta.adapter.StampItemAdapter;
import tv.calriza.kyawasta.adapter.StampSeriesAdapter;
import tv.calriza.kyawasta.db.ItemDto;
import tv.calriza.kyawasta.db.SeriesDto;
import tv.calriza.kyawasta.util.BitmapUtils;
import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.DebugUtils;

public class LibraryActivity extends Activity {
    /**
     * Series shown when the screen opens; mSeriesId starts here and changes only on a series tap.
     */
    private static final int BASE_SERIES_ID = 1;

	/* レイアウト */
	private HorizontalListView mGallery;
	private GridView mGridView;

	/* 内部状態 */
    private int mSeriesId = BASE_SERIES_ID;
	/**
	 * Decoded once in init from mFilename and reused by every adapter rebuild and prompt image;
	 * BitmapFactory.decodeFile yields null when the file can't be decoded.
	 */
	private Bitmap mBaseBmp;
	private String mFilename;
	/**
	 * True only when the caller passed image_create=true; a missing extra means false, which
	 * suppresses both prompt dialogs.
	 */
	private boolean mIsImageCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
		init();
	}

	/**
	 * Paired with activityStop in onStop so analytics records the span in which this screen is
	 * visible.
	 */
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }


	private void init() {
		// Intentから取得
		Intent intent = this.getIntent();
		mFilename = intent.getStringExtra("show_file_name");
		mIsImageCreate = intent.getBooleanExtra("image_create", false);
		
		// AdsTir用
		LinearLayout al = (LinearLayout)findViewById(R.id.adstir_banner_layout);
		al.addView(Common.getAdStirBanner(this));

		// 背景ベースとなるビットマップ
		mBaseBmp = BitmapFactory.decodeFile(mFilename);

		// シリーズ用ギャラリー
		mGallery = (HorizontalListView)findViewById(R.id.gallery);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				DebugUtils.printDebug("v", "ImageEdit bg series select id=" + id);
				HorizontalListView gallery = (HorizontalListView)parent;
			    // series_id is a String, so it must parse as a decimal int before it can key both
			    // adapters.
			    SeriesDto item = (SeriesDto)gallery.getItemAtPosition(position);
			    // ItemAdapterにセットする用にidをメンバ変数へ設定
			    LibraryActivity.this.mSeriesId = Integer.parseInt(item.series_id);
				// Rebuilding both adapters refreshes the series strip and switches the grid to the
				// chosen series' stamps.
				updateTabViews();
			}
		});

		// テンプレートのGrid
		mGridView = (GridView)findViewById(R.id.libgridView);
				
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				GridView gridView = (GridView)parent;
			    // ShareDialog receives item.icon as it is; no mixing with mBaseBmp happens on this
			    // path.
			    ItemDto item = (ItemDto)gridView.getItemAtPosition(position); 
			    // アイテムのアイコンを使ってダイアログ生成
				new ShareDialog(LibraryActivity.this, item.icon).show();
			}
		});

		// Must run before the prompt check below, because both prompts read grid position 0 from
		// the adapter set here.
		updateTabViews();

		// Example: with image_create=true and two face items, a first run shows the tweet prompt;
		// once the twitter preference is true, later runs show the review prompt until the review
		// preference is true, and after that neither appears.
		if( mIsImageCreate && (Common.getFaceItemList().length >= 2)) {
			// ツイッター
			if( Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.twitter", false ) == false) {
				// The prompt image mixes the first stamp of the current series with mBaseBmp on
				// white; the null check skips the prompt when no item comes back.
				ItemDto item = (ItemDto)mGridView.getItemAtPosition(0); 
				if( item != null ) {
					final TwitterDialog td = new TwitterDialog(this, BitmapUtils.createMixBitmap(this, mBaseBmp, item, Color.WHITE));
					// Not cancelable, so the back key can't dismiss it; only its close or tweet
					// button can.
					td.setCancelable(false);
					td.show();	
				}
			}
			else if( Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.review", false ) == false) {
				ItemDto item = (ItemDto)mGridView.getItemAtPosition(0);
				if( item != null ) {
					ReviewDialog rd = new ReviewDialog(this, BitmapUtils.createMixBitmap(this, mBaseBmp, item, Color.WHITE));
					rd.setCancelable(false);
					rd.show();	
				}
			}
					
		}
	}

	/**
	 * Creates fresh adapters on each call instead of updating the old ones; both are keyed by
	 * mSeriesId, and the item adapter also gets mBaseBmp.
	 */
	private void updateTabViews() {
		// シリーズ用
		StampSeriesAdapter sa = new StampSeriesAdapter(LibraryActivity.this, mSeriesId);
		mGallery.setAdapter(sa);
		// スタンプ一覧用
		StampItemAdapter sia = new StampItemAdapter(LibraryActivity.this, mSeriesId, mBaseBmp);
		mGridView.setAdapter(sia);
	}


	/**
	 * 戻るボタンイベント
	 * @param v
	 */
	public void onBackBtnCliked(View v) {
		LibraryActivity.this.finish();
	}
	
	/**
	 * Prompt asking the user to tweet; the twitter preference it sets is what stops init from
	 * showing it again.
	 */
	public class TwitterDialog extends Dialog {
		private final Bitmap mBmp;
		/**
		 * Mirrors the checkbox and is read only when close is tapped.
		 */
		public boolean isCheck;
		
		public TwitterDialog(Context context, Bitmap bmp) {
			super(context);
			mBmp = bmp;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to come before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_twitter);

			// 背景を透明に
			Window window = getWindow();
			// A transparent window background leaves only the layout's own drawables visible
			// around the content.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			Button b = (Button)findViewById(R.id.close_btn);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closing without the box ticked leaves the preference false, so the prompt
					// returns the next time init reaches it.
					if( isCheck )
						Common.savePreferenceVal(LibraryActivity.this, "tv.calriza.kyawasta.PREFERENCE.twitter", true);
					TwitterDialog.this.dismiss();
				}
			});
			
			CheckBox check = (CheckBox)findViewById(R.id.invisible_check);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isCheck = isChecked;
				}
			});
			
			ImageView iv = (ImageView)findViewById(R.id.stamp_view);
			iv.setImageBitmap(mBmp);

			ImageButton twitter_btn = (ImageButton)findViewById(R.id.twitter_btn);
			twitter_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 画像の保存
					Common.saveLineTmpBitmap(mBmp);
					Common.getSaveLineTmpFile();

					// The share page opens through ACTION_VIEW, and its text is the
					// twitter_post_msg string.
					String tUrl = "http://twitter.com/share?url="
					           + "https://play.google.com/store/apps/details?id=tv.calriza.kyawasta"
					           + "&text="
					           + getString(R.string.twitter_post_msg);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tUrl));

					LibraryActivity.this.startActivity(intent);
					// Posting marks the prompt as done whatever the checkbox state.
					Common.savePreferenceVal(LibraryActivity.this, "tv.calriza.kyawasta.PREFERENCE.twitter", true);
					ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
					ArtLtvManager ltv = new ArtLtvManager(ArtAd);
					// Each action sends its own conversion code with the same session key; the
					// code is what tells the actions apart.
					ltv.sendLtvConversion(760, "tv.calriza.kyawasta.PREFERENCE.sess");
					
					TwitterDialog.this.dismiss();
				}
			});
		}
	}
	
	/**
	 * Review prompt shown once the tweet prompt is done; closing leaves the review preference
	 * false, so only the review button stops it from reappearing.
	 */
	public class ReviewDialog extends Dialog {
		private final Bitmap mBmp;
		
		public ReviewDialog(Context context, Bitmap bmp) {
			super(context);
			mBmp = bmp;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_review);

			// 背景を透明に
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			Button b = (Button)findViewById(R.id.close_btn);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReviewDialog.this.dismiss();
				}
			});
			
			ImageView iv = (ImageView)findViewById(R.id.stamp_view);
			iv.setImageBitmap(mBmp);
			
			ImageButton review_btn = (ImageButton)findViewById(R.id.review_btn);
			review_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Opens Common.URL_MARKET through ACTION_VIEW, then sets the review preference
			        // to true before dismissing.
			        String url = Common.URL_MARKET;
			        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        LibraryActivity.this.startActivity(i);
					
			        Common.savePreferenceVal(LibraryActivity.this, "tv.calriza.kyawasta.PREFERENCE.review", true);
					ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
					ArtLtvManager ltv = new ArtLtvManager(ArtAd);
					ltv.sendLtvConversion(761, "tv.calriza.kyawasta.PREFERENCE.sess");

					ReviewDialog.this.dismiss();
				}
			});
		}

	}
	
	/**
	 * Share choices for one stamp bitmap; each button writes it to the shared temp file first, so
	 * the target app reads this stamp and not an earlier one.
	 */
	public class ShareDialog extends Dialog {
		private final Bitmap mShareBmp;
		
		public ShareDialog(Context context, Bitmap shareBmp) {
			super(context);
			mShareBmp = shareBmp;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_share_confirm);

			// 背景を透明に
			Window window = getWindow();
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			Button b = (Button)findViewById(R.id.close_btn);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShareDialog.this.dismiss();
				}
			});
			
			ImageView iv = (ImageView)findViewById(R.id.stamp_view);
			iv.setImageBitmap(mShareBmp);
			
			ImageButton btn = (ImageButton)findViewById(R.id.share_line_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ラインで送信
					final String packageName = "jp.naver.line.android";
					
					if( Common.isPackageInstalled(LibraryActivity.this, packageName) ) {
						ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
						ArtLtvManager ltv = new ArtLtvManager(ArtAd);
						ltv.sendLtvConversion(743, "tv.calriza.kyawasta.PREFERENCE.sess");
						// 画像の保存
						Common.saveLineTmpBitmap(mShareBmp);
						File uploadFile = Common.getSaveLineTmpFile();
				        String editUrl = "line://msg/image/" + uploadFile.getPath();
				        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(editUrl));
				        LibraryActivity.this.startActivity(intent);
					}
					else {
						Toast.makeText(LibraryActivity.this, ShareDialog.this.getContext().getResources()
								.getString(R.string.warning_line), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btn = (ImageButton)findViewById(R.id.share_kakao_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 一応保存
					Common.saveLineTmpBitmap(mShareBmp);
					// Unlike the first button, this one saves the bitmap before checking the
					// package, so the temp file is overwritten even when the app is missing.
					File uploadFile = Common.getSaveLineTmpFile();
					// 画像のパスを取得
					String editUrl = uploadFile.getPath();

					final String packageName = "com.kakao.talk";
					
					if( Common.isPackageInstalled(LibraryActivity.this, packageName) ) {
						ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
						ArtLtvManager ltv = new ArtLtvManager(ArtAd);
						ltv.sendLtvConversion(758, "tv.calriza.kyawasta.PREFERENCE.sess");

						// ACTION_SENDで投げる
						Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
						// 画像のタイプを設定
						intent.setType("image/png"); 
		                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(editUrl));
		                // setPackage restricts the ACTION_SEND to that single app.
		                intent.setPackage(packageName);				    
				        LibraryActivity.this.startActivity(intent);
					}
					else {
						Toast.makeText(LibraryActivity.this, ShareDialog.this.getContext().getResources()
								.getString(R.string.warning_kakao), Toast.LENGTH_SHORT).show();
					}
				}
			});
					
			btn = (ImageButton)findViewById(R.id.share_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 一応保存
					Common.saveLineTmpBitmap(mShareBmp);
					ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
					ArtLtvManager ltv = new ArtLtvManager(ArtAd);
					ltv.sendLtvConversion(759, "tv.calriza.kyawasta.PREFERENCE.sess");

					Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setType("image/png");
				    // Unrestricted ACTION_SEND of the temp file as image/png, so any app that
				    // accepts such a stream can receive it.
				    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Common.getSaveLineTmpFile()));
				    LibraryActivity.this.startActivity(shareIntent);
				}
			});
			
			// Same as share_btn apart from the conversion code; the locale check below decides
			// which of the two buttons' layouts is visible.
			btn = (ImageButton)findViewById(R.id.share_btn_en);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 一応保存
					Common.saveLineTmpBitmap(mShareBmp);
					ArtAdManager ArtAd = new ArtAdManager(LibraryActivity.this);
					ArtLtvManager ltv = new ArtLtvManager(ArtAd);
					ltv.sendLtvConversion(762, "tv.calriza.kyawasta.PREFERENCE.sess");

					Intent shareIntent = new Intent();
				    shareIntent.setAction(Intent.ACTION_SEND);
				    shareIntent.setType("image/png");
				    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Common.getSaveLineTmpFile()));
				    LibraryActivity.this.startActivity(shareIntent);
				}
			});

			// ja_layout and en_layout are exclusive: a Japanese locale shows the first, and every
			// other locale shows the second.
			if(Common.isLocalJa()) {
				findViewById(R.id.ja_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.en_layout).setVisibility(View.GONE);
			}else{
				findViewById(R.id.ja_layout).setVisibility(View.GONE);
				findViewById(R.id.en_layout).setVisibility(View.VISIBLE);
			}
		}

	}

}

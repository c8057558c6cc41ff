/*
 * Base class for the static text pages. Each subclass passes its title and body string ids to the
 * constructor, and onCreate sets them into one shared layout. Analytics tracking starts in onStart
 * and stops in onStop.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * A page opened from the settings: a header with the back button over the page's text.
 */
public abstract class PageActivity extends Activity {

	private final int mTitleId;
	private final int mTextId;

	/**
	 * Subclasses call this from their own no-argument constructor, which is the one Android uses
	 * to create the activity.
	 */
	protected PageActivity(int titleId, int textId) {
		mTitleId = titleId;
		mTextId = textId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);
		((TextView) findViewById(R.id.page_title)).setText(mTitleId);
		((TextView) findViewById(R.id.page_text)).setText(mTextId);
	}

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

	/**
	 * 戻るボタンイベント
	 * @param v
	 */
	public void onBackBtnCliked(View v) {
		finish();
	}
}

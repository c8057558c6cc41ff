/*
 * Settings screen whose init wires the push checkbox listener and the ad banner once. updateViews
 * runs on every onResume, reloading the checkbox from the stored push preference and hiding four
 * sections outside Japanese locales. The remaining handlers each open one screen or finish.
 */
package tv.calriza.kyawasta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import tv.calriza.kyawasta.util.Common;
import tv.calriza.kyawasta.util.GCMRegistUtils;

/**
 * Settings screen. The push checkbox stores "tv.calriza.kyawasta.PREFERENCE.push" and registers or
 * unregisters GCM to match.
 */
public class SettingActivity extends Activity {

	/**
	 * Set in init, which runs in onCreate before onResume calls updateViews, so it is non-null
	 * there.
	 */
	private CheckBox mPushCheckBox;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
		init();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	updateViews();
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


	private void init() {
		//プッシュ通知チェックボックス
		mPushCheckBox = (CheckBox)findViewById(R.id.setting_push_check);
		mPushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Also fires when updateViews calls setChecked with a value that differs from the
				// box's current state, so restoring the saved value can trigger registration or
				// unregistration.
				Common.savePreferenceVal(SettingActivity.this,
						"tv.calriza.kyawasta.PREFERENCE.push", isChecked);
				
				if( isChecked ) {
					GCMRegistUtils.registGCM(SettingActivity.this);
				}
				else {
					GCMRegistUtils.unregistGCM(SettingActivity.this);
				}
			}
		});
		
		
		// AdsTir用
		LinearLayout al = (LinearLayout)findViewById(R.id.adstir_banner_layout);
		al.addView(Common.getAdStirBanner(this));
	}
	
	private void updateViews() {
		// A missing preference defaults to true; for example, on a first visit the box becomes
		// checked, and if it was unchecked before, the listener saves true and calls registGCM.
		boolean pushCheck = Common.getPreferenceVal(this, "tv.calriza.kyawasta.PREFERENCE.push", true);
		mPushCheckBox.setChecked( pushCheck );
	    // 表示UIを日本国内のみにする。
		if(!Common.isLocalJa()){
			findViewById(R.id.gcm_layout).setVisibility(View.GONE);
			findViewById(R.id.info_layout).setVisibility(View.GONE);
			findViewById(R.id.help_layout).setVisibility(View.GONE);
			findViewById(R.id.contact_layout).setVisibility(View.GONE);
		}
	}

	public void onGoInfoClicked(View v) {
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	public void onGoHelpClicked(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	public void onGoPolicyClicked(View v) {
		Intent intent = new Intent(this, PolicyActivity.class);
		startActivity(intent);
	}

	public void onGoContactClicked(View v) {
		Intent intent = new Intent(this, ContactActivity.class);
		startActivity(intent);
	}

	/**
	 * 戻るボタンイベント
	 * @param v
	 */
	public void onBackBtnCliked(View v) {
		SettingActivity.this.finish();
	}
}

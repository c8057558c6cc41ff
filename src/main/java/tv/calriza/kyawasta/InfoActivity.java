/*
 * Shows the info page's title and text through PageActivity.
 */
package tv.calriza.kyawasta;

/**
 * お知らせ画面
 */
public class InfoActivity extends PageActivity {

	public InfoActivity() {
		super(R.string.info_title, R.string.info_text);
	}
}

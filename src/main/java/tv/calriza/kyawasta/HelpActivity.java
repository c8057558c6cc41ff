/*
 * Shows the help page's title and text through PageActivity.
 */
package tv.calriza.kyawasta;

/**
 * ヘルプ画面
 */
public class HelpActivity extends PageActivity {

	public HelpActivity() {
		super(R.string.help_title, R.string.help_text);
	}
}

/*
 * Shows the contact page's title and text through PageActivity.
 */
package tv.calriza.kyawasta;

/**
 * お問い合わせ画面
 */
public class ContactActivity extends PageActivity {

	public ContactActivity() {
		super(R.string.contact_title, R.string.contact_text);
	}
}

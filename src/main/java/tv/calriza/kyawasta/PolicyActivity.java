/*
 * Hands the policy title and text string resources to PageActivity's constructor and adds nothing
 * of its own.
 */
package tv.calriza.kyawasta;

/**
 * プライバシーポリシー画面
 */
public class PolicyActivity extends PageActivity {

	public PolicyActivity() {
		super(R.string.policy_title, R.string.policy_text);
	}
}

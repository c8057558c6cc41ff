/*
 * Progress dialog using a custom theme and layout. The one-argument constructor hides the support
 * text view, and the two-argument one shows the given text in it.
 */
package tv.calriza.kyawasta.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import tv.calriza.kyawasta.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.Theme_CustomProgressDialog);
        this.setContentView(R.layout.dialog_progress);
        TextView tv = (TextView) findViewById(R.id.support_text);
        // GONE also frees the text's space in the layout, unlike INVISIBLE.
        tv.setVisibility(View.GONE);
    }

    public CustomProgressDialog(Context context, String text) {
        super(context, R.style.Theme_CustomProgressDialog);
        this.setContentView(R.layout.dialog_progress);
        TextView tv = (TextView) findViewById(R.id.support_text);
        tv.setText(text);
    }

}

package pl.zalnozo.aztecreaderdemo.Views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import pl.zalnozo.aztecreaderdemo.R;

/**
 * Tells what the app is and links to its website; the caller decides how to open the address.
 */
public abstract class AboutDialog extends Dialog {
    public AboutDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_about);
        findViewById(R.id.websiteLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToWebsite(getContext().getString(R.string.website_url));
            }
        });
    }

    public abstract void navigateToWebsite(String url);
}

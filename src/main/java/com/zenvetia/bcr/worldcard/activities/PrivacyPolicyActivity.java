/*
 * Shows a privacy policy page in a WebView, choosing the page from the device locale's country,
 * with a button that closes the screen. The content is padded by window insets, and the WebView is
 * destroyed together with the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

public class PrivacyPolicyActivity extends Activity {

    /**
     * The constant <code>TAG</code>.
     */
    private static final String TAG = "PrivacyPolicyActivity";

    /**
     * The web view showing the privacy policy.
     */
    WebView mWebView = null;

    ImageButton mCloseBtn = null;
    String mUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.privacy);

        // Pads the root view by the combined system-bar and display-cutout insets so the page is
        // not drawn under them. Returning CONSUMED stops the insets from being passed on to child
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view,
                                                                               windowInsets
        ) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );
            view.setPadding(
                    insets.left,
                    insets.top,
                    insets.right,
                    insets.bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });
        mWebView = (WebView) this.findViewById(R.id.ime_help_view);
        mCloseBtn = (ImageButton) this.findViewById(R.id.help_close_button);

        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String country;
        mUrl = "https://docs.vendor.example/manual/Privacy_Policy";
        country = getResources().getConfiguration().locale.getCountry();
        // Country codes match without regard to case. CN selects the CHS page, TW or HK the CHT
        // page, JA, JP or JAP the JP page, KO, KR or KOR the KR page, and any other or empty
        // country the ENG page. For example, a zh_HK locale has country "HK" and loads the CHT
        // page.
        if (country.compareToIgnoreCase("CN") == 0) {
            mUrl = mUrl + "/Privacy_CHS.htm";
        } else if ((country.compareToIgnoreCase("TW") == 0) || (country.compareToIgnoreCase("HK") == 0)) {
            mUrl = mUrl + "/Privacy_CHT.htm";
        } else if ((country.compareToIgnoreCase("JA") == 0) || (country.compareToIgnoreCase("JP") == 0) || (country.compareToIgnoreCase("JAP") == 0)) {
            mUrl = mUrl + "/Privacy_JP.htm";
        } else if ((country.compareToIgnoreCase("KO") == 0) || (country.compareToIgnoreCase("KR") == 0) || (country.compareToIgnoreCase("KOR") == 0)) {
            mUrl = mUrl + "/Privacy_KR.htm";
        } else {
            mUrl = mUrl + "/Privacy_ENG.htm";
        }

        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sensor orientation request is applied again after each configuration change that
        // reaches this method.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Destroying the WebView releases its resources, and the field is nulled so a repeated
        // check sees no view.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }
}

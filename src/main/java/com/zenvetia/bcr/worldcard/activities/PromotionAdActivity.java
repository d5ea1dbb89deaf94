/*
 * Shows a promotional screen whose content is chosen after a background check: either a remote
 * page in a WebView, built from device, version, region and licence details, or four bundled
 * images, two of which open the in-app market screen. onCreate reads the launch extras into flags,
 * wires the two footer buttons and looks up the views. Only then does it start InitTask, whose
 * onPostExecute decides the content. The footer buttons store remind-later or never-remind values
 * in the default shared preferences, or open ActiveCodeFragment. That dialog checks an account and
 * a sixteen-character serial, registers them with a licence server on a worker thread, and posts
 * the result code to a main-thread Handler that updates the dialog and preferences.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.PromotionUtil;
import com.zenvetia.bcr.worldcard.utilities.ProtectionUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Views and flags are set in onCreate before InitTask starts. InitTask's onPostExecute reads them
 * on the main thread, and onDestroy cancels the task and frees the bitmaps and the WebView.
 */
public class PromotionAdActivity extends Activity {

    /**
     * Product value that getAdUrl sends for the main app. DOCK_AD_NAME replaces it when the
     * phonekit extra is set.
     */
    private static final String MAIN_AD_NAME = "worldcardmobile";
    private static final String DOCK_AD_NAME = "phonekit";

    private WebView mWebView;
    /**
     * Loading dialog shared by the WebView callbacks. Whichever callback ends loading first
     * dismisses it and sets it to null.
     */
    private ProgressDialog mProgressBar = null;
    /**
     * Holds the four info images. It is shown instead of the WebView only on InitTask's
     * bundled-image path.
     */
    private LinearLayout mImageLayout;
    /**
     * Container of the WebView, used only in onDestroy to detach it.
     */
    private LinearLayout mWebViewLayout;
    /**
     * Info image views. Only mInfo2 and mInfo4 get click handlers.
     */
    private ImageView mInfo1 = null;
    private ImageView mInfo2 = null;
    private ImageView mInfo3 = null;
    private ImageView mInfo4 = null;

    /**
     * Down-scaled decoded images for the info views, kept as fields so onDestroy can recycle them.
     */
    private Bitmap mBmp1 = null;
    private Bitmap mBmp2 = null;
    private Bitmap mBmp3 = null;
    private Bitmap mBmp4 = null;

    /**
     * Set from more_app_key. When true, InitTask loads the more-apps page whatever the check
     * result.
     */
    private boolean mIsMoreApp = false;
    /**
     * Set from manually_key. The remind button is hidden and skip only closes the screen.
     */
    private boolean mIsManually = false;
    /**
     * Set from paied_extra_key and read only when mIsPhoneKit is true, to pick the button labels
     * and what skip does.
     */
    private boolean mIsPaied = false;
    /**
     * Set from phonekit_extra_key. It switches the preference keys, the button roles and the ad
     * product ID, and it is required for the bundled-image path.
     */
    private boolean mIsPhoneKit = false;
    /**
     * The extra defaults to true. When false, it hides the button row only in the mode that is
     * neither manual nor phonekit.
     */
    private boolean mIsShowButton = false;

    /**
     * Kept so onDestroy can cancel it.
     */
    private InitTask mTask = null;

    /**
     * Runs the store check off the main thread, then builds the page on the main thread from the
     * flags and the check result.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is used only by the image-path condition in onPostExecute; the more-apps
            // branch ignores it.
            return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // More-apps mode loads the listing page whatever the check returned.
            if(mIsMoreApp)
            {
                // Show web view -> mWebView
                // Reload WebView
                mWebView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);

                // Wide viewport lets the page's viewport meta tag set the layout width. JavaScript
                // is turned on, and mixed content lets an HTTPS page load HTTP resources.
                WebSettings settings = mWebView.getSettings();
                if (settings != null) {
                    settings.setUseWideViewPort(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                // Shown before loading starts. Cancelling it only closes the dialog; the page
                // keeps loading.
                mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(R.string.Tip_app_read_data_wait));
                mProgressBar.setCancelable(true);
                // Created once and reused for every load error in this WebView.
                final AlertDialog getWarmDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDisplayZoomControls(true);
                // Keeps every followed link inside this WebView, by loading it here and returning
                // true, instead of handing it to another app.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // A finished page, an error and progress reaching 100 each try to dismiss
                        // the dialog. The first sets the field to null. Later attempts throw on
                        // the null field inside try, and the empty catch absorbs that.
                        try {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                        } finally {
                            mProgressBar = null;
                        }
                    }

                    // Clears the loading state the same way as onPageFinished, then shows the
                    // failure description in the shared alert. The OK button adds no action beyond
                    // closing it.
                    @Override
                    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
                    {
                        try
                        {
                            if (mProgressBar.isShowing())
                            {
                                mProgressBar.dismiss();
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            mProgressBar = null;
                        }

                        getWarmDialog.setMessage(description);
                        getWarmDialog.setButton(getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        getWarmDialog.show();
                    }
                });

                // Progress of 100 also counts as loaded, so whichever of this and onPageFinished
                // comes first closes the dialog.
                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        if (newProgress == 100) {
                            try {
                                if (mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressBar = null;
                            }
                        }
                    }
                });

                // Loads the query-string URL built from device, app edition, region and licence
                // state.
                mWebView.loadUrl(getMoreAppUrl(PromotionAdActivity.this));
            }
            else
            {
                // The bundled images need all four conditions: phonekit mode, a true check result,
                // a Taiwan time zone and edition 1. Missing any one falls back to the remote ad
                // page.
                int app_ver = VersionManager.getAppVersion(PromotionAdActivity.this);

                // 1: traditional Chinese version
                if (mIsPhoneKit && result && isTaiwanRegional() && app_ver == 1)
                {
                    mWebView.setVisibility(View.GONE);
                    mImageLayout.setVisibility(View.VISIBLE);

                    // Each image is decoded down to about screen width. A null decode is skipped,
                    // leaving that view unchanged.
                    mBmp1 = getScaledBitmap(R.drawable.viatalk_info_01);
                    mBmp2 = getScaledBitmap(R.drawable.viatalk_info_02);
                    mBmp3 = getScaledBitmap(R.drawable.viatalk_info_03);
                    mBmp4 = getScaledBitmap(R.drawable.viatalk_info_04);
                    if (mBmp1 != null)
                        mInfo1.setImageBitmap(mBmp1);
                    if (mBmp2 != null)
                        mInfo2.setImageBitmap(mBmp2);
                    if (mBmp3 != null)
                        mInfo3.setImageBitmap(mBmp3);
                    if (mBmp4 != null)
                        mInfo4.setImageBitmap(mBmp4);

                    // The second image opens the in-app market screen unconditionally.
                    mInfo2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startPPMarket();
                        }
                    });

                    // The fourth image repeats the Taiwan time-zone test at click time. If the
                    // device zone has changed since the page was built, it does nothing.
                    mInfo4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (isTaiwanRegional())
                            {
                                startPPMarket();
                            }
                        }
                    });
                }
                else
                {
                    // Show web view -> mWebView
                    // Reload WebView
                    mWebView.setVisibility(View.VISIBLE);
                    // Remote ad path. It uses the same WebView setup and loading-dialog handling
                    // as the more-apps branch but loads getAdUrl.
                    mImageLayout.setVisibility(View.GONE);

                    WebSettings settings = mWebView.getSettings();
                    if (settings != null) {
                        settings.setUseWideViewPort(true);
                        settings.setJavaScriptEnabled(true);
                        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                    }

                    mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(R.string.Tip_app_read_data_wait));
                    mProgressBar.setCancelable(true);

                    final AlertDialog alert_dialog = new AlertDialog.Builder(PromotionAdActivity.this).create();

                    mWebView.getSettings().setDisplayZoomControls(true);
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            try {
                                if (mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            } catch (Exception e) {
                            } finally {
                                mProgressBar = null;
                            }
                        }

                        @Override
                        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                            try
                            {
                                if (mProgressBar.isShowing())
                                {
                                    mProgressBar.dismiss();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            finally
                            {
                                mProgressBar = null;
                            }

                            alert_dialog.setMessage(description);
                            alert_dialog.setButton(getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alert_dialog.show();
                        }
                    });

                    mWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            if (newProgress == 100) {
                                try {
                                    if (mProgressBar.isShowing()) {
                                        mProgressBar.dismiss();
                                    }
                                } catch (Exception e) {
                                } finally {
                                    mProgressBar = null;
                                }
                            }
                        }
                    });

                    // The ad URL carries the product ID, so phonekit mode requests a different ad.
                    mWebView.loadUrl(getAdUrl(PromotionAdActivity.this));
                }
            }
        }
    }

    /**
     * Extras are read before the buttons are labelled. The views are looked up before InitTask
     * starts, because its onPostExecute uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advertisement_layout);

        // Pads the root view by the system-bar and display-cutout insets so content is not drawn
        // under them. It then consumes the insets so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            Insets statusBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );
            view.setPadding(
                    statusBars.left,
                    statusBars.top,
                    statusBars.right,
                    statusBars.bottom
            );
            return WindowInsetsCompat.CONSUMED;
        });

        Intent intent = getIntent();
        // With no intent, every flag keeps its field default. For mIsShowButton that default is
        // false, unlike the extra's default of true.
        if(intent != null)
        {
            mIsManually = intent.getBooleanExtra("manually_key", false);
            mIsMoreApp = intent.getBooleanExtra("more_app_key", false);
            mIsPhoneKit = intent.getBooleanExtra("phonekit_extra_key", false);
            mIsPaied = intent.getBooleanExtra("paied_extra_key", false);
            mIsShowButton = getIntent().getBooleanExtra("isShowButton", true);
        }

        // Remind later stores 0 under link_remind_me_later_key in phonekit mode, otherwise 5 under
        // remind_me_later_key. Skip uses -1 under the same keys to mean never remind.
        final Button remindButton = (Button) findViewById(R.id.ad_remind_button);
        remindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this).edit();
                if(mIsPhoneKit) {
                    edit.putInt("link_remind_me_later_key", 0);
                } else {
                    edit.putInt("remind_me_later_key", 5);
                }

                // commit writes synchronously, so it runs on a new thread to keep the click from
                // blocking. finish() does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        edit.commit();
                    }
                }).start();

                finish();
            }
        });

        // Skip depends on the mode. Manual closes the screen. Phonekit with purchase records
        // completion and closes. Phonekit without purchase opens the activation dialog and stays.
        // Any other case sets never remind and closes.
        final Button skipButton = (Button) findViewById(R.id.ad_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mIsManually)
                {
                    finish();
                }
                else if (mIsPhoneKit)
                {
                    if(mIsPaied) {
                        // 將 RemindMeLater 設定為 -1
                        AppPreferenceManager.getInstance().setPhoneKitADValue(PromotionAdActivity.this, true);
                        // These are the same three writes as a successful activation in
                        // ActiveCodeFragment's handler: ad value true, guide value 1 and
                        // link_remind_me_later_key set to -1.
                        AppPreferenceManager.getInstance().setGuideValue(PromotionAdActivity.this, 1);
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this).edit();
                        edit.putInt("link_remind_me_later_key", -1);
                        edit.commit();
                        finish();
                    } else {
                        // The screen stays open behind the dialog. A successful activation writes
                        // preferences but does not finish this activity.
                        ActiveCodeFragment registerFragment = new ActiveCodeFragment();
                        registerFragment.show(getFragmentManager(), "active_code");
                    }
                }
                else
                {
                    // Non-phonekit mode uses its own key, so the two remind settings are
                    // independent.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this).edit();
                    edit.putInt("remind_me_later_key", -1); // -1:no remind me, >0:remind me later.
                    edit.commit();
                    finish();
                }
            }
        });

        // Button labels follow the same mode order as the skip handler: manual first, then
        // phonekit, then the default mode.
        if (mIsManually)
        {
            remindButton.setVisibility(View.GONE);
            skipButton.setText(R.string.Ad_button_close);
        }
        else if(mIsPhoneKit)
        {
            if(mIsPaied)
            {
                remindButton.setText(R.string.Ad_active_code_no_purchase);
                skipButton.setText(R.string.Ad_active_code_purchased);
            }
            else
            {
                remindButton.setText(R.string.Ad_active_code_remind_me_later);
                skipButton.setText(R.string.Ad_active_code_input);
            }
        }
        else if (!mIsShowButton)
        {
            // Hides the whole button row, only in the default mode when isShowButton was false.
            LinearLayout adButton = (LinearLayout) findViewById(R.id.ad_button_linerlayout);
            adButton.setVisibility(View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.ad_webView);
        mImageLayout = (LinearLayout) findViewById(R.id.ad_viatalk_info_layout);
        mWebViewLayout = (LinearLayout) findViewById(R.id.ad_viatalk_webview_layout);

        mInfo1 = (ImageView) findViewById(R.id.ad_viatalk_info_image1);
        mInfo2 = (ImageView) findViewById(R.id.ad_viatalk_info_image2);
        mInfo3 = (ImageView) findViewById(R.id.ad_viatalk_info_image3);
        mInfo4 = (ImageView) findViewById(R.id.ad_viatalk_info_image4);

        // Started last, so onPostExecute finds every view already assigned.
        mTask = new InitTask();
        mTask.execute();
    }

    /**
     * Returns the exponent of the smallest power of two greater than base. The loop stops once
     * 2^(i-1) exceeds base. Traced: base 1 gives 1, 2 or 3 gives 2, 4 to 7 gives 3, and 8 gives 4.
     * getScaledBitmap calls it only with base above 0.
     */
    private int getMinPow(int base)
    {
        int i = 0;
        int common_base = 2;
        int tmp_base = (int) Math.pow(common_base, i);

        while(base >= tmp_base)
        {
            tmp_base = (int) Math.pow(common_base, i++);
        }

        return (i-1);
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The second decodes with a sample
     * size from getMinPow of the whole-number ratio of image width to screen width. A final step
     * shrinks the result to screen width if it is still wider. Example on a 1080-pixel screen: a
     * 3240-wide image gives ratio 3 and sample size 2, decodes to about 1620 wide, then scales by
     * about 0.67 to 1080. Images narrower than twice the screen get sample size 1 and skip the
     * final step.
     */
    private Bitmap getScaledBitmap(int resId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth without allocating pixels.
        options.inJustDecodeBounds = true;
        // 16-bit colour uses half the memory per pixel of ARGB_8888 for these four images.
        options.inPreferredConfig= Bitmap.Config.RGB_565;

        BitmapFactory.decodeResource(getResources(), resId, options);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int ratio = options.outWidth / width;
        int scale_size = (ratio > 0) ? getMinPow(ratio) : 1;

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale_size;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, options);

        // The resize runs only after subsampling. Scaling the height by the same factor keeps the
        // aspect ratio.
        if (bmp != null && scale_size != 1)
        {
            float ratio2 = (float)width / (float)bmp.getWidth();
            if (ratio2 < 1)
            {
                int h = (int)(bmp.getHeight() * ratio2);
                // Filtering is off, which favours speed over smoothness.
                bmp = Bitmap.createScaledBitmap(bmp, width, h, false);
            }
        }

        return bmp;
    }

    /**
     * The region comes from the default time-zone ID, not the locale. PromotionUtil maps the ID to
     * a code, and only TW counts.
     */
    private boolean isTaiwanRegional()
    {
        String devID = TimeZone.getDefault().getID();
        String regional = PromotionUtil.convertIDToCode(devID);

        return (regional.equals("TW")) ? true : false;
    }

    /**
     * Back first walks back through the WebView's history and closes the screen only when there is
     * none. Both branches consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (mWebView.canGoBack())
            {
                mWebView.goBack();
                return true;
            }
            else
            {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If InitTask has already finished, cancel has no effect. If not, AsyncTask skips
        // onPostExecute for a cancelled task, so the page is never built on a destroyed activity.
        if (mTask != null)
        {
            mTask.cancel(true);
        }

        // Recycles each decoded image and clears its reference so its pixel memory can be freed.
        if (mBmp1 != null)
        {
            mBmp1.recycle();
            mBmp1 = null;
        }

        if (mBmp2 != null)
        {
            mBmp2.recycle();
            mBmp2 = null;
        }

        if (mBmp3 != null)
        {
            mBmp3.recycle();
            mBmp3 = null;
        }

        if (mBmp4 != null)
        {
            mBmp4.recycle();
            mBmp4 = null;
        }

        // The WebView is removed from its container before being cleared and destroyed, so it is
        // no longer in the view tree when destroy runs.
        if (mWebView != null)
        {
            SuperStoreUtility.unbindDrawables(mWebView);
            mWebViewLayout.removeView(mWebView);
            mWebViewLayout.removeAllViews();

            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.destroy();
        }
    }

    /**
     * Builds the more-apps query string. HWV is "Android," plus the device model, OSV is the OS
     * release and SWV is the package versionName. lang-ver comes from the app edition: 0 eng, 1
     * cht, 2 jap, 3 ksc, any other value all. Regional comes from the time zone.
     */
    private String getMoreAppUrl(Context context)
    {
        String hw_info = "Android" + "," + android.os.Build.MODEL;
        String os_ver = android.os.Build.VERSION.RELEASE;
        String devID = TimeZone.getDefault().getID();
        String regional = PromotionUtil.convertIDToCode(devID);

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String apk_ver = packageInfo.versionName;

        int app_ver = VersionManager.getAppVersion(context);
        String lang_ver = "all";
        if(app_ver == 1) {
            lang_ver = "cht";
        } else if(app_ver == 2) {
            lang_ver = "jap";
        } else if(app_ver == 3) {
            lang_ver = "ksc";
        } else if(app_ver == 0) {
            lang_ver = "eng";
        }

        // paid is lite without a licence. With a licence, activation mode 1 gives active and any
        // other mode gives paid. ActiveCodeFragment stores mode 1 after a successful serial
        // registration.
        String paid = "lite";
        boolean isPurchased = ProtectionUtil.checkLicense(context);
        if(isPurchased)
        {
            int mode = AppPreferenceManager.getInstance().getActivationMode(context);
            if(mode == 1) {
                paid = "active";
            } else {
                paid = "paid";
            }
        }

        // Parameters are appended in a fixed order, each followed by & except the last.
        String ad_site = "https://mobile.vendor.example/indexmore.asp?HWV=" + hw_info + "&";
        ad_site = ad_site + "OSV=" + os_ver + "&";
        ad_site = ad_site + "Product=WCM" + "&";
        ad_site = ad_site + "SWV=" + apk_ver + "&";
        ad_site = ad_site + "lang-ver=" + lang_ver + "&";
        ad_site = ad_site + "Regional=" + regional + "&";
        ad_site = ad_site + "paid=" + paid;
        return ad_site;
    }

    /**
     * Builds the ad-page query string. Here SWV is the build time from SuperStoreUtility rather
     * than the versionName.
     */
    private String getAdUrl(Context context)
    {
        String os_ver = android.os.Build.VERSION.RELEASE;
        String regional = PromotionUtil.convertIDToCode(TimeZone.getDefault().getID());
        // lang-ver is the default locale's country code, such as TW or JP, not its language.
        String lang_ver = Locale.getDefault().getCountry();
        String app_ver = SuperStoreUtility.getBuildTime(context);
        // Phonekit mode swaps the product ID, which selects a different ad.
        String productID = MAIN_AD_NAME;
        if(mIsPhoneKit)
        {
            productID = DOCK_AD_NAME;
        }

        String ad_site = "https://mobile.vendor.example/index.asp?OSType=Android&OSV=" + os_ver + "&";
        ad_site = ad_site + "SWV=" + app_ver + "&";
        ad_site = ad_site + "Product=" + productID + "&";
        ad_site = ad_site + "lang-ver=" + lang_ver + "&";
        ad_site = ad_site + "Regional=" + regional;
        return ad_site;
    }

    /**
     * Opens PPMarketActivity on top of this screen, which stays in the back stack.
     */
    private void startPPMarket()
    {
        Intent it = new Intent();
        it.setClass(PromotionAdActivity.this, PPMarketActivity.class);
        startActivity(it);
    }

    /**
     * Static, so the framework can recreate it without an outer instance; it reaches the activity
     * only through getActivity(). State passes from onCreateDialog (views, default account) to
     * onStart (button wiring) to handleDialog (checks and registration).
     */
    public static class ActiveCodeFragment extends DialogFragment {
        /**
         * Google account names, filled in onCreateDialog for the spinner.
         */
        private ArrayList<String> mRegAccountNameList = new ArrayList<String>();
        private EditText mProduct_sn1 = null;
        private EditText mProduct_sn2 = null;
        private EditText mProduct_sn3 = null;
        private EditText mProduct_sn4 = null;
        /**
         * Set only when the device has no Google account. Otherwise it stays null and the spinner
         * supplies the account.
         */
        private EditText mEmailAccount = null;
        private TextView mErrorMessage = null;
        private LinearLayout mErrorMessageLayout = null;
        /**
         * Account sent with the serial: the first Google account by default, the spinner's choice,
         * or the typed email.
         */
        private String mSelectAccount = null;
        /**
         * The four 4-character groups joined into 16 characters once all of them pass the check.
         */
        private String mProductSN = "";
        /**
         * Shown while the worker thread registers, then closed and nulled at the end of that
         * thread.
         */
        private ProgressDialog mProgressDialog = null;

        /**
         * Swallows the IllegalStateException that showing can throw, such as after the activity's
         * state is saved, so the click simply shows no dialog.
         */
        @Override
        public void show(FragmentManager manager, String tag)
        {
            try
            {
                super.show(manager, tag);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * AlertDialog buttons exist only once the dialog is showing, so the positive button is
         * wired here. Setting the listener directly on the button replaces the builder's
         * auto-dismiss, so the dialog stays open to show check and server errors.
         */
        @Override
        public void onStart()
        {
            super.onStart();
            AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog != null)
            {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null)
                {
                    // Created on the main thread in onStart, so messages from the registration
                    // thread are handled on the main thread.
                    final Handler handler = new Handler()
                    {
                        @Override
                        public void handleMessage(Message aMsg)
                        {
                            // The error area becomes visible for every result, success included;
                            // on success the dialog is dismissed anyway.
                            mErrorMessageLayout.setVisibility(View.VISIBLE);
                            // result codes of the license server check
                            switch(aMsg.what)
                            {
                                // 1 and 3 match the worker's success test. They close the dialog
                                // and write the same completion preferences as the paid skip path.
                                case 1:
                                case 3:
                                    dialog.dismiss();
                                    AppPreferenceManager.getInstance().setPhoneKitADValue(getActivity(), true);
                                    AppPreferenceManager.getInstance().setGuideValue(getActivity(), 1);
                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                    edit.putInt("link_remind_me_later_key", -1);
                                    edit.commit();
                                    break;
                                case -11:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_sn_not_found);
                                    break;
                                case -25:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_device_not_found);
                                    break;
                                case -4:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_quota);
                                    break;
                                case -24:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_server);
                                    break;
                                case -3:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_licence_code);
                                    break;
                                case -2:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_account);
                                    break;
                                case -30:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_platform);
                                    break;
                                case -21:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_sn);
                                    break;
                                case -1:
                                    mErrorMessage.setText(R.string.Menu_active_code_error_unknow);
                                    break;
                                // Other codes show the error area with whatever text it already
                                // had.
                                default:
                                    break;
                            }
                        }
                    };
                    positiveButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Each press runs the whole check again, so a corrected entry can be
                            // sent without reopening the dialog.
                            handleDialog(handler);
                        }
                    });
                }
            }
        }

        /**
         * Checks run on the main thread and return early with a message at the first failure, in
         * order: network, then account, then serial. Only then does it show the progress dialog
         * and start the registration thread.
         */
        private void handleDialog(final Handler aHandler)
        {
            //called when positive button is pressed
            if (!NetworkUtil.isAvailable(getActivity()))
            {
                Toast.makeText(getActivity(), getResources().getString(R.string.Net_network_error_unavailable), Toast.LENGTH_LONG).show();
                return;
            }

            // define google account
            if (!AccountUtil.isExistGoogleAccount(getActivity()))
            {
                // Without a Google account, the typed email is the account. Otherwise
                // mSelectAccount keeps the spinner's value.
                if (mEmailAccount != null)
                {
                    mSelectAccount = mEmailAccount.getText().toString();
                }

                if (mSelectAccount == null || mSelectAccount.isEmpty())
                {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.Menu_active_code_error_account);
                    return;
                }
            }

            // define product sn
            if (mProduct_sn1 != null && mProduct_sn2 != null && mProduct_sn3 != null && mProduct_sn4 != null)
            {
                String sn1 = mProduct_sn1.getText().toString();
                String sn2 = mProduct_sn2.getText().toString();
                String sn3 = mProduct_sn3.getText().toString();
                String sn4 = mProduct_sn4.getText().toString();

                // Each group must be exactly 4 characters. All four empty gives the missing-serial
                // message; any other mix gives the invalid-serial message. Example: ABCD, EFGH,
                // IJKL, MNO fails the first test, is not all empty, and shows the invalid message.
                if (sn1.length() == 4 && sn2.length() == 4 && sn3.length() == 4 && sn4.length() == 4)
                {
                    mProductSN = sn1 + sn2 + sn3 + sn4;
                }
                else if (sn1.length() == 0 && sn2.length() == 0 && sn3.length() == 0 && sn4.length() == 0)
                {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.Menu_active_code_error_no_sn);
                    return;
                }
                else
                {
                    mErrorMessageLayout.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(R.string.Menu_active_code_error_sn);
                    return;
                }
            }
            else
            {
                // If any serial field is missing from the layout, it returns without a message.
                return;
            }

            // Indeterminate progress dialog; the worker thread dismisses it when done.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Tip_setting_active_code_message_activating), true);
            new Thread()
            {
                @Override
                public void run()
                {
                    // The device ID is the upper-cased Wi-Fi MAC address when there is no Google
                    // account; otherwise it is the upper-cased selected account.
                    String tmpDirPath = getActivity().getApplicationInfo().dataDir + "/";
                    String deviceID = "";
                    if (!AccountUtil.isExistGoogleAccount(getActivity()))
                    {
                        String phoneIMEI = PPLicenseChecker.getWifiMacAddress(getActivity());
                        if (phoneIMEI != null)
                        {
                            deviceID = phoneIMEI.toUpperCase();
                        }
                    }
                    else
                    {
                        deviceID = mSelectAccount.toUpperCase();
                    }

                    String productACCOUNT = mSelectAccount;
                    String productSN = mProductSN;
                    // Registration runs only when the account, serial and device ID are all
                    // non-empty.
                    if (productACCOUNT.length() > 0 && productSN.length() > 0 && deviceID.length() > 0)
                    {
                        String urlPara = PPLicenseChecker.getUrlData("register", productSN, deviceID, 2, productACCOUNT);
                        PPLicenseChecker checker = new PPLicenseChecker();
                        String url = "https://sw-license.vendor.example/Register/PPRManage.dll?v=100&dt=YOUR_DT_TOKEN";
                        // Blocking network call on this worker thread, with the app's data
                        // directory passed as the checker's working path.
                        int retCode = checker.doServerChecker(getActivity(), url, urlPara, deviceID, tmpDirPath);
                        // 1 and 3: activation accepted
                        if (retCode == 1 || retCode == 3)
                        {
                            // save activation date
                            String activationDate = DateTimeUtil.getActivationDateInfo();
                            // Activation details are saved before the result is posted, so they
                            // are written by the time the handler's success branch runs. Mode 1
                            // later makes getMoreAppUrl report active when the licence check
                            // passes.
                            AppPreferenceManager.getInstance().setActivationDate(getActivity(), activationDate);
                            AppPreferenceManager.getInstance().setActivationCode(getActivity(), productSN);
                            // The stored account is the device ID, not the typed or selected
                            // account as entered.
                            AppPreferenceManager.getInstance().setActivationAccount(getActivity(), deviceID);
                            AppPreferenceManager.getInstance().setActivationMode(getActivity(), 1);
                        }
                        // Every code from the checker, success or error, goes to the handler,
                        // which picks the message.
                        Message msg = new Message();
                        msg.what = retCode;
                        aHandler.sendMessage(msg);
                    }
                    else
                    {
                        // An empty device ID is tested before an empty account, so it decides the
                        // message when both are empty.
                        if (deviceID == null || deviceID.length() == 0)
                        {
                            mErrorMessageLayout.setVisibility(View.VISIBLE);
                            mErrorMessage.setText(R.string.Menu_active_code_error_sn);
                        }
                        else if (productACCOUNT == null || productACCOUNT.length() == 0)
                        {
                            mErrorMessageLayout.setVisibility(View.VISIBLE);
                            mErrorMessage.setText(R.string.Menu_active_code_error_account);
                        }
                    }

                    // Runs on every path, closing the progress dialog whether or not registration
                    // ran.
                    try
                    {
                        if (mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        mProgressDialog = null;
                    }
                }
            }.start();
        }

        /**
         * Picks the layout by whether a Google account exists: register with an account spinner,
         * or register_cn with an email field. It then links the activation-code text, finds the
         * error views and chains the four serial fields. The positive button gets a null listener
         * here and its real one in onStart.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.register, null);

            // Google Account
            if (!AccountUtil.isExistGoogleAccount(getActivity()))
            {
                // In this case the layout inflated above is discarded.
                layout = (LinearLayout)inflater.inflate(R.layout.register_cn, null);
                mEmailAccount = (EditText) layout.findViewById(R.id.product_account);
            }
            else
            {
                mRegAccountNameList.clear();
                AccountUtil.getGoogleAccounts(getActivity(), mRegAccountNameList);
                Spinner accountSpinner = (Spinner) layout.findViewById(R.id.account_spinner);
                if (accountSpinner != null)
                {
                    accountSpinner.setFocusable(false);
                    // With no accounts, the spinner stays empty and mSelectAccount keeps its
                    // previous value, which is null on a new fragment.
                    if (accountSpinner != null && mRegAccountNameList.size() > 0)
                    {
                        mSelectAccount = mRegAccountNameList.get(0);
                        ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(
                                getActivity(), android.R.layout.simple_spinner_item, mRegAccountNameList);
                        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        accountSpinner.setAdapter(accountAdapter);
                        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                        {
                            public void onItemSelected(AdapterView aParent, View aView, int aPosition, long aID)
                            {
                                // Keeps the account in step with the user's choice for
                                // handleDialog.
                                mSelectAccount = aParent.getSelectedItem().toString();
                            }

                            public void onNothingSelected(AdapterView aParent)
                            {
                            }
                        });
                    }
                }
            }

            // define url
            if (layout != null)
            {
                TextView htmlText = (TextView) layout.findViewById(R.id.get_activation_code);
                if (htmlText != null)
                {
                    //Linkify the text
                    String text = "<a href=\"" + AccountUtil.getActiveCodeUrl(getActivity()) + "\">" + getActivity().getResources().getString(R.string.Menu_active_code_hint) + "</a>";

                    // Html.fromHtml renders the anchor as styled link text.
                    htmlText.setText(Html.fromHtml(text));

                    //Open the link in the browser on click
                    htmlText.setClickable(true);
                    // A plain click opens the same URL with an ACTION_VIEW intent, handled by
                    // whatever app takes that URL.
                    htmlText.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            String url = AccountUtil.getActiveCodeUrl(getActivity());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                }
            }

            // Shared with handleDialog, the handler and the worker thread for showing errors.
            mErrorMessageLayout = (LinearLayout) layout.findViewById(R.id.active_code_error_layout);
            mErrorMessage = (TextView) layout.findViewById(R.id.active_code_error_message);

            mProduct_sn1 = (EditText) layout.findViewById(R.id.product_sn1);
            if (mProduct_sn1 != null)
            {
                mProduct_sn1.requestFocus();
                // Typing the fourth character moves focus to the next group. The length is read
                // after the change.
                mProduct_sn1.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String sn = s.toString();
                        if (sn.length() == 4)
                        {
                            mProduct_sn2.requestFocus();
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                    }
                });
            }
            // The watchers refer to later fields such as mProduct_sn3, which are assigned below.
            // They only run on typing, after all four are set.
            mProduct_sn2 = (EditText) layout.findViewById(R.id.product_sn2);
            if (mProduct_sn2 != null)
            {
                mProduct_sn2.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String sn = s.toString();
                        if (sn.length() == 4)
                        {
                            mProduct_sn3.requestFocus();
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    // Emptying a group moves focus back to the previous one, so backspace flows
                    // across the groups.
                    public void afterTextChanged(Editable s)
                    {
                        String sn = s.toString();
                        if (sn.length() == 0)
                        {
                            mProduct_sn1.requestFocus();
                        }
                    }
                });
            }
            mProduct_sn3 = (EditText) layout.findViewById(R.id.product_sn3);
            if (mProduct_sn3 != null)
            {
                mProduct_sn3.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String sn = s.toString();
                        if (sn.length() == 4)
                        {
                            mProduct_sn4.requestFocus();
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                        String sn = s.toString();
                        if (sn.length() == 0)
                        {
                            mProduct_sn2.requestFocus();
                        }
                    }
                });
            }
            // The last group only moves focus backward, since there is no next field.
            mProduct_sn4 = (EditText) layout.findViewById(R.id.product_sn4);
            if (mProduct_sn4 != null)
            {
                mProduct_sn4.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    public void afterTextChanged(Editable s)
                    {
                        String sn = s.toString();
                        if (sn.length() == 0)
                        {
                            mProduct_sn3.requestFocus();
                        }
                    }
                });
            }

            // The positive listener is null here because onStart installs its own; the negative
            // button just dismisses.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_active_code_title)
                    .setView(layout)
                    .setPositiveButton(R.string.Menu_active_code_button_send, null)
                    .setNegativeButton(R.string.Menu_active_code_button_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        // Back dismisses the dialog. Search and menu keys are consumed so they do
                        // nothing while it is open. Other keys pass through.
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                dialog.dismiss();
                                return true;
                            }
                            else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
                            {
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
        }
    }
}

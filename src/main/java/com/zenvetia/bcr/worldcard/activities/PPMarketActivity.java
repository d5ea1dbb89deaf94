/*
 * Runs a four-screen order wizard inside one ViewAnimator. The screens are customer and invoice
 * details, a convenience-store number looked up with an embedded web page, a read-only summary,
 * and a completion message. Input is gathered into one PPMarketOrder.Builder that is kept across
 * screen changes, so returning to the first screen refills its fields from the builder. mViewIndex
 * is kept equal to the animator's displayed child, because initUI uses it to decide which screen
 * to wire up; each move changes both and then calls initUI. The summary screen turns the builder
 * into an order, and a background OrderTask encodes and sends it, moving to the last screen only
 * when the send succeeds.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.superstore.PPMarketOrder;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

@SuppressWarnings("deprecation")
public class PPMarketActivity extends Activity {
    /**
     * Gates the log helper; while false, log calls produce no output.
     */
    private static boolean DEBUG = false;
    private static String TAG = "PPMarketActivity";

    /**
     * Holds the four step views as children 0 to 3, in the order onCreate adds them.
     */
    private ViewAnimator viewAnimator;
    private View mStep1View, mStep2View, mStep3View, mStep4View;
    /**
     * Index of the step on screen, from 0 for the first screen to 3 for the last; initUI switches
     * on it, and every navigation path updates it next to the matching showNext or showPrevious
     * call.
     */
    private int mViewIndex = 0;
    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; each id maps to one dialog,
     * either a picker or a one-button warning.
     */
    public static final int PP_Market_Product_Count = 1;
    public static final int PP_Market_Customer_Name_Empty = 2;
    public static final int PP_Market_Customer_Phone_Format_Error = 3;
    public static final int PP_Market_Business_Number_Format_Error = 4;
    public static final int PP_Market_Business_Title_Empty = 5;
    public static final int PP_Market_Family_Store_Number_Empty = 6;
    public static final int PP_Market_Is_Need_Business = 7;
    public static final int PP_Market_Send_Order_fail = 8;

    private PopupWindow mExplanationPw;
    private EditText mCustomerName;
    private EditText mCustomerPhone;
    private EditText mBusinessNumberEditText;
    private EditText mBusinessNameEditText;
    private EditText mFamilyStoreNumberEditText;
    private TextView mProductTotalPriceTextView;
    private EditText mNoteEditText;
    private CheckBox mTreatyCheckBox;
    private LinearLayout mBusinessNumberLayout;
    private LinearLayout mBusinessNameLayout;
    private Button mStep1NextBtn;
    private Button mBusinessNumberBtn;
    private Button mProductCountBtn;
    private Button mNoteBtn;
    /**
     * Choices for the product-count picker, filled once with "1", "2" and "3" and parsed back to
     * integers when one is picked.
     */
    private CharSequence[] mItems;
    /**
     * Collects the order across steps; it is created lazily in initStep1Views and kept for the
     * activity's lifetime, so edits survive moving between screens.
     */
    private PPMarketOrder.Builder mOrderBuilder;

    // Family store
    private ProgressDialog mLoadingPd;
    /**
     * Shows the store-search page on step two; its client shows and hides mLoadingPd around each
     * page load.
     */
    private WebView mFamilyStoreWebView;

    // Order Summary
    private PPMarketOrder mMarketOrder;
    /**
     * True while an OrderTask is running, so repeated taps on the summary's confirm button do not
     * start a second send.
     */
    private boolean mIsOrderSending = false;
    // ///////////////////////////////////////////////////////////
    // Override Methods
    // ///////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The animator itself becomes the content view; steps are switched with showNext and
        // showPrevious inside this one activity.
        viewAnimator = new ViewAnimator(this);

        mStep1View = View.inflate(this, R.layout.pp_market_step1_layout, null);
        mStep2View = View.inflate(this, R.layout.pp_market_step2_layout, null);
        mStep3View = View.inflate(this, R.layout.pp_market_step3_layout, null);
        mStep4View = View.inflate(this, R.layout.pp_market_step4_layout, null);
        // Fills the unit-price label with PPMarketOrder.PRICE once; the null check lets a layout
        // without this view skip it.
        TextView mProductTotalPriceTextView = (TextView) mStep1View.findViewById(R.id.pp_market_product_unit_price);
        if (mProductTotalPriceTextView != null) {
            mProductTotalPriceTextView.setText(String.format(getResources().getString(R.string.Ad_pp_market_product_unit_price), PPMarketOrder.PRICE));
        }

        // This looks up the view that initStep1Views later stores as the total-price field and
        // seeds it with a text formatted from the unit price, so before any count is picked it
        // shows the price of one item.
        TextView mProductPriceTitleTextView = (TextView) mStep1View.findViewById(R.id.ppmarket_product_total_price_textview);
        if (mProductPriceTitleTextView != null) {
            mProductPriceTitleTextView.setText(String.format(getResources().getString(R.string.Ad_pp_market_unit_price), PPMarketOrder.PRICE));
        }

        viewAnimator.addView(mStep1View);
        viewAnimator.addView(mStep2View);
        viewAnimator.addView(mStep3View);
        viewAnimator.addView(mStep4View);
        // The same pair of animations is used for forward and backward moves: the incoming view
        // slides in from the left and the outgoing one slides out to the right.
        viewAnimator.setInAnimation(this, android.R.anim.slide_in_left);
        viewAnimator.setOutAnimation(this, android.R.anim.slide_out_right);
        setContentView(viewAnimator);

        // Always starts on step one. onResume also calls initUI, so on launch step one is wired
        // twice, each time re-reading views, rebinding listeners and refilling fields from the
        // builder.
        mViewIndex = 0;
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rewires whichever step is showing when the activity returns to the foreground. On step
        // two this reloads the store page, and on step three it creates a new order from the
        // builder.
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewIndex = 0;
    }

    // ///////////////////////////////////////////////////////////
    // Private Methods
    // ///////////////////////////////////////////////////////////
    private void initUI() {
        // Dispatches on mViewIndex to the setup method of the visible step; values outside 0 to 3
        // do nothing.
        switch (mViewIndex) {
        case 0:
            initStep1Views();
            break;
        case 1:
            initStep2Views();
            break;
        case 2:
            initStep3Views();
            break;
        case 3:
            initStep4Views();
            break;
        default:
            break;
        }
    }

    private void initStep1Views() {
        // Lazy creation keeps an existing builder, so coming back from the summary through Modify
        // keeps everything entered.
        if (mOrderBuilder == null) {
            mOrderBuilder = new PPMarketOrder.Builder();
        }

        // Built only once; for example index 0 holds "1" and index 2 holds "3".
        if (mItems == null) {
            mItems = new CharSequence[3];
            for (int i = 0; i < mItems.length; i++) {
                mItems[i] = String.valueOf(i+1);
            }
        }

        // Sizes the header image to the full screen width at a 6:1 ratio; a 720-pixel-wide display
        // gives a 120-pixel-high banner. Each step repeats this.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ImageView titleBgImgView = (ImageView) mStep1View.findViewById(R.id.pp_market_title_bg);
        titleBgImgView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 6));

        // Button Cancel and Next
        Button cancelBtn = (Button) mStep1View.findViewById(R.id.ppmarket_step1_cancel);
        mStep1NextBtn = (Button) mStep1View.findViewById(R.id.ppmarket_step1_next);
        // Both buttons share mBtnListener, which dispatches on the view id.
        cancelBtn.setOnClickListener(mBtnListener);
        mStep1NextBtn.setOnClickListener(mBtnListener);

        // Product Count
        mProductCountBtn = (Button) mStep1View.findViewById(R.id.ppmarket_product_count_button);
        // Shows the builder's current count, so a value picked earlier reappears after returning
        // to this screen.
        mProductCountBtn.setText(String.valueOf(mOrderBuilder
                .getProductCount()));
        mProductCountBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(PP_Market_Product_Count);
            }
        });

        // Kept in a field so the count dialog can update the total after a pick.
        mProductTotalPriceTextView = (TextView) mStep1View.findViewById(R.id.ppmarket_product_total_price_textview);

        // Customer Info
        mCustomerName = (EditText) mStep1View.findViewById(R.id.ppmarket_customer_name_editText);
        // Each text field is refilled only when the builder holds a non-empty value; otherwise the
        // field keeps what the layout gives it.
        if (mOrderBuilder.getCustomerName() != null
                && mOrderBuilder.getCustomerName().length() > 0) {
            mCustomerName.setText(mOrderBuilder.getCustomerName());
        }
        mCustomerPhone = (EditText) mStep1View.findViewById(R.id.ppmarket_customer_phone_editText);
        if (mOrderBuilder.getCustomerPhone() != null
                && mOrderBuilder.getCustomerPhone().length() > 0) {
            mCustomerPhone.setText(mOrderBuilder.getCustomerPhone());
        }

        // Business info
        mBusinessNumberEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_business_number_editText);
        mBusinessNameEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_business_name_editText);
        mBusinessNumberLayout = (LinearLayout) mStep1View.findViewById(R.id.ppmarket_business_number_layout);
        if (mOrderBuilder.getBusinessNumber() != null
                && mOrderBuilder.getBusinessNumber().length() > 0) {
            mBusinessNumberEditText.setText(mOrderBuilder.getBusinessNumber());
        }
        mBusinessNameLayout = (LinearLayout) mStep1View.findViewById(R.id.ppmarket_business_name_layout);
        if (mOrderBuilder.getBusinessTitle() != null
                && mOrderBuilder.getBusinessTitle().length() > 0) {
            mBusinessNameEditText.setText(mOrderBuilder.getBusinessTitle());
        }
        mBusinessNumberBtn = (Button) mStep1View.findViewById(R.id.ppmarket_business_number_button);
        mBusinessNumberBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker's choice sets the builder's flag and calls updateBusinessNumberLayout
                // to show or hide the invoice rows.
                showDialog(PP_Market_Is_Need_Business);
            }
        });
        // Applies the builder's current flag so the invoice rows match it whenever the screen is
        // rebuilt.
        updateBusinessNumberLayout();

        // Note info
        mNoteBtn = (Button) mStep1View.findViewById(R.id.ppmarket_insert_note_button);
        mNoteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Tapping the note button swaps it for the note field; saveOrder reads the field's
                // content on Next whether or not it is visible.
                mNoteBtn.setVisibility(View.GONE);
                mNoteEditText.setVisibility(View.VISIBLE);
            }
        });
        mNoteEditText = (EditText) mStep1View.findViewById(R.id.ppmarket_note_editText);
        // A saved non-empty note keeps the field open and filled; otherwise the button is shown
        // and the field hidden.
        if (mOrderBuilder.getNote() != null
                && mOrderBuilder.getNote().length() > 0) {
            mNoteBtn.setVisibility(View.GONE);
            mNoteEditText.setVisibility(View.VISIBLE);
            mNoteEditText.setText(mOrderBuilder.getNote());
        } else {
            mNoteBtn.setVisibility(View.VISIBLE);
            mNoteEditText.setVisibility(View.GONE);
        }

        // Explanation info
        Button explanationBtn = (Button) mStep1View.findViewById(R.id.ppmarket_explanation_button);
        explanationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Builds a new popup on each tap. It is 50 pixels smaller than the step view in
                // each dimension and placed 25 pixels from the left and 50 from the top, so the
                // step view must already be laid out for its size to be meaningful.
                String explanationString = getString(R.string.Ad_pp_market_explanation_content);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupLayoutView = inflater.inflate(R.layout.pp_market_expanation_layout, null);
                TextView explanationTextView = (TextView) popupLayoutView.findViewById(R.id.pp_market_explanation_content_textview);
                explanationTextView.setText(explanationString);
                Button closeBtn = (Button) popupLayoutView.findViewById(R.id.pp_market_explanation_button);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Dismisses the popup and clears the field, so the next tap creates a new
                        // one.
                        if ( mExplanationPw.isShowing() ) {
                            mExplanationPw.dismiss();
                        }
                        mExplanationPw = null;
                    }
                });
                mExplanationPw = new PopupWindow(popupLayoutView,
                        mStep1View.getWidth() - 50, mStep1View.getHeight() - 50);
                mExplanationPw.showAtLocation(mStep1View, Gravity.LEFT | Gravity.TOP, 25, 50);
            }
        });

        // Treaty info
        mTreatyCheckBox = (CheckBox) findViewById(R.id.ppmarket_treaty_checkbox);
        mTreatyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                // Next is enabled only while the agreement box is checked, and its text colour
                // follows the same state.
                mStep1NextBtn.setEnabled(isChecked);
                if (!isChecked) {
                    mStep1NextBtn.setTextColor(getResources().getColor(R.color.pp_market_button_text_disable_color));
                } else {
                    mStep1NextBtn.setTextColor(getResources().getColor(R.color.pp_market_button_text_color));
                }
            }
        });

        // Sets the starting enabled state, since the listener fires only on later changes.
        mStep1NextBtn.setEnabled(mTreatyCheckBox.isChecked());
    }

    private void initStep2Views() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ImageView titleBgImgView = (ImageView) mStep2View.findViewById(R.id.pp_market_title_bg);
        titleBgImgView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 6));
        Button mCancelBtn = (Button) mStep2View.findViewById(R.id.ppmarket_step2_cancel);
        Button mNextBtn = (Button) mStep2View.findViewById(R.id.ppmarket_step2_next);
        mCancelBtn.setOnClickListener(mBtnListener);
        mNextBtn.setOnClickListener(mBtnListener);

        // Passes bold, coloured HTML tags as format arguments so that part of the title is
        // highlighted, then renders the result with Html.fromHtml.
        String familyStoreTitleString = String.format(
                getString(R.string.Ad_pp_market_family_store_title), "<b><font color='#7E0000'>", "</font></b>");
        log("familyStoreTitleString = " + familyStoreTitleString);
        TextView familyStoreTitle = (TextView) mStep2View.findViewById(R.id.ppmarket_family_store_number_title);
        familyStoreTitle.setText(Html.fromHtml(familyStoreTitleString));
        mFamilyStoreNumberEditText = (EditText) mStep2View.findViewById(R.id.ppmarket_family_store_number_editText);
        mFamilyStoreWebView = (WebView) mStep2View.findViewById(R.id.ppmarket_family_store_number_webView);

        // The loading dialog is created once and reused for every page load.
        if (mLoadingPd == null) {
            mLoadingPd = new ProgressDialog(this);
        }
        mLoadingPd.setMessage(getString(R.string.Ad_pp_common_loading));
        mLoadingPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A wide viewport with overview mode makes the page fit the screen width, and JavaScript
        // is turned on for the page.
        WebSettings webSettings = mFamilyStoreWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        // Shows the spinner when a page starts and hides it when it finishes; the isShowing checks
        // stop a second show when several starts arrive before a finish.
        mFamilyStoreWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                super.onPageStarted(view, url, bitmap);
                if (!mLoadingPd.isShowing()) {
                    mLoadingPd.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mLoadingPd.isShowing()) {
                    mLoadingPd.dismiss();
                }
            }
        });

        // Nothing is read back from the page; the number the order uses is whatever is typed into
        // mFamilyStoreNumberEditText.
        mFamilyStoreWebView.loadUrl("http://www.family.com.tw/mobile/wtb/shop_search.aspx ");
    }

    private void initStep3Views() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ImageView titleBgImgView = (ImageView) mStep3View.findViewById(R.id.pp_market_title_bg);
        titleBgImgView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 6));
        Button modifyBtn = (Button) mStep3View.findViewById(R.id.ppmarket_step3_modify);
        Button nextBtn = (Button) mStep3View.findViewById(R.id.ppmarket_step3_next);
        modifyBtn.setOnClickListener(mBtnListener);
        nextBtn.setOnClickListener(mBtnListener);

        TextView productNameTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_product_name);
        TextView productCountTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_product_count);
        TextView totalPriceTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_total_price);
        TextView customerNameTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_customer_name);
        TextView customerPhoneTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_customer_phone);
        TextView businessNumberTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_business_number);
        TextView businessTitleTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_business_title);
        TextView familyStoreNumberTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_family_store_number);
        TextView noteTextView = (TextView) mStep3View.findViewById(R.id.ppmarket_order_note);

        // Create Order
        mMarketOrder = mOrderBuilder.create();
        productNameTextView.setText(mMarketOrder.getProductName());
        productCountTextView.setText(String.valueOf(mMarketOrder.getProductCount()));
        totalPriceTextView.setText(String.valueOf(mMarketOrder.getProductTotalPrice()));
        customerNameTextView.setText(mMarketOrder.getCustomerName());
        customerPhoneTextView.setText(mMarketOrder.getCustomerPhone());
        familyStoreNumberTextView.setText(mMarketOrder.getFamilyStoreNumber());
        businessNumberTextView.setText(mMarketOrder.getBusinessNumber());
        businessTitleTextView.setText(mMarketOrder.getBusinessTitle());
        noteTextView.setText(mMarketOrder.getNote());

        // Hide the layout when the data is empty.
        if (mMarketOrder.getBusinessNumber().length() == 0) {
            mStep3View.findViewById(R.id.ppmarket_order_business_number_layout).setVisibility(View.GONE);
        } else {
            mStep3View.findViewById(R.id.ppmarket_order_business_number_layout).setVisibility(View.VISIBLE);
        }
        if (mMarketOrder.getBusinessTitle().length() == 0) {
            mStep3View.findViewById(R.id.ppmarket_order_business_title_layout).setVisibility(View.GONE);
        } else {
            mStep3View.findViewById(R.id.ppmarket_order_business_title_layout).setVisibility(View.VISIBLE);
        }
        if (mMarketOrder.getNote().length() == 0) {
            mStep3View.findViewById(R.id.ppmarket_order_note_layout).setVisibility(View.GONE);
        } else {
            mStep3View.findViewById(R.id.ppmarket_order_note_layout).setVisibility(View.VISIBLE);
        }
    }

    private void initStep4Views() {
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ImageView titleBgImgView = (ImageView) mStep4View.findViewById(R.id.pp_market_title_bg);
        titleBgImgView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, screenWidth / 6));
        TextView message1 = (TextView) mStep4View.findViewById(R.id.pp_finish_message_textview);
        // Reads count and total from mMarketOrder, so this step needs initStep3Views to have run
        // first, which the forward-only path to this screen ensures.
        String msgString1 = String.format(getString(R.string.Ad_pp_finish_message_1), mMarketOrder.getProductCount() , mMarketOrder.getProductTotalPrice());
        message1.setText(msgString1);

        Button finishBtn = (Button) mStep4View.findViewById(R.id.ppmarket_step4_finish);
        finishBtn.setOnClickListener(mBtnListener);
    }

    private void updateBusinessNumberLayout() {
        // Shows or hides both invoice rows together and gives the button the caption of the
        // matching choice.
        boolean isNeedBusinessNumber = mOrderBuilder.getIsNeedBusinessNumber();
        if (isNeedBusinessNumber) {
            mBusinessNumberLayout.setVisibility(View.VISIBLE);
            mBusinessNameLayout.setVisibility(View.VISIBLE);
            mBusinessNumberBtn.setText(R.string.Ad_pp_market_business_number);
        } else {
            mBusinessNumberLayout.setVisibility(View.GONE);
            mBusinessNameLayout.setVisibility(View.GONE);
            mBusinessNumberBtn.setText(R.string.Ad_pp_market_no_business_number);
        }
    }

    private void saveOrder() {
        // Copies every step-one field into the builder before validation; the product name comes
        // from a string resource, not from user input.
        mOrderBuilder.setProductName(getString(R.string.Ad_store_product_name));
        // The button text is set only from the builder count or from an mItems entry, so it parses
        // as an integer here.
        mOrderBuilder.setProductCount(Integer.valueOf(mProductCountBtn.getText().toString()));
        mOrderBuilder.setCustomerName(mCustomerName.getText().toString());
        mOrderBuilder.setCustomerPhone(mCustomerPhone.getText().toString());
        // Invoice fields are saved even when hidden; the Next checks look at them only when the
        // flag is set.
        mOrderBuilder.setBusinessNumber(mBusinessNumberEditText.getText().toString());
        mOrderBuilder.setBusinessName(mBusinessNameEditText.getText().toString());
        mOrderBuilder.setNote(mNoteEditText.getText().toString());
        // Attaches the device and app description built by getADParameter to the order.
        mOrderBuilder.setInfo(getADParameter()); // build ppmarket order parameter
    }

    /**
     * Builds key=value pairs: HWV is the device model, OSType is fixed, OSV is the OS release, SWV
     * is the version name plus a build suffix from DateTimeUtil, and Product is the package name.
     * The separator follows each pair except the last.
     */
    private String getADParameter() {
        String hwInfo, osTypeInfo, osvInfo, swInfo, productInfo, result;
        String osVersion = Build.VERSION.RELEASE;
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pInfo.versionName;
        String buildVersion = DateTimeUtil.getBuildVersion(this);
        // For example, version name 2.1 with build suffix 5 gives SWV=2.1.5.
        versionName += "." + buildVersion;
        String packageName = getPackageName();
        // The Java literal gives two backslash characters and the letter n, not a newline
        // character.
        String newline = "\\\\n";
        String OStype = "Android";
        hwInfo = "HWV=" + Build.MODEL + newline;
        osTypeInfo = hwInfo + "OSType=" + OStype + newline;
        osvInfo = osTypeInfo + "OSV=" + osVersion + newline;
        swInfo = osvInfo + "SWV=" + versionName + newline;
        productInfo = swInfo + "Product=" + packageName;
        result = productInfo;
        return result;
    }

    private void saveFamilyStoreNumber() {
        // Only the store number comes from step two; saveOrder has already saved everything else.
        mOrderBuilder.setFamilyStoreNumber(mFamilyStoreNumberEditText.getText().toString());
    }
    // ///////////////////////////////////////////////////////////
    // Override Call Back Methods
    // ///////////////////////////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps each dialog created through showDialog under its id, so each case here
        // runs once per id and later calls reuse that dialog and its listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case PP_Market_Product_Count:
            builder.setItems(mItems, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Parses the chosen label back to a number, stores it, and shows count times
                    // unit price with a currency suffix; picking index 1 gives "2", so the total
                    // is twice the unit price.
                    int productCount = Integer.valueOf(mItems[which].toString());
                    mProductCountBtn.setText(String.valueOf(productCount));
                    mOrderBuilder.setProductCount(productCount);
                    mProductTotalPriceTextView.setText(mOrderBuilder
                            .getProductCount()
                            * mOrderBuilder.getProductUnitPrice()
                            + "元");
                }
            });
            return builder.create();
        case PP_Market_Customer_Name_Empty:
            // The warning cases differ only in their message; each has a single OK button with no
            // listener, which only closes the dialog.
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(R.string.Ad_pp_market_customer_name_warning)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        case PP_Market_Customer_Phone_Format_Error:
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(R.string.Ad_pp_market_customer_phone_warning)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        case PP_Market_Business_Number_Format_Error:
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(
                            R.string.Ad_pp_market_business_number_warning)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        case PP_Market_Business_Title_Empty:
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(R.string.Ad_pp_market_business_name_warning)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        case PP_Market_Family_Store_Number_Empty:
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(
                            R.string.Ad_pp_market_family_store_number_warning)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        case PP_Market_Is_Need_Business:
            // Item 0 means an invoice number is wanted and item 1 means none, so which == 0 sets
            // the flag.
            CharSequence[] isNeedBusinessNumberItems = new CharSequence[] {
                    getString(R.string.Ad_pp_market_business_number),
                    getString(R.string.Ad_pp_market_no_business_number) };
            builder.setItems(isNeedBusinessNumberItems,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            mOrderBuilder.setIsNeedBusinessNumber(which == 0);
                            updateBusinessNumberLayout();
                        }
                    });
            return builder.create();
        case PP_Market_Send_Order_fail:
            builder
                    .setTitle(R.string.Ad_pp_common_warning)
                    .setMessage(R.string.Ad_pp_order_send_fail)
                    .setPositiveButton(R.string.Ad_pp_common_ok, null);
            return builder.create();
        default:
            break;
        }
        // Unknown ids fall through to the default Activity behaviour.
        return super.onCreateDialog(id);
    }

    private void log(String message) {
        // Logs at debug level under TAG, only when DEBUG is true.
        if ( DEBUG ) {
            Log.d(TAG, message);
        }
    }
    // ///////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////
    private View.OnClickListener mBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Dispatches every step button by view id. Forward moves call showNext, increment
            // mViewIndex and call initUI, in that order, so the index matches the displayed child
            // before the next screen is wired.
            switch (v.getId()) {
            case R.id.ppmarket_step1_next:
                // Saving before the checks keeps invalid input in the builder, so it reappears
                // when the screen is rebuilt.
                saveOrder();
                // Checks run in order, and the first failure shows its warning and stops: an empty
                // name, a phone shorter than 10 characters, then, only when an invoice is wanted,
                // a number shorter than 8 characters and an empty invoice title. A 9-character
                // phone is rejected even when everything else is filled.
                if (mOrderBuilder.getCustomerName() == null
                        || mOrderBuilder.getCustomerName().length() == 0) {
                    showDialog(PP_Market_Customer_Name_Empty);
                    return;
                }
                if (mOrderBuilder.getCustomerPhone() == null
                        || mOrderBuilder.getCustomerPhone().length() < 10) {
                    showDialog(PP_Market_Customer_Phone_Format_Error);
                    return;
                }
                if (mOrderBuilder.getIsNeedBusinessNumber() && (mOrderBuilder.getBusinessNumber() == null
                    || mOrderBuilder.getBusinessNumber().length() < 8)) {
                    showDialog(PP_Market_Business_Number_Format_Error);
                    return;
                }
                if (mOrderBuilder.getIsNeedBusinessNumber() && (mOrderBuilder.getBusinessTitle() == null
                    || mOrderBuilder.getBusinessTitle().length() == 0)) {
                    showDialog(PP_Market_Business_Title_Empty);
                    return;
                }
                viewAnimator.showNext();
                mViewIndex++;
                initUI();
                break;
            case R.id.ppmarket_step1_cancel:
                // Finish activity.
                finish();
                break;
            case R.id.ppmarket_step2_next:
                // Step two needs a non-empty store number before moving on.
                saveFamilyStoreNumber();
                if (mOrderBuilder.getFamilyStoreNumber() == null
                        || mOrderBuilder.getFamilyStoreNumber().length() == 0) {
                    showDialog(PP_Market_Family_Store_Number_Empty);
                    return;
                }
                viewAnimator.showNext();
                mViewIndex++;
                initUI();
                break;
            case R.id.ppmarket_step2_cancel:
                // Finish activity.
                finish();
                break;
            case R.id.ppmarket_step3_next:
                // Ignores taps while a send is running. execute runs onPreExecute on this thread
                // before returning, so the flag is already set when a second tap arrives.
                if (!mIsOrderSending) {
                    new OrderTask(mMarketOrder).execute();
                }
                break;
            case R.id.ppmarket_step3_modify:
                // Steps back once for each index value, returning to step one; from the summary at
                // index 2 this calls showPrevious twice.
                for (int i = mViewIndex; i > 0 ; i--) {
                    viewAnimator.showPrevious();
                    mViewIndex--;
                }
                initUI();
                break;
            case R.id.ppmarket_step4_finish:
                // Finish activity.
                finish();
                break;
            default:
                break;
            }
        }

    };

    /**
     * Sends the order off the UI thread and reports the outcome back on it; the order passed in is
     * the one created on step three.
     */
    private class OrderTask extends AsyncTask<Void, Void, Boolean> {
        private PPMarketOrder mOrder;
        private ProgressDialog mPd;

        public OrderTask(PPMarketOrder order) {
            mOrder = order;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsOrderSending = true;
            // A new progress dialog is made for each send and dismissed in onPostExecute.
            mPd = new ProgressDialog(PPMarketActivity.this);
            mPd.setTitle(R.string.Ad_pp_common_confirm_order);
            mPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mPd.setMessage(getString(R.string.Ad_pp_common_waiting));
            if (!mPd.isShowing() ) mPd.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success it moves to step four in the same way as other forward moves; on failure
            // it stays on the summary, so the user can tap Next again.
            if (mPd.isShowing()) mPd.dismiss();
            if (result) {
                viewAnimator.showNext();
                mViewIndex++;
                initUI();
            } else {
                showDialog(PP_Market_Send_Order_fail);
            }
            // Cleared last, so Next can start a new send after a failure.
            mIsOrderSending = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Encodes the order and sends it with the send-data command; the boolean result
            // decides which branch onPostExecute takes.
            byte[] data = SuperStoreUtility.getEncodeData(mOrder);
            boolean result = SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Send_Data, data);
            log("result = " + result);

            return result;
        }

    }
}

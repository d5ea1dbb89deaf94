/*
 * Lets the user pick an output format for a list of card IDs, then either shares the result
 * through an Android chooser or exports it to local storage or a cloud folder. onCreateView builds
 * the format options and the text-field checkboxes. It restores every choice through
 * AppPreferenceManager and saves each change there, keeping separate stored formats for sharing
 * and for exporting. In share mode the action button starts UriTask, which writes files in the
 * background and wraps their FileProvider URIs in a send intent. In export mode it starts
 * ExportTask, which writes the data file and then either finishes locally or hands the paths to
 * UploadTask; the two export tasks share one progress dialog. mFileFormat and
 * ExportActivity.mClickedPosition choose the branch each task takes.
 */
package com.zenvetia.bcr.worldcard.interfaces.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Build it through newInstance, because that is the only shown place where the action type and
 * card list are set; a plain constructor leaves SHARE (0) and an empty list.
 */
public class ShareFragment extends Fragment {

    private static final String TAG = "ShareFragment";
    /**
     * ExportTask and UploadTask both derive the local share as 1 minus this value, about 0.3, so
     * changing it rebalances both stages of the bar. Example: one file half uploaded gives (0.3 +
     * 0.7 * 1 * 0.5) * 100 = 65 percent.
     */
    private final double PERCENTAGE_OF_CLOUD_PROGRESS = 0.7; // 最後上傳到雲端 70%
    /**
     * newInstance replaces this empty default with the caller's list object itself, not a copy.
     * Every task walks it in order, and that order sets the 01_, 02_ prefixes of shared image
     * names and the index passed to exportVCardAndGetPath.
     */
    private ArrayList<String> mSharedCardIDs = new ArrayList<>();
    /**
     * Holds ACTION_TYPE.SHARE or EXPORT. It picks the titles, which format items are visible,
     * which preference key stores the format, and what the back and action buttons do.
     */
    private int mActionType;
    /**
     * The numeric code depends on the mode. In share mode WCXF is 0, CSV Gmail 1, VCF 2, Image 3,
     * Text 4, CSV Outlook 5 and XLSX 6. In export mode WCXF is 0, CSV Gmail 1, VCF 2, CSV Outlook
     * 3 and XLSX 4. UriTask and ExportTask switch on these exact values.
     */
    private int mFileFormat;
    /**
     * Set in onAttach. It serves as the Context for preferences, resources, toasts and
     * FileProvider, and as the target of finish and startActivityForResult. The tasks also read it
     * from pool threads.
     */
    private Activity mActivity;
    private CheckBox mCheckBoxTextName, mCheckBoxTextCompany, mCheckBoxTextPhone, mCheckBoxTextAddress, mCheckBoxTextEmail, mCheckBoxTextWeb, mCheckBoxTextIM;
    /**
     * These are RadioButtons despite their CheckBox names. Each sits in its own FrameLayout, and
     * unCheckAllRadioButton keeps only one of them checked at a time.
     */
    private RadioButton mCheckBoxImage, mCheckBoxText, mCheckBoxCSVOutlook, mCheckBoxCSVGmail, mCheckBoxVCF, mCheckBoxWCXF, mCheckBoxXLSX;
    /**
     * Holds the per-field checkboxes for the Text format. It is shown only while Text is chosen in
     * share mode.
     */
    private LinearLayout mLinearLayoutTextSelector;
    /**
     * Created by ExportTask.onPreExecute and shared with UploadTask. In the cloud path UploadTask
     * dismisses it and sets it to null, which is why the upload callbacks check for null before
     * touching it.
     */
    private ProgressDialog mExportProgressDialog;

    /**
     * Assigns the list and action straight to fields, so the fragment sees any later changes the
     * caller makes to that same list.
     */
    public static synchronized ShareFragment newInstance(ArrayList<String> sharedCardIDs, int action) {
        final ShareFragment f = new ShareFragment();
        f.mSharedCardIDs = sharedCardIDs;
        f.mActionType = action;

        return f;
    }

    /**
     * 當Fragment在上綁定一個Activity時，會調到這個方法。
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Almost every step reads this field rather than getActivity(), so it must be set before
        // the view is built and any task runs. The export back button is the one place that calls
        // getActivity().
        mActivity = activity;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// 向使用者呈現 Fragment 的 UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_share, container, false);

        // Top title bar - back button
        final FrameLayout frameLayoutBackButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Share mode closes the whole host activity. Export mode only removes this
                // fragment, leaving the host activity on screen.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mActivity.finish();
                        break;
                    case ACTION_TYPE.EXPORT:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .remove(ShareFragment.this)
                                .commit();
                        break;
                }
            }
        });

        final TextView textViewTitle = (TextView) view.findViewById(R.id.textView_Title);
        final TextView textViewSubTitleFormat = (TextView) view.findViewById(R.id.textView_SubTitle_Format);
        final TextView textViewSubTitleTextInfo = (TextView) view.findViewById(R.id.textView_SubTitle_TextInfo);

        // An action value matching neither case leaves the layout's default texts in place.
        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                textViewTitle.setText(R.string.Data_Share);
                textViewSubTitleFormat.setText(R.string.Tip_SelectSharedTextInfo);
                textViewSubTitleTextInfo.setText(R.string.Tip_sentence_SelectSharedTextInfo);
                break;
            case ACTION_TYPE.EXPORT:
                textViewTitle.setText(R.string.Data_Export);
                textViewSubTitleFormat.setText(R.string.Tip_SelectExportFileFormat);
                textViewSubTitleTextInfo.setText(R.string.Tip_sentence_SelectExportTextInfo);
                break;
        }

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView_ItemList);

        // Item 1 - WCXF format (*.wcxf)
        mCheckBoxWCXF = (RadioButton) view.findViewById(R.id.checkBox_WCXF);
        // Every format radio starts unchecked here. The stored preference further down checks one
        // of them after all click listeners are registered.
        mCheckBoxWCXF.setChecked(false);
        final FrameLayout frameLayoutWCXF = (FrameLayout) view.findViewById(R.id.frameLayout_ShareWCXF);
        frameLayoutWCXF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing all radios before checking this one keeps a single format selected. The
                // text selector is hidden because the field choice applies only to Text. The same
                // pattern repeats for each format item below.
                unCheckAllRadioButton();
                mCheckBoxWCXF.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // WCXF is code 0 in both modes, but the code is saved under the preference key of
                // the current mode.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mFileFormat = 0; // WCXF
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    case ACTION_TYPE.EXPORT:
                        mFileFormat = 0; // WCXF
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                }
            }
        });

        // Item 2 - Export Excel format (*.xlsx)
        mCheckBoxXLSX = (RadioButton) view.findViewById(R.id.checkBox_Excel);
        mCheckBoxXLSX.setChecked(false);
        final FrameLayout frameLayoutExcel = (FrameLayout) view.findViewById(R.id.frameLayout_ShareExcel);
        frameLayoutExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxXLSX.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // XLSX is 6 when sharing but 4 when exporting, and each must match the case labels
                // in UriTask or ExportTask respectively.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mFileFormat = 6; // XLSX
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    case ACTION_TYPE.EXPORT:
                        mFileFormat = 4; // XLSX
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                }
            }
        });
        // Shown in both modes, unlike the Image and Text items, which are hidden for export.
        frameLayoutExcel.setVisibility(View.VISIBLE);

        // Item 3 - Export Outlook CSV format (*.csv)
        mCheckBoxCSVOutlook = (RadioButton) view.findViewById(R.id.checkBox_CSVOutlook);
        mCheckBoxCSVOutlook.setChecked(false);
        final FrameLayout frameLayoutCSVOutlook = (FrameLayout) view.findViewById(R.id.frameLayout_ShareCSVOutlook);
        frameLayoutCSVOutlook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxCSVOutlook.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // CSV Outlook is 5 when sharing and 3 when exporting. In export mode 3 is the code
                // ExportTask routes to exportCSVAndGetPath with variant 4.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mFileFormat = 5; // CSV Outlook
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    case ACTION_TYPE.EXPORT:
                        mFileFormat = 3; // CSV Outlook
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                }
            }
        });

        // Item 4 - Export Gmail CSV format (*.csv)
        mCheckBoxCSVGmail = (RadioButton) view.findViewById(R.id.checkBox_CSVGmail);
        mCheckBoxCSVGmail.setChecked(false);
        final FrameLayout frameLayoutCSVGmail = (FrameLayout) view.findViewById(R.id.frameLayout_ShareCSVGmail);
        frameLayoutCSVGmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxCSVGmail.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // Gmail CSV uses code 1 in both modes, and both tasks pass variant 0 for it.
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mFileFormat = 1; // CSV Gmail
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    case ACTION_TYPE.EXPORT:
                        mFileFormat = 1; // CSV Gmail
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                }
            }
        });

        // Item 5 - Export VCF format (*.vcf)
        mCheckBoxVCF = (RadioButton) view.findViewById(R.id.checkBox_VCF);
        mCheckBoxVCF.setChecked(false);
        final FrameLayout frameLayoutUri = (FrameLayout) view.findViewById(R.id.frameLayout_ShareVCF);
        frameLayoutUri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxVCF.setChecked(true);
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                switch (mActionType) {
                    case ACTION_TYPE.SHARE:
                        mFileFormat = 2; // VCF
                        AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
                        break;
                    case ACTION_TYPE.EXPORT:
                        mFileFormat = 2; // VCF
                        AppPreferenceManager.getInstance().setExportedFileFormat(mActivity, mFileFormat);
                        break;
                }
            }
        });

        // Item 6 - Export image - jpg image (*.jpg)
        mCheckBoxImage = (RadioButton) view.findViewById(R.id.checkBox_Image);
        mCheckBoxImage.setChecked(false);
        final FrameLayout frameLayoutImage = (FrameLayout) view.findViewById(R.id.frameLayout_ShareImage);
        // Image is offered only when sharing. In export mode code 3 means CSV Outlook, and
        // ExportTask has no image branch.
        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                frameLayoutImage.setVisibility(View.VISIBLE);
                break;
            case ACTION_TYPE.EXPORT:
                frameLayoutImage.setVisibility(View.GONE);
                break;
        }
        frameLayoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unCheckAllRadioButton();
                mCheckBoxImage.setChecked(true);

                mLinearLayoutTextSelector.setVisibility(View.GONE);
                // Only the shared preference is written because this item is visible only in share
                // mode.
                mFileFormat = 3; // Image
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
            }
        });

        // Item 7 - Text
        mCheckBoxText = (RadioButton) view.findViewById(R.id.checkBox_Text);
        mCheckBoxText.setChecked(false);
        final FrameLayout frameLayoutText = (FrameLayout) view.findViewById(R.id.frameLayout_ShareText);

        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                frameLayoutText.setVisibility(View.VISIBLE);
                break;
            case ACTION_TYPE.EXPORT:
                frameLayoutText.setVisibility(View.GONE);
                break;
        }
        frameLayoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLinearLayoutTextSelector.setVisibility(View.VISIBLE);
                // isChecked is read before unCheckAllRadioButton resets the radios, so the scroll
                // happens only when Text is newly chosen. post runs fullScroll after the selector
                // has been laid out as visible, so the scroll reaches its new bottom.
                if (!mCheckBoxText.isChecked()) {
                    mLinearLayoutTextSelector.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

                unCheckAllRadioButton();
                mCheckBoxText.setChecked(true);

                mFileFormat = 4; // Text
                AppPreferenceManager.getInstance().setSharedFileFormat(mActivity, mFileFormat);
            }
        });

        // Restores the last choice for the current mode. A stored value with no matching case
        // leaves every radio unchecked while mFileFormat still holds that value.
        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                mFileFormat = AppPreferenceManager.getInstance().getSharedFileFormat(mActivity);
                switch (mFileFormat) {
                    case 0: // WCXF
                        mCheckBoxWCXF.setChecked(true);
                        break;
                    case 6: // XLSX
                        mCheckBoxXLSX.setChecked(true);
                        break;
                    case 5: // CSV Outlook
                        mCheckBoxCSVOutlook.setChecked(true);
                        break;
                    case 1: // CSV Gmail
                        mCheckBoxCSVGmail.setChecked(true);
                        break;
                    case 2: // VCF
                        mCheckBoxVCF.setChecked(true);
                        break;
                    case 3: // Image
                        mCheckBoxImage.setChecked(true);
                        break;
                    case 4: // Text
                        mCheckBoxText.setChecked(true);
                        break;
                }
                break;
            case ACTION_TYPE.EXPORT:
                mFileFormat = AppPreferenceManager.getInstance().getExportedFileFormat(mActivity);
                switch (mFileFormat) {
                    case 0: // WCXF
                        mCheckBoxWCXF.setChecked(true);
                        break;
                    case 4: // XLSX
                        mCheckBoxXLSX.setChecked(true);
                        break;
                    case 3: // CSV Outlook
                        mCheckBoxCSVOutlook.setChecked(true);
                        break;
                    case 1: // CSV Gmail
                        mCheckBoxCSVGmail.setChecked(true);
                        break;
                    case 2: // VCF
                        mCheckBoxVCF.setChecked(true);
                        break;
                }
                break;
        }

        // TEXT 項目的欄位選擇 Checkbox
        mLinearLayoutTextSelector = (LinearLayout) view.findViewById(R.id.linearLayout_TextSelector);
        // In export mode the selector is always hidden, even though the Text preferences below are
        // still loaded into the checkboxes.
        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                mLinearLayoutTextSelector.setVisibility(mCheckBoxText.isChecked() ? View.VISIBLE : View.GONE);
                break;
            case ACTION_TYPE.EXPORT:
                mLinearLayoutTextSelector.setVisibility(View.GONE);
                break;
        }

        // Each field checkbox is restored from its shared-text preference. A click on the whole
        // row flips the box and saves the new state at once. The remaining six rows follow the
        // same pattern.
        mCheckBoxTextName = (CheckBox) view.findViewById(R.id.checkBox_TextName);
        mCheckBoxTextName.setChecked(AppPreferenceManager.getInstance().getSharedTextFromName(mActivity));
        final FrameLayout frameLayoutTextName = (FrameLayout) view.findViewById(R.id.frameLayout_TextName);
        frameLayoutTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextName.setChecked(!mCheckBoxTextName.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromName(mActivity, mCheckBoxTextName.isChecked());
            }
        });

        mCheckBoxTextCompany = (CheckBox) view.findViewById(R.id.checkBox_TextCompany);
        mCheckBoxTextCompany.setChecked(AppPreferenceManager.getInstance().getSharedTextFromCompany(mActivity));
        final FrameLayout frameLayoutTextCompany = (FrameLayout) view.findViewById(R.id.frameLayout_TextCompany);
        frameLayoutTextCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextCompany.setChecked(!mCheckBoxTextCompany.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromCompany(mActivity, mCheckBoxTextCompany.isChecked());
            }
        });

        mCheckBoxTextPhone = (CheckBox) view.findViewById(R.id.checkBox_TextPhone);
        mCheckBoxTextPhone.setChecked(AppPreferenceManager.getInstance().getSharedTextFromPhone(mActivity));
        final FrameLayout frameLayoutTextPhone = (FrameLayout) view.findViewById(R.id.frameLayout_TextPhone);
        frameLayoutTextPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextPhone.setChecked(!mCheckBoxTextPhone.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromPhone(mActivity, mCheckBoxTextPhone.isChecked());
            }
        });

        mCheckBoxTextAddress = (CheckBox) view.findViewById(R.id.checkBox_TextAddress);
        mCheckBoxTextAddress.setChecked(AppPreferenceManager.getInstance().getSharedTextFromAddress(mActivity));
        final FrameLayout frameLayoutTextAddress = (FrameLayout) view.findViewById(R.id.frameLayout_TextAddress);
        frameLayoutTextAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextAddress.setChecked(!mCheckBoxTextAddress.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromAddress(mActivity, mCheckBoxTextAddress.isChecked());
            }
        });

        mCheckBoxTextEmail = (CheckBox) view.findViewById(R.id.checkBox_TextEmail);
        mCheckBoxTextEmail.setChecked(AppPreferenceManager.getInstance().getSharedTextFromEmail(mActivity));
        final FrameLayout frameLayoutTextEmail = (FrameLayout) view.findViewById(R.id.frameLayout_TextEmail);
        frameLayoutTextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextEmail.setChecked(!mCheckBoxTextEmail.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromEmail(mActivity, mCheckBoxTextEmail.isChecked());
            }
        });

        mCheckBoxTextWeb = (CheckBox) view.findViewById(R.id.checkBox_TextWeb);
        mCheckBoxTextWeb.setChecked(AppPreferenceManager.getInstance().getSharedTextFromWeb(mActivity));
        final FrameLayout frameLayoutTextWeb = (FrameLayout) view.findViewById(R.id.frameLayout_TextWeb);
        frameLayoutTextWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextWeb.setChecked(!mCheckBoxTextWeb.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromWeb(mActivity, mCheckBoxTextWeb.isChecked());
            }
        });

        mCheckBoxTextIM = (CheckBox) view.findViewById(R.id.checkBox_TextIM);
        mCheckBoxTextIM.setChecked(AppPreferenceManager.getInstance().getSharedTextFromIM(mActivity));
        final FrameLayout frameLayoutTextIM = (FrameLayout) view.findViewById(R.id.frameLayout_TextIM);
        frameLayoutTextIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBoxTextIM.setChecked(!mCheckBoxTextIM.isChecked());
                AppPreferenceManager.getInstance().setSharedTextFromIM(mActivity, mCheckBoxTextIM.isChecked());
            }
        });

        // Action button
        final ImageView imageViewActionButton = (ImageView) view.findViewById(R.id.imageView_ActionIcon);
        // Only the icon differs between modes; the click handler below branches on mActionType
        // again.
        switch (mActionType) {
            case ACTION_TYPE.SHARE:
                imageViewActionButton.setBackground(ContextCompat.getDrawable(mActivity,
                        R.drawable.selector_toolbar_button_share));
                break;
            case ACTION_TYPE.EXPORT:
                imageViewActionButton.setBackground(ContextCompat.getDrawable(mActivity,
                        R.drawable.selector_toolbar_button_export));
                break;
        }
        final FrameLayout FrameLayoutActionButton = (FrameLayout) view.findViewById(R.id.frameLayout_ActionButton);
        FrameLayoutActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Image sharing needs at least one card with a file at the path requested with
                // true, which the five-or-fewer branch of UriTask names _Front. If none has one, a
                // toast is shown and no task starts. Example: three cards that have only back
                // images start nothing.
                boolean imageFileIsEffective = true;
                if (mCheckBoxImage.isChecked()) {
                    imageFileIsEffective = false;
                    for (String cardID : mSharedCardIDs) {
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(cardID, true))) {
                            imageFileIsEffective = true;
                            break;
                        }
                    }
                    if (!imageFileIsEffective) {
                        Toast.makeText(mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
                    }
                }

                if (imageFileIsEffective) {
                    // The field list is built for every format and both modes, but only the Text
                    // branch of UriTask reads it. Each checkbox adds its own fixed code in
                    // on-screen order, which sets the order of values per card. Example: Name and
                    // Phone checked give [1, 6].
                    ArrayList<Integer> fieldTypesInText = new ArrayList<>();

                    if (mCheckBoxTextName.isChecked()) {
                        fieldTypesInText.add(1);
                    }
                    if (mCheckBoxTextCompany.isChecked()) {
                        fieldTypesInText.add(2);
                    }
                    if (mCheckBoxTextPhone.isChecked()) {
                        fieldTypesInText.add(6);
                    }
                    if (mCheckBoxTextAddress.isChecked()) {
                        fieldTypesInText.add(3);
                    }
                    if (mCheckBoxTextEmail.isChecked()) {
                        fieldTypesInText.add(7);
                    }
                    if (mCheckBoxTextWeb.isChecked()) {
                        fieldTypesInText.add(8);
                    }
                    if (mCheckBoxTextIM.isChecked()) {
                        fieldTypesInText.add(9);
                    }

                    switch (mActionType) {
                        case ACTION_TYPE.SHARE:
                            UriTask prepareSharedFile = new UriTask(fieldTypesInText);
                            // THREAD_POOL_EXECUTOR lets this task run in parallel with other
                            // AsyncTasks instead of waiting behind them on the default serial
                            // executor.
                            prepareSharedFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        case ACTION_TYPE.EXPORT:
                            // Position 1 exports locally. Positions 2 to 4 export and then upload,
                            // so they first require a network connection. Any other value starts
                            // nothing.
                            switch (ExportActivity.mClickedPosition) {
                                case 1: // 本機
                                    ExportTask exportTask = new ExportTask();
                                    exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    break;
                                case 2: // 雲端
                                case 3:
                                case 4:
                                    if (NetworkUtil.isConnected(mActivity)) {
                                        ExportTask cloudExportTask = new ExportTask();
                                        cloudExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
        });

        return view;
    }

    /**
     * Every format click handler calls this before checking its own radio. The buttons do not
     * clear one another on their own.
     */
    void unCheckAllRadioButton() {
        mCheckBoxWCXF.setChecked(false);
        mCheckBoxXLSX.setChecked(false);
        mCheckBoxCSVOutlook.setChecked(false);
        mCheckBoxCSVGmail.setChecked(false);
        mCheckBoxVCF.setChecked(false);
        mCheckBoxImage.setChecked(false);
        mCheckBoxText.setChecked(false);
    }

    /**
     * Plain int constants used as case labels throughout. newInstance accepts any int, and a value
     * that is neither 0 nor 1 matches no case, so every switch on mActionType does nothing.
     */
    public static class ACTION_TYPE {
        public static final int SHARE = 0;
        public static final int EXPORT = 1;
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * 是否Fragment還活著
     */
    private boolean isFragmentAlive() {
        // All five conditions must hold. UriTask uses this check before showing or dismissing its
        // dialog, so it never touches a finishing or detached host.
        return mActivity != null && !mActivity.isFinishing() &&
                isAdded() && !isRemoving() && !isDetached();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// 分享到其他應用程式
    public class UriTask extends AsyncTask<Void, Integer, Intent> {
        /**
         * Collects the content URIs for the chosen format. Each branch returns as soon as its
         * intent is built, so this list only ever holds URIs for one format.
         */
        ArrayList<Parcelable> mUriList = new ArrayList<>();
        /**
         * Used only by the Text branch, which appends each field value to it.
         */
        String mUriString = "";
        ArrayList<Integer> mFieldTypesInText;
        private ProgressDialog mProgressDialog = null;

        /**
         * Keeps the caller's field-code list as is; onCreateView builds a fresh list for each
         * click.
         */
        UriTask(ArrayList<Integer> fieldTypesInText) {
            mFieldTypesInText = fieldTypesInText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the host is gone no dialog is created and mProgressDialog stays null, which
            // onPostExecute checks before dismissing.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... voids) {

            // Runs on a pool thread. Each case writes the export to a file, confirms the file
            // exists, turns its path into a content URI through FileProvider with the
            // bcr_file_authorities authority, and returns a send intent. Any case that produces
            // nothing breaks out to return null, which onPostExecute reports as nothing to share.
            switch (mFileFormat) {
                case 0: // WCXF
                    // null is passed in the slot where ExportTask passes its Handler, so sharing
                    // gets no progress messages.
                    final String savedWCXFortMsg = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(savedWCXFortMsg)) {
                        final Uri wcxfFileUri = FileProvider.getUriForFile(mActivity,
                                mActivity.getResources().getString(R.string.bcr_file_authorities),
                                new File(savedWCXFortMsg));
                        mUriList.add(wcxfFileUri);

                        // ACTION_SEND_MULTIPLE with a one-item EXTRA_STREAM list is used even for
                        // a single file, and the WCXF, XLSX and CSV branches do the same.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/wcxf");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        return shareIntent;
                    }
                    break;
                case 6: // XLSX
                    final String savedXLSXFortMsg = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, null);
                    if (FileUtil.isFileExists(savedXLSXFortMsg)) {
                        final Uri xlsxFileUri = FileProvider.getUriForFile(mActivity,
                                mActivity.getResources().getString(R.string.bcr_file_authorities),
                                new File(savedXLSXFortMsg));
                        mUriList.add(xlsxFileUri);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/xlsx");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        return shareIntent;
                    }
                    break;
                case 5: // CSV Outlook
                    // The integer after the ID list picks the CSV variant: 4 in this Outlook
                    // branch and 0 in the Gmail branch below, the same values ExportTask uses.
                    final String savedCSVOutlookFortMsg = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs,
                            4, null);
                    if (FileUtil.isFileExists(savedCSVOutlookFortMsg)) {
                        final Uri csvOutlookFileUri = FileProvider.getUriForFile(mActivity,
                                mActivity.getResources().getString(R.string.bcr_file_authorities),
                                new File(savedCSVOutlookFortMsg));
                        mUriList.add(csvOutlookFileUri);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/csv");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        return shareIntent;
                    }
                    break;
                case 1: // CSV Gmail
                    final String savedCSVGmailFortMsg = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs,
                            0, null);
                    if (FileUtil.isFileExists(savedCSVGmailFortMsg)) {
                        final Uri csvGmailFileUri = FileProvider.getUriForFile(mActivity,
                                mActivity.getResources().getString(R.string.bcr_file_authorities),
                                new File(savedCSVGmailFortMsg));
                        mUriList.add(csvGmailFileUri);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/csv");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                        return shareIntent;
                    }
                    break;
                case 2: // VCF
                    // More than five cards are exported one file each and zipped into one archive;
                    // up to five are sent as separate files. Example: six cards give one Vcf_ zip
                    // file, while five give up to five vCard URIs.
                    if (mSharedCardIDs.size() > 5) {
                        ArrayList<String> filePathList = new ArrayList<>();
                        for (int i = 0; i < mSharedCardIDs.size(); i++) {
                            final String cardID = mSharedCardIDs.get(i);
                            // The loop index is passed with each ID. Cards whose file is missing
                            // afterward are skipped, so the zip can hold fewer entries than there
                            // are cards.
                            final String savedVCFFileUri = CardModelManager.exportVCardAndGetPath(mActivity, cardID, i);

                            if (FileUtil.isFileExists(savedVCFFileUri)) {
                                filePathList.add(savedVCFFileUri);
                            }
                        }
                        if (filePathList.size() > 0) {
                            final String compressedName;
                            // The timestamp goes down to the second in the default time zone, so
                            // two shares in the same second aim at the same zip name in TEMP_PATH.
                            compressedName = "Vcf_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                            // The archive is written into FileManager.TEMP_PATH, and the URI below
                            // is built from TEMP_PATH plus the same name, so the two must stay in
                            // step.
                            final boolean compressSuccess = FileUtil.zipFiles(filePathList, FileManager.TEMP_PATH, compressedName, null);

                            if (compressSuccess) {
                                final Uri zipFileUri = FileProvider.getUriForFile(mActivity,
                                        mActivity.getResources().getString(R.string.bcr_file_authorities),
                                        new File(FileManager.TEMP_PATH + compressedName));
                                mUriList.add(zipFileUri);

                                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.setType("application/zip");
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                                return shareIntent;
                            }
                        }
                    } else {
                        for (int i = 0; i < mSharedCardIDs.size(); i++) {
                            final String cardID = mSharedCardIDs.get(i);
                            final String savedVCFFileUri = CardModelManager.exportVCardAndGetPath(mActivity, cardID, i);

                            if (FileUtil.isFileExists(savedVCFFileUri)) {
                                final Uri vcfFileUri = FileProvider.getUriForFile(mActivity,
                                        mActivity.getResources().getString(R.string.bcr_file_authorities),
                                        new File(savedVCFFileUri));
                                mUriList.add(vcfFileUri);
                            }
                        }

                        // Only cards whose vCard file exists add a URI. With none, the case breaks
                        // and the task returns null.
                        if (mUriList != null && mUriList.size() > 0) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.setType("application/vcf");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                            return shareIntent;
                        }
                    }
                    break;
                case 3: // Image
                    // For more than five cards, front and back images are zipped from their stored
                    // paths without renaming. A card without either image adds nothing.
                    if (mSharedCardIDs.size() > 5) {
                        final ArrayList<String> imageFiles = new ArrayList<>();

                        for (String cardID : mSharedCardIDs) {
                            String imagePath;

                            imagePath = ImageManager.getCardImagePath(cardID, true);
                            if (FileUtil.isFileExists(imagePath)) {
                                imageFiles.add(imagePath);
                            }

                            imagePath = ImageManager.getCardImagePath(cardID, false);
                            if (FileUtil.isFileExists(imagePath)) {
                                imageFiles.add(imagePath);
                            }
                        }

                        final String compressedName;
                        compressedName = "Img_" + DateTimeUtil.getCurrentDate("yyyyMMdd_HHmmss", TimeZone.getDefault()) + ".zip";
                        // The zip result alone decides whether an intent is returned. On failure
                        // the case breaks to null.
                        final boolean compressSuccess = FileUtil.zipFiles(imageFiles, FileManager.TEMP_PATH, compressedName, null);

                        if (compressSuccess) {
                            final Uri zipFileUri = FileProvider.getUriForFile(mActivity,
                                    mActivity.getResources().getString(R.string.bcr_file_authorities),
                                    new File(FileManager.TEMP_PATH + compressedName));
                            mUriList.add(zipFileUri);

                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.setType("application/zip");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                            return shareIntent;
                        }
                    } else {
                        String imagePath;

                        // For five or fewer cards, each image is copied to a readable name in
                        // TEMP_PATH before it is shared.
                        for (int i = 0; i < mSharedCardIDs.size(); i++) {
                            String fileName;
                            final String cardID = mSharedCardIDs.get(i);
                            // The card's display name, or the Com_NoName text when
                            // StringUtil.isValid rejects it, becomes the base of the file name.
                            final CardModel simpleCard = DBManager.mCard.querySimpleCard(mActivity, cardID);
                            if (StringUtil.isValid(simpleCard.mDisplayName)) {
                                fileName = simpleCard.mDisplayName;
                            } else {
                                final String defaultName = mActivity.getResources().getString(R.string.Com_NoName);
                                fileName = defaultName;
                            }
                            // Example: the second card named "Ann Lee" becomes TEMP_PATH +
                            // "02_Ann_Lee", then gets _Front.jpg or _Back.jpg. Spaces and path
                            // separators become underscores so the name stays one file name.
                            fileName = String.format("%02d_", (i + 1)) + fileName.replace(" ", "_").replace(File.separator, "_");
                            fileName = FileManager.TEMP_PATH + fileName;

                            String newImagePath;

                            imagePath = ImageManager.getCardImagePath(mSharedCardIDs.get(i), true);
                            if (FileUtil.isFileExists(imagePath)) {
                                newImagePath = fileName + "_Front.jpg";
                                // Any earlier file with the same name is removed first. Each
                                // successful copy is recorded in
                                // ShareActivity.mSharedFilePathShouldBeDelete, which makes this
                                // cast require that host.
                                FileUtil.deleteFile(newImagePath);
                                final boolean copySuccess = FileUtil.copyFile(imagePath, newImagePath);
                                if (copySuccess) {
                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(newImagePath);

                                    final Uri imageFileUri = FileProvider.getUriForFile(mActivity,
                                            mActivity.getResources().getString(R.string.bcr_file_authorities),
                                            new File(newImagePath));
                                    mUriList.add(imageFileUri);
                                }
                            }

                            imagePath = ImageManager.getCardImagePath(mSharedCardIDs.get(i), false);
                            if (FileUtil.isFileExists(imagePath)) {
                                newImagePath = fileName + "_Back.jpg";
                                FileUtil.deleteFile(newImagePath);
                                final boolean copySuccess = FileUtil.copyFile(imagePath, newImagePath);
                                if (copySuccess) {
                                    ((ShareActivity) mActivity).mSharedFilePathShouldBeDelete.add(newImagePath);

                                    final Uri imageFileUri = FileProvider.getUriForFile(mActivity,
                                            mActivity.getResources().getString(R.string.bcr_file_authorities),
                                            new File(newImagePath));
                                    mUriList.add(imageFileUri);
                                }
                            }
                        }

                        // One image goes out as ACTION_SEND with a single stream, and several go
                        // out as ACTION_SEND_MULTIPLE. With none the case breaks to null.
                        if (mUriList != null && mUriList.size() == 1) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
                            return shareIntent;
                        } else if (mUriList != null && mUriList.size() > 1) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.setType("image/jpeg");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
                            return shareIntent;
                        }
                    }
                    break;
                case 4: // Text
                    // Values for all cards are joined into one string, card by card and field by
                    // field in the order of mFieldTypesInText. Example: two cards with fields [1,
                    // 6] make four lookups: name1, phone1, name2, phone2. A newline is added only
                    // once mUriString already passes isValid, so an empty first value leaves no
                    // leading line break.
                    for (String cardID : mSharedCardIDs) {
                        for (int fieldType : mFieldTypesInText) {
                            if (StringUtil.isValid(mUriString)) {
                                mUriString += "\n";
                            }
                            mUriString += DBManager.mCard.queryFieldValuesByPriorityToString(mActivity, cardID, true, fieldType, null);
                        }
                    }
                    if (StringUtil.isValid(mUriString)) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // The subject is set to an empty string, so only EXTRA_TEXT carries
                        // content.
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mUriString);
                        return shareIntent;
                    }
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Intent shareIntent) {
            // Any exception from dismiss is ignored, and the finally block always drops the
            // reference.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            if (shareIntent != null) {
                // The chooser is started from the activity, not the fragment, so its result
                // reaches the activity's onActivityResult with ShareActivity.REQUEST_CODE_URI.
                mActivity.startActivityForResult(Intent.createChooser(shareIntent, null), ShareActivity.REQUEST_CODE_URI);
            } else {
                Toast.makeText(mActivity, R.string.Tip_NoDataToShare, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(shareIntent);
        }
    }


    /// 匯出資料檔至本機或雲端
    public class ExportTask extends AsyncTask<Void, Integer, ArrayList<String>> {
        /**
         * Equals 1 - 0.7, about 0.3. It scales the export's 0 to 100 progress into the first 30
         * percent of the bar when an upload follows.
         */
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS; // 產生名片資料檔的時候 30%
        /**
         * Created on the UI thread in onPreExecute and passed to the CardModelManager export calls
         * so they can report progress.
         */
        private Handler mHandler = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by back or by an outside touch. An empty number
            // format hides the count text and leaves only the bar and percentage.
            mExportProgressDialog = new ProgressDialog(mActivity);
            mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mExportProgressDialog.setProgressNumberFormat("");
            mExportProgressDialog.setCancelable(false);
            mExportProgressDialog.setCanceledOnTouchOutside(false);
            mExportProgressDialog.show();

            // The no-argument Handler binds to the looper of the thread running onPreExecute, the
            // UI thread, so messages sent during the background export update the dialog on that
            // thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only what codes 1000 and 4000 move the bar; other messages are ignored.
                    // Example: arg1 of 50 shows 50 for a local export, but (int)(50 * 0.3) = 15
                    // for a cloud export.
                    switch (ExportActivity.mClickedPosition) {
                        case 1:
                            switch (msg.what) {
                                case 1000:
                                case 4000:
                                    mExportProgressDialog.setProgress(msg.arg1);
                                    break;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            switch (msg.what) {
                                case 1000:
                                case 4000:
                                    final int preProgress = (int) (msg.arg1 * PERCENTAGE_OF_LOCAL_PROGRESS);
                                    mExportProgressDialog.setProgress(preProgress);
                                    break;
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            ArrayList<String> fileList = new ArrayList<>();

            // There is no image or text case because those items are hidden in export mode. An
            // unmatched code returns an empty list and takes the failure path in onPostExecute.
            switch (mFileFormat) {
                case 0: // WCXF
                    final String savedWCXFile = CardModelManager.exportWCXFAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(savedWCXFile)) {
                        fileList.add(savedWCXFile);
                    }
                    break;
                case 4: // XLSX
                    final String savedXLSXFile = CardModelManager.exportXLSXAndGetPath(mActivity, mSharedCardIDs, mHandler);
                    if (FileUtil.isFileExists(savedXLSXFile)) {
                        fileList.add(savedXLSXFile);
                    }
                    break;
                case 2: // VCF
                    // VCF has no Handler, so progress is computed per card and set only when that
                    // card's file exists. Example: with four cards, finishing the second shows 2 *
                    // 100 / 4 = 50 locally, or (int)(2 * 30 / 4) = 15 before an upload.
                    for (int i = 0; i < mSharedCardIDs.size(); i++) {
                        final String cardID = mSharedCardIDs.get(i);
                        final String savedVCFFileUri = CardModelManager.exportVCardAndGetPath(mActivity, cardID, i);

                        if (FileUtil.isFileExists(savedVCFFileUri)) {
                            fileList.add(savedVCFFileUri);
                            switch (ExportActivity.mClickedPosition) {
                                case 1:
                                    final int localProgress = (int) ((i + 1) * 100.0 / mSharedCardIDs.size());
                                    mExportProgressDialog.setProgress(localProgress);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    final int preProgress = (int) ((i + 1) * (PERCENTAGE_OF_LOCAL_PROGRESS * 100) / mSharedCardIDs.size());
                                    mExportProgressDialog.setProgress(preProgress);
                                    break;
                            }
                        }
                    }
                    break;
                case 3: // CSV Outlook
                    final String savedCSVOutlookFile = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs,
                            4, mHandler);
                    if (FileUtil.isFileExists(savedCSVOutlookFile)) {
                        fileList.add(savedCSVOutlookFile);
                    }
                    break;
                case 1: // CSV Gmail
                    final String savedCSVGmailFile = CardModelManager.exportCSVAndGetPath(mActivity, mSharedCardIDs,
                            0, mHandler);
                    if (FileUtil.isFileExists(savedCSVGmailFile)) {
                        fileList.add(savedCSVGmailFile);
                    }
                    break;
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> filePathList) {
            // No file was written. The loop counts cards until the first one queryCardExist still
            // finds. If every card is gone the toast says the cards were deleted; otherwise it
            // says the export failed. Example: three IDs with only the third still present give 2,
            // which differs from 3, so the failure toast is shown. An empty ID list gives 0 == 0,
            // which picks the deleted toast.
            if (filePathList == null || filePathList.size() <= 0) {
                // 計算在第一張仍存在的名片之前的名片數量
                int noCardFlag = 0;
                for (String cardID : mSharedCardIDs) {
                    if (DBManager.mCard.queryCardExist(cardID, 1)) {
                        break;
                    }
                    noCardFlag++;
                }

                if (noCardFlag == mSharedCardIDs.size()) {
                    Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
                }
                // The dialog is closed before the host activity finishes on failure in both local
                // and cloud modes.
                if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
                    mExportProgressDialog.dismiss();
                }
                mActivity.finish();
            } else {
                // Locally, every written path goes to FileManager.callMediaScanner before the
                // finish toast and the activity closes.
                switch (ExportActivity.mClickedPosition) {
                    case 1:
                        try {
                            if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
                                mExportProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        } finally {
                            mExportProgressDialog = null;
                        }

                        FileManager.callMediaScanner(mActivity, filePathList.toArray(new String[filePathList.size()]));
                        Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                        mActivity.finish();

                        break;
                    case 2:
                    case 3:
                    case 4:
                        // For the cloud path the dialog stays open, and UploadTask continues the
                        // bar from the 30 percent mark using the same paths.
                        UploadTask uploadTask = new UploadTask();
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePathList.toArray(new String[filePathList.size()]));
                        break;
                }
            }

            super.onPostExecute(filePathList);
        }
    }

    /// 匯出至雲端硬碟
    public class UploadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Stays 0 only if every step succeeds. Any failure sets it to a non-zero value, and later
         * failures overwrite earlier ones.
         */
        int mReturnCode = 0;
        /**
         * Both flags are written in the CloudListener callbacks and polled by doInBackground;
         * volatile makes each write visible to the polling thread.
         */
        volatile boolean mIsCreatingFolder = false, mIsUploadingFile = false;
        final double PERCENTAGE_OF_LOCAL_PROGRESS = 1 - PERCENTAGE_OF_CLOUD_PROGRESS; // 從機器匯出資料檔到緩衝資料夾 30%
        /**
         * Each file's share of the upload stage, 1 divided by the file count.
         */
        private double mSubPercentage;
        /**
         * The index points at the file currently uploading. It goes back to 0 after the last file
         * finishes.
         */
        private int mFileListIndex, mFileListLength;

        /**
         * Uploads filePathList[mFileListIndex] into dstDirEntry under its plain file name. The
         * callback then either starts the next file by calling this method again or ends the
         * chain.
         */
        private void uploadFileList(final CloudEntry dstDirEntry, final String[] filePathList) {
            final boolean started = CloudStorageManager.getInstance().uploadFile(mActivity, dstDirEntry,
                    new File(filePathList[mFileListIndex]).getName(), filePathList[mFileListIndex], 0, new CloudListener() {
                        @Override
                        public void onReturn(int whichOperation, int returnCode, String message, Object data) {
                            Log.d(TAG, "returnCode = " + returnCode + ", message: " + message);
                            if (returnCode != 0) mReturnCode = returnCode;

                            // Files go up one at a time: each finished upload starts the next one
                            // from inside its own callback. A non-zero return code does not stop
                            // the chain. mReturnCode keeps the last failure, so one failed file
                            // fails the task.
                            if (mFileListIndex < (mFileListLength - 1)) {
                                mFileListIndex++;
                                if (mExportProgressDialog != null) {
                                    // Shown when moving to the next file. Example: with three
                                    // files, reaching index 1 gives (0.3 + 0.7 * (1/3) * 1) * 100
                                    // = 53, and index 2 gives 76.
                                    final int subProgress = (int) ((PERCENTAGE_OF_LOCAL_PROGRESS + PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * mFileListIndex) * 100);
                                    mExportProgressDialog.setProgress(subProgress);
                                }

                                uploadFileList(dstDirEntry, filePathList);
                            } else {
                                mIsUploadingFile = false;
                                mFileListIndex = 0;
                            }
                            Log.d(TAG, "mIsUploadingFile set false");
                        }

                        @Override
                        public void onProgress(int whichOperation, long sizeInProgress, long sizeTotal) {
                            if (mExportProgressDialog != null) {
                                // Adds the fraction of the current file to its index. Example: two
                                // files, second file (index 1) half sent gives (0.3 + 0.7 * 0.5 *
                                // 1.5) * 100 = 82.
                                final int subProgress = (int) ((PERCENTAGE_OF_LOCAL_PROGRESS + PERCENTAGE_OF_CLOUD_PROGRESS * mSubPercentage * (mFileListIndex + ((double) sizeInProgress / sizeTotal))) * 100);
                                mExportProgressDialog.setProgress(subProgress);
                            }
                        }
                    });
            // A false return records failure. mIsUploadingFile takes the same false so the wait
            // loop can end, while true keeps the loop waiting for onReturn.
            if (!started) mReturnCode = -1;
            mIsUploadingFile = started;
        }

        @Override
        protected Integer doInBackground(final String... params) {
            // ExportTask starts this task only with a non-empty path list, so the division below
            // never has zero as its divisor. Example: three paths give 1/3.
            mFileListLength = params.length;
            mSubPercentage = 1.0 / mFileListLength;
            // When getServiceProvider returns 4, an empty string is passed as the parent folder
            // name; for every other provider "WorldCard" is passed.
            final String WorldCard = CloudStorageManager.getServiceProvider() == 4 ? "" : "WorldCard";

            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // Set before createFolder is called so the wait loop below cannot end before the
                // folder callback arrives.
                mIsCreatingFolder = true;
                if (!CloudStorageManager.getInstance().createFolder(mActivity, WorldCard, "data_exchange", 0, new CloudListener() {
                    @Override
                    public void onReturn(int whichOperation, int returnCode, String message, Object data) {
                        Log.d(TAG, "returnCode = " + returnCode + ", message: " + message);
                        // Both 0 and -6 let the upload go ahead, with data cast to the CloudEntry
                        // that becomes the destination folder. Any other code ends the task with
                        // -1 and uploads nothing.
                        if (returnCode == 0 || returnCode == -6) {
                            mFileListIndex = 0;
                            uploadFileList((CloudEntry) data, params);
                        } else {
                            mReturnCode = -1;
                        }
                        // Cleared only after uploadFileList has set mIsUploadingFile, so the wait
                        // loop never sees both flags false between folder creation and the first
                        // upload.
                        mIsCreatingFolder = false;
                    }

                    @Override
                    public void onProgress(int whichOperation, long sizeInProgress, long sizeTotal) {
                    }
                })) {
                    // createFolder returned false, so failure is recorded and the flag cleared
                    // here; nothing else would clear it.
                    mReturnCode = -1;
                    mIsCreatingFolder = false;
                }

                // Polls every 100 ms on the pool thread until folder creation and the whole upload
                // chain finish. An interrupt is only logged and the loop keeps waiting.
                while (mIsCreatingFolder || mIsUploadingFile) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Without a login nothing is uploaded, but the temporary files below are still
                // deleted.
                mReturnCode = -1;
            }

            // 刪除緩衝資料夾內的資料檔
            for (String filePath : params) {
                // Runs whatever mReturnCode ended as, so a failed upload cannot be retried from
                // these files.
                FileUtil.deleteFile(filePath);
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Dismiss errors are ignored, and the shared dialog reference is cleared whatever
            // happens.
            try {
                if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
                    mExportProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mExportProgressDialog = null;
            }

            // Only 0 counts as success; -1 and any failure code from a callback show the failure
            // toast.
            switch (integer) {
                case 0:
                    Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
                    break;
            }
            // The host activity closes after the toast whether the upload succeeded or failed.
            mActivity.finish();

            super.onPostExecute(integer);
        }
    }

}

/*
 * Hosts ShareFragment for the card IDs passed in the card_id_list extra; if that extra is missing,
 * no fragment is added. Files whose paths are queued in mSharedFilePathShouldBeDelete are deleted
 * whenever any started activity returns. A return for REQUEST_CODE_URI also closes this screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.util.ArrayList;

public class ShareActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SHARE = 9016;
    public static final int REQUEST_CODE_URI = 9966;
    public static final String INTENT_ID_CARD_ID_LIST = "card_id_list";

    /**
     * Public queue of file paths; this class only drains it, deleting and clearing it in
     * onActivityResult.
     */
    public ArrayList<String> mSharedFilePathShouldBeDelete = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        if(getIntent() != null && getIntent().hasExtra(INTENT_ID_CARD_ID_LIST)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ShareFragment, ShareFragment.newInstance(getIntent().getStringArrayListExtra(INTENT_ID_CARD_ID_LIST), 0)).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // No result is set here, so the caller receives the platform default, RESULT_CANCELED.
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Deletion runs for every request code and result code, including cancellations, before
        // the switch on requestCode.
        for(String shouldBeDeleteFilePath : mSharedFilePathShouldBeDelete){
            FileUtil.deleteFile(shouldBeDeleteFilePath);
        }
        mSharedFilePathShouldBeDelete.clear();

        switch(requestCode){
            case REQUEST_CODE_URI:
                finish();
                break;
        }
    }
}

/*
 * Hosts SettingFragment under a back button. Both the on-screen back frame and the hardware back
 * key finish with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;

public class SettingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SETTING = 9009;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // Uses the framework getFragmentManager rather than the support manager, so
        // SettingFragment must be a framework Fragment for this call to compile.
        getFragmentManager().beginTransaction().replace(R.id.frameLayout_SettingFragment, new SettingFragment()).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            setResult(Activity.RESULT_OK);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows a dialog asking the user to upgrade. Its positive button opens a store listing through an
 * ACTION_VIEW intent, and its negative button closes the dialog. The back key dismisses the
 * dialog, the search and menu keys are consumed, and other keys pass through.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

public class UpgradeDialog extends DialogFragment {

    public static synchronized UpgradeDialog newInstance() {
        UpgradeDialog fragment = new UpgradeDialog();
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing after the host has saved its state throws IllegalStateException; here that
        // exception is only printed, and the dialog is not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.Com_notify_upgrade_msg_title)
                .setMessage(R.string.Com_notify_upgrade_msg_content)
                .setPositiveButton(R.string.Com_notify_msg_upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.zenvetia.bcr.worldcard.team"));
                        // If no app handles the store intent, the exception is printed and the
                        // dialog is still dismissed.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Com_notify_msg_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Back dismisses the dialog and returns true so the key goes no further;
                        // search and menu return true so they have no effect while the dialog is
                        // open.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            dialog.dismiss();

                            return true;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_SEARCH
                                || keyCode == KeyEvent.KEYCODE_MENU){
                            return true;
                        }
                        else{
                            return false;
                        }
                    }
                })
                .create();
    }
}

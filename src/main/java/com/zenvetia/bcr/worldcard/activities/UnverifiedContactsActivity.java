/*
 * Lists unverified cards. They are loaded off the main thread by LoadCardListTask into the static
 * mUnverifiedContactsList and then pushed into the static adapter. A tap opens the card in the
 * editor, and a long press hands a copy of the list to SelectingActivity. When either screen
 * returns RESULT_OK, the list is re-queried; if no cards remain, this screen closes with
 * RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsFragment;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.LinkedList;

public class UnverifiedContactsActivity extends FragmentActivity {

    public static final int REQUEST_CODE_UNVERIFIED_CONTACTS = 9008;

    public static UnverifiedContactsAdapter mCardAdapter;
    /**
     * Starts empty and is replaced by query results; onItemClick indexes it by position, so it
     * must match what the adapter shows.
     */
    public static LinkedList<CardModel> mUnverifiedContactsList = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unverifiedcontacts);

        mCardAdapter = new UnverifiedContactsAdapter(this);
        mCardAdapter.setOnItemClickListener(new UnverifiedContactsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewId, int index, int position) {
                switch (viewId) {
                    case 0:
                        Intent intent = new Intent(UnverifiedContactsActivity.this, CardEditorActivity.class);
                        intent.putExtra("card_id", mUnverifiedContactsList.get(position).mID);
                        intent.putExtra("new_mode", 1);
                        UnverifiedContactsActivity.this.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                        break;
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewId, int index, int position) {
                // LinkedList.clone is a shallow copy: the selecting screen gets its own list of
                // the same CardModel objects, so reassigning this field later does not change it.
                SelectingActivity.mSelectingCardList = (LinkedList<CardModel>) mUnverifiedContactsList.clone();
                Intent intent = new Intent(UnverifiedContactsActivity.this, SelectingActivity.class);
                // The index argument becomes the row that SelectingActivity pre-checks.
                intent.putExtra("click_position", index);
                UnverifiedContactsActivity.this.startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                return true;
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_UnverifiedContactsFragment, UnverifiedContactsFragment.newInstance()).commit();

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the default serial executor.
        new LoadCardListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CardEditorActivity.REQUEST_CODE_EDITOR:
                case SelectingActivity.REQUEST_CODE_SELECTING:{
                        mUnverifiedContactsList = Card.querySimpleCardList(this, 3, true);
                        // A null or empty result finishes the screen instead of showing an empty
                        // list.
                        if(mUnverifiedContactsList != null && mUnverifiedContactsList.size() > 0) {
                            mCardAdapter.putItems(mUnverifiedContactsList);
                            mCardAdapter.notifyDataSetChanged();
                        }else{
                            // Nothing left to verify
                            setResult(Activity.RESULT_OK);
                            this.finish();
                        }
                }
                break;
            }
        }

        // The base class is called after this screen's own handling, for every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is shown in onPreExecute on the main thread, the query runs in doInBackground,
     * and the adapter is updated in onPostExecute back on the main thread.
     */
    public class LoadCardListTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(UnverifiedContactsActivity.this);
            // Style 0 is ProgressDialog.STYLE_SPINNER; the dialog is made non-cancelable so it
            // stays up until the load ends.
            mProgressDialog.setProgressStyle(0);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes the static field from the worker thread; onPostExecute reads it after the
            // background work completes.
            mUnverifiedContactsList = Card.querySimpleCardList(UnverifiedContactsActivity.this, 3, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismissal is skipped while the activity is finishing, and any exception from
                // dismiss is ignored; the reference is dropped either way.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !UnverifiedContactsActivity.this.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mProgressDialog = null;
            }

            mCardAdapter.putItems(mUnverifiedContactsList);
            mCardAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }
}

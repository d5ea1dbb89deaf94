/*
 * Edits the note of one card in one of two modes chosen by the launching intent. Database mode is
 * keyed by a card id and reads and writes the note through Card. Intent-content mode takes the
 * note text from an extra and hands the edited text back in the result intent. onCreate picks the
 * mode and mounts NoteFragment, and the back key calls finishChecking, which compares
 * mContentSaved with mContentEditing and then cancels, returns the text, or asks whether to delete
 * or save. finishSaving saves without asking, and SaveNoteAndFinishTask writes the note off the UI
 * thread, then finishes with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.note.NoteFragment;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class NoteActivity extends FragmentActivity {

    // Intent
    public static final String INTENT_ID_EDIT_MODE = "edit_mode";
    /**
     * Names the card whose note is edited; the value is passed to NoteFragment in both modes.
     */
    public static final String INTENT_ID_CARD_ID = "card_id";
    /**
     * Carries the note text in, and in intent-content mode carries the edited text back out in the
     * result.
     */
    public static final String INTENT_ID_NOTE_CONTENT = "note_content";

    // Request Code
    public static final int REQUEST_CODE_NOTE = 9003;

    /**
     * Values of the edit_mode extra. A missing extra falls back to IO_DATABASE_DIRECTLY, and any
     * other value makes onCreate return without mounting a fragment.
     */
    public static final class EDIT_MODE {
        public static final int IO_DATABASE_DIRECTLY = 0;
        public static final int INTENT_CONTENT = 1;
    }

    public int mEditMode;
    public String mCardID;

    /**
     * mContentSaved is the baseline text and mContentEditing is the current text. Both start as
     * "", so in database mode the baseline stays "" until SaveNoteAndFinishTask records stored
     * text. finishChecking treats equal strings as no change.
     */
    public String mContentSaved = "";
    public String mContentEditing = "";

    public NoteActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note);

        // Nothing is set up, not even the fragment, when there is no intent.
        if (getIntent() != null) {
            mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);
            mEditMode = getIntent().getIntExtra(INTENT_ID_EDIT_MODE, EDIT_MODE.IO_DATABASE_DIRECTLY);
            switch (mEditMode) {
                case EDIT_MODE.IO_DATABASE_DIRECTLY:
                    // Without a valid card id in database mode, onCreate returns before the
                    // fragment transaction and leaves the frame empty.
                    if (!StringUtil.isValid(mCardID)) {
                        return;
                    }
                    break;
                case EDIT_MODE.INTENT_CONTENT:
                    mContentEditing = getIntent().getStringExtra(INTENT_ID_NOTE_CONTENT);
                    if (StringUtil.isValid(mContentEditing)) {
                        // A non-empty note gets one line separator put in front of it.
                        // SaveNoteAndFinishTask strips one leading separator before storing. In
                        // this mode the text returned to the caller has it stripped the same way.
                        mContentEditing = System.getProperty("line.separator") + mContentEditing;
                    }
                    // The baseline gets the same separator prefix, so opening and closing without
                    // edits compares equal and cancels.
                    mContentSaved = mContentEditing;
                    break;
                default:
                    return;
            }
            // replace swaps out any fragment already in the frame, such as one restored after the
            // activity is recreated.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout_NoteFragment, NoteFragment.newInstance(mCardID))
                    .commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here, so the screen closes only through the outcomes of
            // finishChecking and never through the default key handling.
            case KeyEvent.KEYCODE_BACK: {
                finishChecking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unchanged text gives RESULT_CANCELED. In intent mode it returns RESULT_OK with the text
     * minus one leading line separator, so "\nCall Monday" comes back as "Call Monday". In
     * database mode a dialog is shown, and the screen stays open if the delete prompt is cancelled
     * or the card has vanished when Save is pressed.
     */
    public void finishChecking() {
        // Nulls become "" so equals can run; a null note extra in intent mode reaches this point
        // as null.
        if (mContentSaved == null) {
            mContentSaved = "";
        }
        if (mContentEditing == null) {
            mContentEditing = "";
        }

        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (mEditMode == EDIT_MODE.INTENT_CONTENT) {
                Bundle bundle = new Bundle();
                String content = mContentEditing;
                if (StringUtil.isNotEmpty(content) && content.startsWith(System.getProperty("line.separator"))) {
                    content = content.substring(System.getProperty("line.separator").length());
                }
                bundle.putString(INTENT_ID_NOTE_CONTENT, content);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // The loaded card is changed only in memory. The edited note replaces the first
                // note value so that isEmptyCard judges the card as it would look after saving. If
                // the card has no note entry, the check sees the card without the edit.
                CardModel card = Card.queryCompletedCard(this, mCardID);
                // Field 11 holds the note
                if (card.mNormalizedFields.get(11).size() > 0) {
                    card.mNormalizedFields.get(11).get(0).mValue = mContentEditing;
                }
                // A card that would be empty after the edit prompts for deletion. This dialog
                // cannot be cancelled, so one of its two buttons must be chosen.
                if (CardModelManager.isEmptyCard(mCardID, card.mNormalizedFields)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot)
                            .setPositiveButton(R.string.Data_Delete,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Delete this card
                                            Card.deleteCompletedCard(mCardID);

                                            // Delete Folder Image
                                            ImageManager.deleteCardAllImage(mCardID);

                                            Intent intent = new Intent();
                                            // Flags the RESULT_OK result so the caller knows the
                                            // card was deleted rather than edited.
                                            intent.putExtra("return_to_main", true);
                                            setResult(RESULT_OK, intent);

                                            // The broadcast carries the deleted ids as a String
                                            // array under card_deleted, here with one entry.
                                            String deleted_id[] = new String[1];
                                            deleted_id[0] = mCardID;

                                            // Broadcast event
                                            Intent oIntent = new Intent();
                                            oIntent.setAction("com.zenvetia.update");
                                            oIntent.putExtra("card_deleted", deleted_id);
                                            sendBroadcast(oIntent);

                                            finish();
                                        }
                                    })
                            .setNegativeButton(R.string.Com_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The card may have been removed elsewhere meanwhile;
                                            // its images are then deleted.
                                            if (!Card.queryCardExist(mCardID, 1)) {
                                                ImageManager.deleteCardAllImage(mCardID);

                                                Toast.makeText(NoteActivity.this,
                                                        R.string.Tip_NoCard_Deleted,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }).show();
                } else {
                    // A non-empty card prompts to save. This dialog can be dismissed, which leaves
                    // the screen open with the edits kept.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setCancelable(true).setMessage(R.string.Tip_AskSaveRevisionOrNot)
                            .setPositiveButton(R.string.Data_Save,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Existence is checked again because the card may have
                                            // been deleted elsewhere during editing; in that case
                                            // only a toast shows and the screen stays open.
                                            if (Card.queryCardExist(mCardID, 1)) {
                                                new SaveNoteAndFinishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContentEditing);
                                            } else {
                                                Toast.makeText(NoteActivity.this,
                                                        R.string.Tip_NoCard_Deleted,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.Data_DoNotSave,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int i) {
                                            // Discarding the edits reports RESULT_CANCELED, the
                                            // same result as no change.
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }).show();
                }
            }
        }
    }

    /**
     * Works like finishChecking but only on the database path and without a save prompt. Unchanged
     * text cancels, and a card that isEmptyCardText judges empty prompts for deletion. Anything
     * else goes straight to SaveNoteAndFinishTask. mEditMode is not consulted, so mCardID must
     * name a card.
     */
    public void finishSaving() {
        if (mContentSaved == null) {
            mContentSaved = "";
        }
        if (mContentEditing == null) {
            mContentEditing = "";
        }

        if (mContentSaved.equals(mContentEditing)) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Makes the same in-memory substitution as finishChecking so the emptiness test sees
            // the edited note.
            CardModel card = Card.queryCompletedCard(this, mCardID);
            // Field 11 holds the note
            if (card.mNormalizedFields.get(11).size() > 0) {
                card.mNormalizedFields.get(11).get(0).mValue = mContentEditing;
            }
            // Uses isEmptyCardText where finishChecking uses isEmptyCard, so the two exits can
            // disagree on whether a card is empty.
            if (CardModelManager.isEmptyCardText(mCardID, card.mNormalizedFields)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot)
                        .setPositiveButton(R.string.Data_Delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Delete this card
                                        Card.deleteCompletedCard(mCardID);

                                        // Delete Folder Image
                                        ImageManager.deleteCardAllImage(mCardID);

                                        Intent intent = new Intent();
                                        intent.putExtra("return_to_main", true);
                                        setResult(RESULT_OK, intent);

                                        String deleted_id[] = new String[1];
                                        deleted_id[0] = mCardID;

                                        // Broadcast event
                                        Intent oIntent = new Intent();
                                        oIntent.setAction("com.zenvetia.update");
                                        oIntent.putExtra("card_deleted", deleted_id);
                                        sendBroadcast(oIntent);

                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.Com_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!Card.queryCardExist(mCardID, 1)) {
                                            ImageManager.deleteCardAllImage(mCardID);

                                            Toast.makeText(NoteActivity.this,
                                                    R.string.Tip_NoCard_Deleted,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).show();
            } else {
                new SaveNoteAndFinishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContentEditing);
            }
        }

    }

    /**
     * Saves the note passed as its single parameter. onPreExecute shows a spinner on the UI
     * thread, doInBackground writes on a pool thread, and onPostExecute dismisses the spinner and
     * finishes the activity.
     */
    public class SaveNoteAndFinishTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(NoteActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Check if this card exists
            if (Card.queryCardExist(mCardID, 1)) {
                String content = params[0];
                // Strips the one separator that onCreate put in front of the note. For example,
                // "\nabc" is stored as "abc", while "\n" alone becomes "" and is not inserted.
                if (StringUtil.isNotEmpty(content) && content.startsWith(System.getProperty("line.separator"))) {
                    content = content.substring(System.getProperty("line.separator").length(), content.length());
                }
                // The note is replaced by a delete followed by an insert. ret is true if either
                // step succeeds, so clearing the note to "" still counts as a write.
                boolean ret = Card.deleteCardNote(mCardID);
                if (StringUtil.isNotEmpty(content)) {
                    ret |= Card.insertCardNote(mCardID, content);
                }
                if (ret) {
                    // The card's modified time is updated only when a write succeeded.
                    Card.updateCardModifiedTime(mCardID);
                }
                // Assigned on the background thread; the stored, stripped text becomes the new
                // baseline.
                mContentSaved = content;
                return ret;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog != null
                    && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // The toast depends on a fresh existence check, not on the result of doInBackground.
            if (Card.queryCardExist(mCardID, 1)) {
                Toast.makeText(NoteActivity.this, R.string.Tip_Saved,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NoteActivity.this,
                        R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG)
                        .show();
            }
            // The caller gets RESULT_OK after any attempt, including one where the write returned
            // false.
            setResult(RESULT_OK);
            finish();

            super.onPostExecute(result);
        }
    }
}

/*
 * Loads every contact's ID and display name, sorted by name, into two parallel lists behind a
 * multiple-choice list view, so a list position is also an index into both lists. The import
 * button collects the IDs at the checked positions and passes them to ImportContactsTask. For each
 * ID the task reads the contact's data rows through readContact, which fills a new CardModel via
 * addValue and addComposite, and then inserts the card. Contacts are read only once READ_CONTACTS
 * is granted, and a refusal closes the screen. The task reports to the live instance through
 * sActive.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * Lists the phone's contacts; the checked ones are added as new cards in the unfiled category
 * (name, phones, emails, companies, addresses, websites, nickname, note). Ends with RESULT_OK
 * when at least one card was added.
 */
public class ImportContactMain extends Activity {
    private static final int REQUEST_CODE_READ_CONTACTS = 9021;

    /**
     * Parallel to mContactNames: index i of each list is row i of the list view.
     */
    private final ArrayList<Long> mContactIDs = new ArrayList<>();
    private final ArrayList<String> mContactNames = new ArrayList<>();
    private ListView mListView;
    private CheckBox mCheckBoxSelectAll;
    /**
     * The instance currently alive. It is set in onCreate and cleared in onDestroy only while it
     * still points to this instance.
     */
    private static ImportContactMain sActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_contact);
        sActive = this;

        mListView = (ListView) findViewById(R.id.listView_Contacts);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCheckBoxSelectAll = (CheckBox) findViewById(R.id.checkBox_SelectAll);
        FrameLayout selectAll = (FrameLayout) findViewById(R.id.frameLayout_SelectAll);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is toggled first and every row then takes its new state, so a second tap
                // clears all rows.
                mCheckBoxSelectAll.setChecked(!mCheckBoxSelectAll.isChecked());
                for (int i = 0; i < mContactIDs.size(); i++) {
                    mListView.setItemChecked(i, mCheckBoxSelectAll.isChecked());
                }
            }
        });

        FrameLayout importButton = (FrameLayout) findViewById(R.id.frameLayout_ActionButton);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> chosen = new ArrayList<>();
                // The array holds only positions whose state was set; get(i) returns false for
                // every other position.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                for (int i = 0; i < mContactIDs.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(mContactIDs.get(i));
                    }
                }
                // With nothing checked, a toast is shown and no task is started.
                if (chosen.size() == 0) {
                    Toast.makeText(ImportContactMain.this, R.string.Tip_SelectContacts, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The task gets the freshly built list of chosen IDs, not mContactIDs itself.
                new ImportContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chosen);
            }
        });

        // If the permission is already granted, contacts load at once; otherwise the answer
        // arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        }
    }

    @Override
    protected void onDestroy() {
        if (sActive == this) {
            sActive = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_CONTACTS) {
            // An empty grantResults, as when the request was interrupted, counts as a refusal and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                finish();
            }
        }
    }

    private void loadContacts() {
        mContactIDs.clear();
        mContactNames.clear();
        // Only _ID and the primary display name are read, sorted ascending by name; columns 0 and
        // 1 below follow this order.
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY},
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mContactIDs.add(cursor.getLong(0));
                String name = cursor.getString(1);
                // Nameless contacts get the no-name text, so they still have a row and the two
                // lists stay aligned.
                mContactNames.add(StringUtil.isValid(name) ? name : getString(R.string.Com_NoName));
            }
            cursor.close();
        }
        // A new adapter is set on every load; when no contact is found, a toast says so.
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mContactNames));
        if (mContactIDs.size() == 0) {
            Toast.makeText(this, R.string.Tip_NoContacts, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads one contact's data rows into a new card. Returns null when the contact has no data
     * the card keeps.
     */
    private CardModel readContact(long contactID) {
        CardModel card = new CardModel();
        // Reads every data row of the contact, whatever its kind. Columns data1 to data10 land in
        // data[1] to data[10], data[0] stays unused, and nulls pass through filterNull.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.MIMETYPE, "data1", "data2", "data3", "data4", "data5",
                        "data6", "data7", "data8", "data9", "data10"},
                ContactsContract.Data.CONTACT_ID + "=?", new String[]{String.valueOf(contactID)}, null);
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            String mimeType = cursor.getString(0);
            String[] data = new String[11];
            for (int i = 1; i <= 10; i++) {
                data[i] = StringUtil.filterNull(cursor.getString(i));
            }
            // type comes from data2 only when data2 is all digits, and is 0 otherwise. Name rows
            // keep the given name in data2, so their type is normally 0 and is never read.
            int type = StringUtil.isValid(data[2]) && data[2].matches("\\d+") ? Integer.parseInt(data[2]) : 0;

            // Name rows use the contact columns data4 prefix, data2 given, data5 middle, data3
            // family and data6 suffix. Organization rows use data1 company, data5 department and
            // data4 title, in the order of the card slots given below.
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // card name slots: 0 prefix, 1 first, 2 middle, 3 last, 4 suffix
                addComposite(card, 0, 0, new String[]{data[4], data[2], data[5], data[3], data[6]}, new int[]{0, 1, 2, 3, 4});
            } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // card company slots: 1 company, 4 department, 6 job title
                addComposite(card, 3, 0, new String[]{data[1], data[5], data[4]}, new int[]{1, 4, 6});
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // For example, TYPE_HOME gives 302, TYPE_WORK gives 301, and any other type, 0
                // included, gives 303. The parts come from data4 street, data7 city, data8 region,
                // data9 postcode and data10 country.
                int subtype = type == StructuredPostal.TYPE_HOME ? 302 : type == StructuredPostal.TYPE_WORK ? 301 : 303;
                // card address slots: 0 street, 1 city, 2 state, 3 postal code, 4 country
                addComposite(card, 4, subtype, new String[]{data[4], data[7], data[8], data[9], data[10]}, new int[]{0, 1, 2, 3, 4});
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                int subtype;
                // For example, TYPE_MOBILE gives 603. Any type not listed, including 0 from a
                // non-digit data2, gives 609. The number itself is data1.
                switch (type) {
                    case Phone.TYPE_WORK: subtype = 601; break;
                    case Phone.TYPE_HOME: subtype = 602; break;
                    case Phone.TYPE_MOBILE: subtype = 603; break;
                    case Phone.TYPE_MAIN: subtype = 604; break;
                    case Phone.TYPE_PAGER: subtype = 606; break;
                    case Phone.TYPE_FAX_WORK: subtype = 607; break;
                    case Phone.TYPE_FAX_HOME: subtype = 608; break;
                    default: subtype = 609; break;
                }
                addValue(card, 1, subtype, data[1]);
            } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Work gives 701, home gives 702, and anything else gives 703; the address is
                // data1.
                addValue(card, 2, type == Email.TYPE_WORK ? 701 : type == Email.TYPE_HOME ? 702 : 703, data[1]);
            } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Websites, nicknames and notes keep only data1 and the field's default subtype.
                addValue(card, 5, 0, data[1]);
            } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addValue(card, 9, 0, data[1]);
            } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                addValue(card, 11, 0, data[1]);
            }
        }
        cursor.close();

        // A card is returned if any field list got at least one field. A contact whose only row is
        // a name with every part empty adds nothing, because addComposite skips such a field, and
        // so gives null.
        for (ArrayList<CardFieldModel> fields : card.mNormalizedFields) {
            if (fields.size() > 0) {
                return card;
            }
        }
        return null;
    }

    /**
     * Empty or invalid values add nothing. A subtype of 0 keeps the default from
     * createDefaultNormalizedField. The field is appended to the list at index ordinal of
     * mNormalizedFields, so that list must already exist in the new card.
     */
    private static void addValue(CardModel card, int ordinal, int subtype, String value) {
        if (!StringUtil.isValid(value)) {
            return;
        }
        CardFieldModel field = CardModelManager.createDefaultNormalizedField(ordinal);
        if (subtype != 0) {
            field.mSubtype = subtype;
        }
        field.mValue = value;
        card.mNormalizedFields.get(ordinal).add(field);
    }

    /**
     * Every value is written into its slot in mData, empty ones included, but the field is added
     * only when at least one value is valid.
     */
    private static void addComposite(CardModel card, int ordinal, int subtype, String[] values, int[] slots) {
        CardFieldModel field = CardModelManager.createDefaultNormalizedField(ordinal);
        if (subtype != 0) {
            field.mSubtype = subtype;
        }
        boolean hasValue = false;
        for (int i = 0; i < values.length; i++) {
            field.mData[slots[i]] = values[i];
            hasValue |= StringUtil.isValid(values[i]);
        }
        if (hasValue) {
            card.mNormalizedFields.get(ordinal).add(field);
        }
    }

    private class ImportContactsTask extends AsyncTask<ArrayList<Long>, Integer, Integer> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(ImportContactMain.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(ArrayList<Long>... params) {
            ArrayList<Long> contactIDs = params[0];
            int count = 0;
            // Contacts are handled one at a time. One that yields no card, or whose insert returns
            // false, is simply not counted.
            for (int i = 0; i < contactIDs.size(); i++) {
                CardModel card = readContact(contactIDs.get(i));
                if (card != null) {
                    // Each card gets a new unique ID. The current time, formatted as
                    // yyyy-MM-dd'T'HH:mm:ss with a literal Z, serves as created, modified and
                    // recognized time.
                    card.mID = CardModelManager.createUniqueID(10);
                    card.mCreatedTime = DateTimeUtil.convertUnixTimeToString(
                            DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    card.mModifiedTime = card.mCreatedTime;
                    card.mRecognizedTime = card.mCreatedTime;
                    // Each imported card belongs to group 100 only.
                    GroupModel group = new GroupModel();
                    group.mID = 100;
                    card.mGroups.add(group);
                    // Only a true return from the insert counts as an added card.
                    if (Card.insertCompletedCard(ImportContactMain.this, card, false, true, false)) {
                        count++;
                    }
                }
                // Progress is a whole percentage: for example, 3 of 8 contacts gives 3 * 100 / 8 =
                // 37, and the last contact always gives 100.
                publishProgress((i + 1) * 100 / contactIDs.size());
            }
            return count;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer count) {
            // If this instance was destroyed while the task ran, the result goes to the live
            // instance in sActive, or to this one when there is none.
            ImportContactMain target = isDestroyed() && sActive != null ? sActive : ImportContactMain.this;
            if (mProgressDialog.isShowing() && !isDestroyed() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
            // RESULT_OK is set only when at least one card was inserted; otherwise the screen
            // stays open with a failure toast.
            if (count > 0) {
                Toast.makeText(target, R.string.Tip_ImportFinished, Toast.LENGTH_SHORT).show();
                target.setResult(RESULT_OK);
                target.finish();
            } else {
                Toast.makeText(target, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Exports a list of stored cards to a spreadsheet file through the native JNISDK_XLSX writer.
 * exportExcel opens the file and loads each card that exists and has complete data. It then passes
 * that card to doExportExcel together with a running count, and the first such card also writes
 * the FieldTitles header strings. doExportExcel picks up to two values per field from the card's
 * normalized field lists and writes them to 19 fixed columns. Each value goes through
 * measureFieldWidth, so the static mWidthOfFields keeps the widest text per column. After the last
 * card, exportExcel applies those widths and closes the file, deleting it when no card was
 * written.
 */
package com.zenvetia.bcr.worldcard.exchange;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.exchange.JNISDK_XLSX;

import java.io.File;
import java.util.ArrayList;

public class Excel_IO {

    /**
     * Message code of the progress messages sent to the handler; arg1 carries the percent of IDs
     * processed.
     */
    public final static int MESSAGE_CSV_STEP_COUNT = 4000;
    /**
     * Smallest width stored for a column once measureFieldWidth has grown it, in the same
     * density-divided units.
     */
    public final static int BASE_COLUMN_WIDTH = 10;

    /**
     * The index of each title is the column index its values are written to in doExportExcel, and
     * the array length sizes mWidthOfFields.
     */
    private static final String[] FieldTitles = {
            "Full Name",
            "Full Name 2",
            "Company",
            "Company 2",
            "Department",
            "Department 2",
            "Job Title",
            "Job Title 2",
            "Office TEL",
            "Office TEL 2",
            "Office FAX",
            "Office FAX 2",
            "Mobile TEL",
            "Mobile TEL 2",
            "Office Address",
            "Office Address 2",
            "Office Email",
            "Office Website",
            "Group"
    };

    /**
     * XLSX is the only value defined; exportExcel writes card data only for format 0, and for any
     * other value the file is still opened, sized and closed.
     */
    public static final class FORMAT {
        public final static int XLSX = 0;
    }

    /**
     * Static state shared by all three methods. exportExcel resets both before writing, so
     * doExportExcel and measureFieldWidth must only run inside an export.
     */
    private static int mWidthOfFields[] = null;
    private static float mDensity = 0;

    /**
     * Returns true on every path, and a null or empty exportPath does nothing at all. nIndex
     * counts every ID visited, for progress reporting, while nColumn counts only the cards
     * actually written.
     */
    public static boolean exportExcel(Context context, ArrayList<String> cardIDList, int format, Handler handler, String exportPath) {
        boolean bSave = true;
        int nIndex = 1, nColumn = 0;
        if(exportPath != null) {
            if(exportPath.length() > 0) {
                // A fresh zeroed array per export, so widths from an earlier export do not carry
                // over.
                mWidthOfFields = new int[FieldTitles.length];
                // Measured pixel widths are divided by this in measureFieldWidth.
                mDensity = context.getResources().getDisplayMetrics().density;
                JNISDK_XLSX.OpenFile(exportPath.getBytes(), FileManager.ROOT_PATH.getBytes(), "".getBytes());
                try {
                for(String cardID : cardIDList) {
                    // An ID whose card is missing, or whose completed card cannot be loaded,
                    // leaves nColumn unchanged but still advances the progress.
                    if(Card.queryCardExist(cardID, 1)) {
                        CardModel cardModel = Card.queryCompletedCard(context, cardID);
                        if (cardModel != null) {
                            ++nColumn;
                            switch (format) {
                                case 0:
                                    doExportExcel(context, cardModel, nColumn);
                                    break;
                            }
                        }
                    }
                    if(handler != null) {
                        // Percent of IDs processed, using integer division: with 3 IDs the
                        // messages carry 33, 66 and 100. The list has at least one entry whenever
                        // this runs, so the divisor is never zero.
                        Message msg = handler.obtainMessage(MESSAGE_CSV_STEP_COUNT, (nIndex * 100) / cardIDList.size() , 0);
                        msg.sendToTarget();
                    }
                    ++nIndex;
                }
                // Widths are applied once, after every card has had the chance to grow them.
                for (int i = 0; i < FieldTitles.length; ++i) {
                    JNISDK_XLSX.SettingColumnTextFormat(i, i, mWidthOfFields[i]);
                }
                } finally {
                    // Closing in finally leaves the native file closed even when loading or
                    // writing a card throws.
                    JNISDK_XLSX.CloseFile();
                }
                // When no card was written the file holds not even the header strings, so it is
                // removed.
                if(nColumn == 0) {
                    File file = new File(exportPath);
                    if(file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        return bSave;
    }

    /**
     * Grows mWidthOfFields[column] to the text's measured width divided by density and never
     * shrinks it; a width that grows is lifted to at least BASE_COLUMN_WIDTH. For example, 150 px
     * at density 3.0 gives 50, and 20 px gives 6, which becomes 10. Null or empty text leaves the
     * width as it was.
     */
    private static void measureFieldWidth(Paint paint, int column, String str) {
        if (paint != null && str != null) {
            if (str.length() > 0) {
                Rect bounds = new Rect();
                paint.getTextBounds(str, 0, str.length(), bounds);
                if (mWidthOfFields[column] < (int) (bounds.width() / mDensity)) {
                    mWidthOfFields[column] = (int) (bounds.width() / mDensity);
                    if (mWidthOfFields[column] < BASE_COLUMN_WIDTH) {
                        mWidthOfFields[column] = BASE_COLUMN_WIDTH;
                    }
                }
            }
        }
    }

    /**
     * Writes one card's values at first index nColumn, in columns 0 to 18 in FieldTitles order. A
     * Paint with text size 8 measures each value for the column widths.
     */
    private static void doExportExcel(Context context, CardModel cardModel, int nColumn) {
        CardFieldModel cardField[] = null;
        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(8);
        String tmpTile = "";
        // The header strings go at first index 0 and are written only with the first exported
        // card, so they appear once per file.
        if (nColumn == 1) { // title
            int nIndex = 0;
            while (nIndex < FieldTitles.length) {
                tmpTile = FieldTitles[nIndex];
                byte[] data = tmpTile.getBytes();
                JNISDK_XLSX.WriteRecordString(0, nIndex, data);
                measureFieldWidth(paint, nIndex, tmpTile);
                ++nIndex;
            }
        }
        String name_chinese = "";
        String name_english = "";
        String company_chinese = "";
        String company_english = "";
        String title_chinese = "";
        String title_english = "";
        String department_chinese = "";
        String department_english = "";
        String tel_office_chinese = "";
        String tel_office_english = "";
        String tel_office_fax_chinese = "";
        String tel_office_fax_english = "";
        String tel_mobile_chinese = "";
        String tel_mobile_english = "";
        String address_office_chinese = "";
        String address_office_english = "";
        String email_office_chinese = "";
        String group_chinese = "";

        // name
        if (cardModel.mNormalizedFields.get(0).size() > 0) {
            // The first combined name fills column 0, the next one fills column 1, and then the
            // loop stops. An entry whose combined name is empty leaves column 0 open, so the next
            // entry is tried for it again.
            for (int i = 0; i < cardModel.mNormalizedFields.get(0).size(); i++) {
                // toArray rebuilds the array on every pass, and index i follows the list order.
                cardField = cardModel.mNormalizedFields.get(0).toArray(new CardFieldModel[] {});
                String subtype1 = cardField[i].mData[1];
                String subtype2 = cardField[i].mData[3];
                String subtype3 = cardField[i].mData[2];
                int nameOrder;
                // mData[1], mData[2] and mData[3] are passed in index order whatever the variable
                // names suggest. The western or eastern preference then picks the order given to
                // getCombinedFullName.
                if (CardModelManager.isWesternName(context, subtype1, subtype3, subtype2)) {
                    nameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
                } else {
                    nameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
                }
                if (name_chinese != null && name_chinese.length() == 0) {
                    name_chinese = CardModelManager
                            .getCombinedFullName(
                                    context,
                                    subtype1,
                                    subtype3,
                                    subtype2,
                                    nameOrder);
                } else {
                    name_english = CardModelManager
                            .getCombinedFullName(
                                    context,
                                    subtype1,
                                    subtype3,
                                    subtype2,
                                    nameOrder);
                    break;
                }
            }
        }
        name_chinese = (name_chinese == null) ? "" : name_chinese;
        name_english = (name_english == null) ? "" : name_english;
        tmpTile = name_chinese;
        measureFieldWidth(paint, 0, tmpTile);
        byte[] data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 0, data);//name
        tmpTile = name_english;
        measureFieldWidth(paint, 1, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 1, data);//english name

        // company & title & department
        if (cardModel.mNormalizedFields.get(3).size() > 0) {
            for (int i = 0; i < cardModel.mNormalizedFields.get(3).size(); i++) {
                cardField = cardModel.mNormalizedFields.get(3).toArray(new CardFieldModel[] {});
                // The first entry with a non-empty mData[1] fills columns 2, 4 and 6, and the next
                // entry fills 3, 5 and 7, so title and department always come from the same entry
                // as the company in their column.
                if (company_chinese != null && company_chinese.length() == 0) {
                    company_chinese = cardField[i].mData[1];
                    title_chinese = cardField[i].mData[6];
                    department_chinese = cardField[i].mData[4];
                } else {
                    company_english = cardField[i].mData[1];
                    title_english = cardField[i].mData[6];
                    department_english = cardField[i].mData[4];
                    break;
                }
            }
        }
        company_chinese = (company_chinese == null) ? "" : company_chinese;
        company_english = (company_english == null) ? "" : company_english;
        department_chinese = (department_chinese == null) ? "" : department_chinese;
        department_english = (department_english == null) ? "" : department_english;
        title_chinese = (title_chinese == null) ? "" : title_chinese;
        title_english = (title_english == null) ? "" : title_english;

        tmpTile = company_chinese;
        measureFieldWidth(paint, 2, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 2, data);//company
        tmpTile = company_english;
        measureFieldWidth(paint, 3, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 3, data);//english company

        tmpTile = department_chinese;
        measureFieldWidth(paint, 4, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 4, data);//department
        tmpTile = department_english;
        measureFieldWidth(paint, 5, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 5, data);//english department

        tmpTile = title_chinese;
        measureFieldWidth(paint, 6, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 6, data);//title
        tmpTile = title_english;
        measureFieldWidth(paint, 7, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 7, data);//english title

        // tel , fax , mobile
        if (cardModel.mNormalizedFields.get(1).size() > 0) {
            for (int i = 0; i < cardModel.mNormalizedFields.get(1).size(); i++) {
                cardField = cardModel.mNormalizedFields.get(1).toArray(new CardFieldModel[] {});
                // Empty values are skipped, and for each of the three subtypes the first two
                // values fill its pair of columns. For example, 601 "A", 603 "M", 601 "B", 601 "C"
                // puts A in 8, B in 9 and M in 12, and C is dropped.
                if (cardField[i].mValue != null && cardField[i].mValue.length() > 0) {
                    switch (cardField[i].mSubtype) {
                        case 601: // office tel
                            if (tel_office_chinese.length() == 0) {
                                tel_office_chinese = cardField[i].mValue;
                            } else if (tel_office_english.length() == 0) {
                                tel_office_english = cardField[i].mValue;
                            }
                            break;
                        case 607: // office fax
                            if (tel_office_fax_chinese.length() == 0) {
                                tel_office_fax_chinese = cardField[i].mValue;
                            } else if (tel_office_fax_english.length() == 0) {
                                tel_office_fax_english = cardField[i].mValue;
                            }
                            break;
                        case 603: // mobile
                            if (tel_mobile_chinese.length() == 0) {
                                tel_mobile_chinese = cardField[i].mValue;
                            } else if (tel_mobile_english.length() == 0) {
                                tel_mobile_english = cardField[i].mValue;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        tel_office_chinese = (tel_office_chinese == null) ? "" : tel_office_chinese;
        tel_office_english = (tel_office_english == null) ? "" : tel_office_english;
        tel_office_fax_chinese = (tel_office_fax_chinese == null) ? "" : tel_office_fax_chinese;
        tel_office_fax_english = (tel_office_fax_english == null) ? "" : tel_office_fax_english;
        tel_mobile_chinese = (tel_mobile_chinese == null) ? "" : tel_mobile_chinese;
        tel_mobile_english = (tel_mobile_english == null) ? "" : tel_mobile_english;

        tmpTile = tel_office_chinese;
        measureFieldWidth(paint, 8, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 8, data);//tel
        tmpTile = tel_office_english;
        measureFieldWidth(paint, 9, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 9, data);//english tel

        tmpTile = tel_office_fax_chinese;
        measureFieldWidth(paint, 10, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 10, data);//fax
        tmpTile = tel_office_fax_english;
        measureFieldWidth(paint, 11, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 11, data);//english fax

        tmpTile = tel_mobile_chinese;
        measureFieldWidth(paint, 12, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 12, data);//mobile
        tmpTile = tel_mobile_english;
        measureFieldWidth(paint, 13, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 13, data);//english mobile

        // address
        if (cardModel.mNormalizedFields.get(4).size() > 0) {
            for (int i = 0; i < cardModel.mNormalizedFields.get(4).size(); i++) {
                cardField = cardModel.mNormalizedFields.get(4).toArray(new CardFieldModel[] {});
                // mData[7] must be empty, which gives -1, or a decimal integer; other text makes
                // Integer.valueOf throw NumberFormatException, which ends the export after the
                // file is closed.
                String formattedAddress = AddressUtil.getFullAddress(
                        cardField[i].mData[0],
                        cardField[i].mData[1],
                        cardField[i].mData[2],
                        cardField[i].mData[3],
                        cardField[i].mData[4],
                        cardField[i].mData[5],
                        cardField[i].mData[7].length() > 0 ? Integer.valueOf(cardField[i].mData[7]) : -1,
                        -1,
                        AddressUtil.getSystemLanguage(), true);
                if (formattedAddress != null && formattedAddress.length() > 0) {
                    // Only subtype 301 addresses are kept, and the first two non-empty ones fill
                    // columns 14 and 15.
                    if (cardField[i].mSubtype == 301) { // office address
                        if (address_office_chinese.length() == 0) {
                            address_office_chinese = formattedAddress;
                        } else if (address_office_english.length() == 0) {
                            address_office_english = formattedAddress;
                        }
                    }
                }

            }
        }
        address_office_chinese = (address_office_chinese == null) ? "" : address_office_chinese;
        address_office_english = (address_office_english == null) ? "" : address_office_english;

        tmpTile = address_office_chinese;
        measureFieldWidth(paint, 14, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 14, data);//address
        tmpTile = address_office_english;
        measureFieldWidth(paint, 15, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 15, data);//english address

        // email
        if (cardModel.mNormalizedFields.get(2).size() > 0) {
            for (int i = 0; i < cardModel.mNormalizedFields.get(2).size(); i++) {
                cardField = cardModel.mNormalizedFields.get(2).toArray(new CardFieldModel[]{});
                // Only the first non-empty subtype 701 value is written, and the loop stops once a
                // second one appears.
                if (cardField[i].mValue != null && cardField[i].mValue.length() > 0 && cardField[i].mSubtype == 701) {
                    if (email_office_chinese.length() == 0) {
                        email_office_chinese = cardField[i].mValue;
                    } else {
                        break;
                    }

                }
            }
        }
        email_office_chinese = (email_office_chinese == null) ? "" : email_office_chinese;

        tmpTile = email_office_chinese;
        measureFieldWidth(paint, 16, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 16, data);//email

        String website = "";
        if (cardModel.mNormalizedFields.get(5).size() > 0) {
            for (int i = 0; i < cardModel.mNormalizedFields.get(5).size(); i++) {
                cardField = cardModel.mNormalizedFields.get(5).toArray(new CardFieldModel[]{});
                if (cardField[i].mValue != null && cardField[i].mValue.length() > 0) {
                    // The length check keeps only the first subtype 802 value, so the += never
                    // joins two addresses.
                    if (cardField[i].mSubtype == 802 && website.length() == 0 ) {
                        website += cardField[i].mValue;
                    }
                }
            }
        }
        tmpTile = (website == null) ? "" : website;
        measureFieldWidth(paint, 17, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 17, data);//Website


        // Group names are joined with commas, for example "Clients,Team". The emptiness check uses
        // mName, but the text written is mNameExt.
        for (GroupModel group : cardModel.mGroups) {
            // skip the built-in groups
            if (group.mID != 100
                    && group.mID != 3
                    && group.mID != 2
                    && group.mID != 1
                    && group.mName != null && group.mName.length() > 0) {

                if (group_chinese.length() > 0) {
                    group_chinese += ",";
                }
                group_chinese += group.mNameExt;
            }
        }
        group_chinese = (group_chinese == null) ? "" : group_chinese;
        tmpTile = group_chinese;
        measureFieldWidth(paint, 18, tmpTile);
        data = tmpTile.getBytes();
        JNISDK_XLSX.WriteRecordString(nColumn, 18, data);//group
    }
}

/*
 * Stores and reads the group (category) rows of the WCGroup table, and counts cards per group from
 * WCCard, through the shared handle mSQL inherited from DatabaseBase. Every method first checks
 * mSQL and returns an empty or false result when it is null. Callers seed the fixed rows with
 * initGroupToDatabase and updateGroupToDatabase, list groups with queryGroups or resortGroups, and
 * write changes back with the insert, update and delete methods. Group ID 1 is handled as the row
 * covering all cards, so its count is taken over the whole WCCard table. IDs 2 to 7 and 100 get
 * special placement or filtering in the listing code.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Stateless static helpers; all state lives in the database reached through mSQL.
 */
public class Group extends DatabaseBase {
    /**
     * Returns null when mSQL is null or no row has this GroupID; otherwise it fills only ID,
     * GroupName and GroupNameExt, leaving the card count and order unset.
     */
    public static GroupModel queryGroup(int id) {
        GroupModel groupModel = null;
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID='" + id + "'", null);
            if (cursor != null) {
                // The loop body ends in break, so only the first matching row is read even if
                // GroupID repeats.
                while (cursor.moveToFirst()) {
                    groupModel = new GroupModel();
                    groupModel.mID = id;
                    groupModel.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
                    groupModel.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
                    break;
                }
                cursor.close();
            }
        }
        return groupModel;
    }

    /**
     * Returns the number of distinct cards filed under the group, or 0 without a database.
     */
    public static int queryGroupSize(int groupID) {
        int size = 0;
        if (mSQL != null) {
            // ID 1 counts every distinct CardID in WCCard rather than filtering by GroupID, so a
            // card filed in several groups is counted once.
            if (groupID == 1) {
                size = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
            } else {
                size = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + groupID + "'", null);
            }
        }
        return size;
    }

    /**
     * Builds the group list in stored GroupOrder order, with mOrder set to the list index rather
     * than the stored order. Outside edit mode the rows with IDs 4 to 7 are left out.
     */
    public static ArrayList<GroupModel> queryGroups(boolean editMode) {
        ArrayList<GroupModel> groupList = new ArrayList<GroupModel>();
        if (mSQL != null) {
            // allGroupPos records where the ID 1 row lands so that its total can be filled in once
            // the loop is done.
            int allGroupPos = 0;
            int pos = 0;
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int gid = cursor.getInt(cursor.getColumnIndex("GroupID"));
                    GroupModel group = new GroupModel();
                    group.mID = gid;
                    group.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
                    group.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
                    // The ID 1 row is skipped here because its count is taken over all cards after
                    // the cursor closes.
                    if (group.mID == 1) {
                        allGroupPos = pos;
                    } else {
                        group.mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + group.mID + "'", null);
                    }
                    group.mOrder = pos;
                    if (!editMode) { // not edit mode
                        // Skipped rows continue before pos++, so pos stays equal to
                        // groupList.size(); for example, rows 1, 4, 9 give positions 0 and 1 to
                        // groups 1 and 9.
                        if (group.mID == 7 || group.mID == 6 ||
                                group.mID == 5 || group.mID == 4) {
                            continue;
                        }
                        groupList.add(group);
                    } else { // edit mode
                        groupList.add(group);
                    }
                    pos++;
                }
                cursor.close();
            }
            // Guards the get call against an empty list, such as when WCGroup has no rows.
            if (allGroupPos < groupList.size()) {
                // update all category count.
                groupList.get(allGroupPos).mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
            }
        }
        return groupList;
    }

    /**
     * Like the editMode variant, but keeps every row, takes display names for IDs 1 and 100 from
     * string resources, counts cards for each row including ID 1, and keeps the stored GroupOrder
     * in mOrder.
     */
    public static ArrayList<GroupModel> queryGroups(Context context) {
        ArrayList<GroupModel> groupList = new ArrayList<GroupModel>();
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int gid = cursor.getInt(cursor.getColumnIndex("GroupID"));
                    GroupModel group = new GroupModel();
                    group.mID = gid;
                    // The names of IDs 1 and 100 follow the device language through resources
                    // instead of the stored GroupName, which carries a timestamp suffix.
                    if (group.mID == 1) {
                        group.mName = context.getResources().getString(R.string.Com_AllContacts);
                    } else if (group.mID == 100) {
                        group.mName = context.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                    } else {
                        group.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
                    }
                    group.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
                    if (gid == 1) {
                        group.mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);
                    } else {
                        group.mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + group.mID + "'", null);
                    }
                    // Unlike the editMode variant, mOrder here is the stored column value, which
                    // may have gaps.
                    group.mOrder = cursor.getInt(cursor.getColumnIndex("GroupOrder"));
                    groupList.add(group);
                }
                cursor.close();
            }
        }
        return groupList;
    }

    /**
     * Adds one group after all the others by giving it the current maximum GroupOrder plus one;
     * the caller supplies the GroupID.
     */
    public static boolean insertGroup(GroupModel group) {
        if (mSQL != null) {
            ContentValues contentValue = new ContentValues();
            long ret = 0;
            contentValue.put("GroupID", group.mID);
            contentValue.put("GroupName", group.mName);
            contentValue.put("GroupNameExt", group.mNameExt);
            // For example, if the highest stored order is 5, the new row gets 6; on an empty table
            // getMaxGroupOrder yields 0, so the first row gets 1.
            contentValue.put("GroupOrder", getMaxGroupOrder() + 1);
            try {
                ret = mSQL.insertOrThrow("WCGroup", null, contentValue);
                if (ret <= 0) {
                    return false;
                }
            } catch (SQLException ex) {
                // Exceptions are logged and swallowed; ret then keeps its initial 0, so the method
                // returns false.
                Log.d("DBManager", "SQLException: " + ex.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("DBManager", "Exception: " + ex.getMessage());
            }
            return ret > 0;
        }
        return false;
    }

    /**
     * Inserts each group with GroupOrder equal to its list index, so list order becomes display
     * order. A failed row does not stop the loop; it only makes the result false.
     */
    public static boolean insertGroups(ArrayList<GroupModel> groups) {
        if (mSQL != null) {
            boolean allCommitted = true;
            for (int i = 0; i < groups.size(); i++) {
                GroupModel group = groups.get(i);
                ContentValues contentValue = new ContentValues();
                long ret = 0;
                contentValue.put("GroupID", group.mID);
                contentValue.put("GroupName", group.mName);
                contentValue.put("GroupNameExt", group.mNameExt);
                contentValue.put("GroupOrder", i);
                try {
                    ret = mSQL.insertOrThrow("WCGroup", null, contentValue);
                    if (ret <= 0) {
                        allCommitted = false;
                    }
                } catch (SQLException ex) {
                    allCommitted = false;
                    Log.d("DBManager", "SQLException: " + ex.getMessage());
                } catch (Exception ex) {
                    allCommitted = false;
                    ex.printStackTrace();
                    Log.d("DBManager", "Exception: " + ex.getMessage());
                }
            }
            return allCommitted;
        }
        return false;
    }

    /**
     * True only when at least one WCGroup row with this ID was removed; card rows in WCCard are
     * not touched.
     */
    public static boolean deleteGroup(int gid) {
        boolean ret = false;
        if (mSQL != null) {
            if (mSQL.delete("WCGroup", "GroupID='" + gid + "'", null) > 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Empties WCGroup; returns false when the table already had no rows.
     */
    public static boolean deleteGroups() {
        boolean ret = false;
        if (mSQL != null) {
            if (mSQL.delete("WCGroup", null, null) > 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Renumbers GroupOrder from the list position, e.g. groups [9, 4, 12] get orders 0, 1, 2.
     * Every listed ID is updated even after a miss; any ID matching no row makes the result false.
     */
    public static boolean updateGroupsOrder(ArrayList<GroupModel> groups) {
        if (mSQL != null) {
            boolean allCommitted = true;
            for (int i = 0; i < groups.size(); i++) {
                GroupModel group = groups.get(i);
                ContentValues contentValue = new ContentValues();
                contentValue.put("GroupOrder", i);
                if (mSQL.update("WCGroup", contentValue, "GroupID='" + group.mID + "'", null) <= 0) {
                    allCommitted = false;
                }
            }
            return allCommitted;
        }
        return false;
    }

    /**
     * Writes both the stored and the display name for one group; false when no row has its ID.
     */
    public static boolean updateGroupName(GroupModel group) {
        if (mSQL != null) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("GroupName", group.mName);
            contentValue.put("GroupNameExt", group.mNameExt);
            if (mSQL.update("WCGroup", contentValue, "GroupID='" + group.mID + "'", null) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as updateGroupName for each list entry; it continues past misses and reports false if
     * any entry matched no row.
     */
    public static boolean updateGroupsName(ArrayList<GroupModel> groups) {
        if (mSQL != null) {
            boolean allCommitted = true;
            for (int i = 0; i < groups.size(); i++) {
                GroupModel group = groups.get(i);
                ContentValues contentValue = new ContentValues();
                contentValue.put("GroupName", group.mName);
                contentValue.put("GroupNameExt", group.mNameExt);
                if (mSQL.update("WCGroup", contentValue, "GroupID='" + group.mID + "'", null) <= 0) {
                    allCommitted = false;
                }
            }
            return allCommitted;
        }
        return false;
    }

    /**
     * Returns the number of rows updated, or 0 for a null group or missing database.
     */
    public static long updateGroupRecord(GroupModel group) {
        if (group == null || mSQL == null) {
            return 0;
        }
        // Give the stored name a unique timestamp suffix while keeping the display name in GroupNameExt.
        ContentValues cv = new ContentValues();
        // For example, a display name "Friends" is stored as "Friends" followed by the current
        // epoch milliseconds, while GroupNameExt stays "Friends".
        cv.put("GroupName", (group.mNameExt + new Date().getTime()));
        cv.put("GroupNameExt", group.mNameExt);
        return mSQL.update("WCGroup", cv, "GroupID=" + String.valueOf(group.mID), null);
    }

    /**
     * An aggregate query without GROUP BY always returns one row, so the default 101 is returned
     * only when mSQL or the cursor is null.
     */
    public static int getMaxGroupID() {
        int id = 101;
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT MAX(GroupID) FROM WCGroup", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    cursor.close();
                    return id;
                }
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Used by insertGroup to place a new group last; the default 0 applies only without a database
     * or cursor.
     */
    public static int getMaxGroupOrder() {
        int order = 0;
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT MAX(GroupOrder) FROM WCGroup", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    order = cursor.getInt(0);
                    cursor.close();
                    return order;
                }
                cursor.close();
            }
        }
        return order;
    }

    /**
     * Uses the row count of a full select to decide whether the ID exists.
     */
    public static boolean queryGroupExist(int gid) {
        if (mSQL != null) {
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID = " + gid, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
                return false;
            }
        }
        return false;
    }


    /**
     * Reads WCGroup and returns a display list: fixed groups first in a set order, then custom
     * groups sorted by name, with Chinese-named or Latin-named groups first according to
     * chineseFirst. IDs 2 and 3 are dropped from the result.
     */
    public static ArrayList<GroupModel> resortGroups(boolean chineseFirst) {
        ArrayList<GroupModel> re_list = new ArrayList<GroupModel>();
        if (mSQL != null) {
            ArrayList<GroupModel> chineseGroup = new ArrayList<GroupModel>();
            ArrayList<GroupModel> englishGroup = new ArrayList<GroupModel>();
            ArrayList<GroupModel> starredGroup = new ArrayList<GroupModel>();
            int pos = 0;
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup ORDER BY GroupOrder ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int gid = cursor.getInt(cursor.getColumnIndex("GroupID"));
                    GroupModel group = new GroupModel();
                    group.mID = gid;
                    group.mName = cursor.getString(cursor.getColumnIndex("GroupName"));
                    group.mNameExt = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
                    // ID 1 gets the total distinct card count; every other row gets the count for
                    // its own ID.
                    if (group.mID == 1) {
                        group.mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard", null);

                    } else {
                        group.mNumberOfCards = (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT CardID) FROM WCCard WHERE GroupID='" + group.mID + "'", null);
                    }
                    // pos only advances for rows that are kept, so mOrder is the position among
                    // non-dropped rows in stored order, not the final list position.
                    group.mOrder = pos;
                    // Fixed IDs, rows with a null display name, and rows named like the starred
                    // group all go to the special bucket. A null-named row with a custom ID lands
                    // there but is never placed by the loops below.
                    if (group.mID == 7 || group.mID == 6 ||
                            group.mID == 5 || group.mID == 4 ||
                            group.mID == 2 || group.mID == 1 ||
                            group.mID == 3 || group.mID == 100 ||
                            group.mNameExt == null || group.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)) {
                        // IDs 2 and 3 continue before pos++, so they take no order slot and are
                        // absent from the result.
                        if (group.mID == 2 || group.mID == 3) {
                            continue;
                        } else {
                            starredGroup.add(group);
                        }
                    } else {
                        // A name whose first character is at or above U+3000, the start of the CJK
                        // symbols range, counts as Chinese; only the first character is checked
                        // here.
                        if (group.mNameExt != null && group.mNameExt.charAt(0) >= '\u3000') {
                            chineseGroup.add(group);
                        } else {
                            englishGroup.add(group);
                        }
                    }
                    pos++;
                }
                cursor.close();
            }
            // Each loop takes the first matching special group, giving the fixed order ID 1, 4,
            // starred-named, 7, 5, 6, 100; any of them not present is simply skipped.
            for (GroupModel group : starredGroup) {
                if (group.mID == 1) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 4) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mNameExt != null && group.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 7) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 5) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 6) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 100) {
                    re_list.add(group);
                    break;
                }
            }
            // Both buckets use the same comparator here, unlike the list-based overload, which
            // sorts the Latin bucket with a case-insensitive one.
            Collections.sort(chineseGroup, new CategoryNameComparator());
            Collections.sort(englishGroup, new CategoryNameComparator());
            // Chinese-first places all Chinese-named groups, then the rest; otherwise the two
            // blocks swap.
            if (chineseFirst) {
                for (GroupModel group : chineseGroup) {
                    re_list.add(group);
                }
                for (GroupModel group : englishGroup) {
                    re_list.add(group);
                }
            } else {
                for (GroupModel group : englishGroup) {
                    re_list.add(group);
                }
                for (GroupModel group : chineseGroup) {
                    re_list.add(group);
                }
            }
        }
        return re_list;
    }


    /**
     * Sorts a caller-supplied list the same way as the database version but runs no queries, so
     * card counts keep whatever the models already hold. It is still gated on mSQL and returns an
     * empty list without a database.
     */
    public static ArrayList<GroupModel> resortGroups(ArrayList<GroupModel> categoryList, boolean chineseFirst) {
        ArrayList<GroupModel> re_list = new ArrayList<GroupModel>();
        if (mSQL != null) {
            ArrayList<GroupModel> chineseGroup = new ArrayList<GroupModel>();
            ArrayList<GroupModel> englishGroup = new ArrayList<GroupModel>();
            ArrayList<GroupModel> starredGroup = new ArrayList<GroupModel>();
            int pos = 0;
            for (GroupModel group : categoryList) {
                // mOrder on the caller's models is overwritten with the running position of kept
                // entries.
                group.mOrder = pos;
                // Unlike the database version, a null display name is not enough to reach the
                // special bucket; such entries go to the Latin bucket below.
                if (group.mID == 7 || group.mID == 6 ||
                        group.mID == 5 || group.mID == 4 ||
                        group.mID == 2 || group.mID == 1 ||
                        group.mID == 3 || group.mID == 100 ||
                        (group.mNameExt != null && group.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID))) {
                    if (group.mID == 2 || group.mID == 3) {
                        continue;
                    } else {
                        starredGroup.add(group);
                    }
                } else {
                    if (group.mNameExt != null) {
                        char[] name = group.mNameExt.toCharArray();
                        boolean isChinese = false;
                        // Any character at or above U+3000 anywhere in the name marks it Chinese,
                        // e.g. "ABC客户" counts as Chinese here but would not under a
                        // first-character check.
                        for (char c : name) {
                            if (c >= '\u3000') {
                                isChinese = true;
                                break;
                            }
                        }
                        if (isChinese) {
                            chineseGroup.add(group);
                        } else {
                            englishGroup.add(group);
                        }
                    } else {
                        englishGroup.add(group);
                    }
                }
                pos++;
            }

            // Special groups are placed in the same fixed order as the other overload: 1, 4,
            // starred-named, 7, 5, 6, 100.
            for (GroupModel group : starredGroup) {
                if (group.mID == 1) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 4) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mNameExt != null && group.mNameExt.equalsIgnoreCase(GroupDefs.STARRED_IN_ANDROID)) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 7) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 5) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 6) {
                    re_list.add(group);
                    break;
                }
            }
            for (GroupModel group : starredGroup) {
                if (group.mID == 100) {
                    re_list.add(group);
                    break;
                }
            }
            Collections.sort(chineseGroup, new CategoryNameComparator());
            // Latin names compare without regard to case here, while Chinese names use the default
            // comparator.
            Collections.sort(englishGroup, new CategoryNameComparatorNoCase());
            if (chineseFirst) {
                for (GroupModel group : chineseGroup) {
                    re_list.add(group);
                }
                for (GroupModel group : englishGroup) {
                    re_list.add(group);
                }
            } else {
                for (GroupModel group : englishGroup) {
                    re_list.add(group);
                }

                for (GroupModel group : chineseGroup) {
                    re_list.add(group);
                }
            }
        }
        return re_list;
    }

    /**
     * Seeds the default rows: an empty table gets IDs 1, 100, 2 and 3, and a non-empty table
     * lacking ID 3 gets only that row. Inserted rows carry no GroupOrder value.
     */
    public static void initGroupToDatabase(Context context) {
        if (mSQL != null) {
            boolean existUnverifiedGroup = false;
            // Checks for ID 3 before the full-table query so that older tables that already have
            // groups still receive it.
            Cursor cursorSUB = mSQL.rawQuery("SELECT * FROM WCGroup WHERE GroupID=3", null);
            if (cursorSUB != null) {
                if (cursorSUB.getCount() > 0) {
                    existUnverifiedGroup = true;
                } else {
                    existUnverifiedGroup = false;
                }
            }
            if (cursorSUB != null) {
                cursorSUB.close();
            }
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup", null);
            if (cursor != null) {
                Resources res = context.getResources();
                String strFav = res.getString(R.string.Com_DefaultGroup_Favorites);
                String strUnVerified = res.getString(R.string.Com_DefaultGroup_UnVerified);
                // Each stored GroupName is the display text plus the current milliseconds, making
                // the stored names distinct while GroupNameExt keeps the plain text.
                if (cursor.getCount() == 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("GroupName", ("All" + new Date().getTime()));
                    cv.put("GroupNameExt", "All");
                    cv.put("GroupID", 1);
                    mSQL.insert("WCGroup", null, cv);
                    cv.clear();
                    cv.put("GroupName", ("Unfiled" + new Date().getTime()));
                    cv.put("GroupNameExt", "Unfiled");
                    cv.put("GroupID", 100);
                    mSQL.insert("WCGroup", null, cv);
                    cv.clear();
                    cv.put("GroupName", (strFav + new Date().getTime()));
                    cv.put("GroupNameExt", strFav);
                    cv.put("GroupID", 2);
                    mSQL.insert("WCGroup", null, cv);
                    cv.clear();
                    cv.put("GroupName", (strUnVerified + new Date().getTime()));
                    cv.put("GroupNameExt", strUnVerified);
                    cv.put("GroupID", 3);
                    mSQL.insert("WCGroup", null, cv);
                    cv.clear();
                } else if (!existUnverifiedGroup) {
                    ContentValues cv = new ContentValues();
                    cv.put("GroupName", (strUnVerified + new Date().getTime()));
                    cv.put("GroupNameExt", strUnVerified);
                    cv.put("GroupID", 3);
                    mSQL.insert("WCGroup", null, cv);
                    cv.clear();
                }
                cursor.close();
            }
        }
    }

    /**
     * Fills an empty GroupNameExt from GroupName for existing rows, then inserts any of IDs 4 to 7
     * not already present, with names from string resources.
     */
    public static void updateGroupToDatabase(Context context) {
        if (mSQL != null) {
            ArrayList<String> listGroup = new ArrayList<String>();
            Cursor cursor = mSQL.rawQuery("SELECT * FROM WCGroup", null);
            if (cursor != null) {
                Resources res = context.getResources();
                boolean cat1 = false, cat2 = false, cat3 = false, cat4 = false;
                while (cursor.moveToNext()) {
                    // The first column's text is collected and later compared with the strings "4"
                    // to "7" to detect which of those rows exist.
                    String id = cursor.getString(0);
                    listGroup.add(id);

                    int gid = cursor.getInt(cursor.getColumnIndex("GroupID"));
                    String name = cursor.getString(cursor.getColumnIndex("GroupName"));
                    String name_ext = cursor.getString(cursor.getColumnIndex("GroupNameExt"));
                    // Rows written before GroupNameExt was populated get their display name copied
                    // from GroupName so the listing code has a name to sort and match.
                    if (name_ext == null || name_ext.length() == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("GroupName", name);
                        cv.put("GroupNameExt", name);
                        mSQL.update("WCGroup", cv, "GroupID=" + gid, null);
                        cv.clear();
                    }
                }
                // Each flag becomes true when a collected value equals the matching ID string; a
                // missing row leaves its flag false and triggers the insert below.
                for (String str : listGroup) {
                    if (str.compareTo(String.valueOf(4)) == 0) {
                        cat1 = true;
                    } else if (str.compareTo(String.valueOf(5)) == 0) {
                        cat2 = true;
                    } else if (str.compareTo(String.valueOf(6)) == 0) {
                        cat3 = true;
                    } else if (str.compareTo(String.valueOf(7)) == 0) {
                        cat4 = true;
                    }
                }
                // The inserted rows set GroupID as text, the display name from the resource, and
                // the stored name with a millisecond suffix like initGroupToDatabase.
                if (!cat1) {
                    listGroup.add(String.valueOf(4));
                    ContentValues cv = new ContentValues();
                    cv.put("GroupID", String.valueOf(4));
                    cv.put("GroupNameExt", res.getString(R.string.Com_DefaultGroup_MyContacts));
                    cv.put("GroupName", res.getString(R.string.Com_DefaultGroup_MyContacts) + new Date().getTime());
                    mSQL.insert("WCGroup", null, cv);
                }
                if (!cat2) {
                    listGroup.add(String.valueOf(5));
                    ContentValues cv = new ContentValues();
                    cv.put("GroupID", String.valueOf(5));
                    cv.put("GroupNameExt", res.getString(R.string.Com_DefaultGroup_Friends));
                    cv.put("GroupName", res.getString(R.string.Com_DefaultGroup_Friends) + new Date().getTime());
                    mSQL.insert("WCGroup", null, cv);
                }
                if (!cat3) {
                    listGroup.add(String.valueOf(6));
                    ContentValues cv = new ContentValues();
                    cv.put("GroupID", String.valueOf(6));
                    cv.put("GroupNameExt", res.getString(R.string.Com_DefaultGroup_Family));
                    cv.put("GroupName", res.getString(R.string.Com_DefaultGroup_Family) + new Date().getTime());
                    mSQL.insert("WCGroup", null, cv);
                }
                if (!cat4) {
                    listGroup.add(String.valueOf(7));
                    ContentValues cv = new ContentValues();
                    cv.put("GroupID", String.valueOf(7));
                    cv.put("GroupNameExt", res.getString(R.string.Com_DefaultGroup_Coworkers));
                    cv.put("GroupName", res.getString(R.string.Com_DefaultGroup_Coworkers) + new Date().getTime());
                    mSQL.insert("WCGroup", null, cv);
                }
                // The cursor stays open until all updates and inserts are done, since the loop
                // above reads from it while writing.
                cursor.close();
            }
        }
    }

    /**
     * Counts distinct GroupIDs across all rows, including fixed ones such as 1, 2, 3 and 100;
     * returns 0 without a database.
     */
    public static int queryAllGroupCount() {
        long count = 0;
        if (mSQL != null) {
            count = DatabaseUtils.longForQuery(mSQL,
                    "SELECT COUNT(DISTINCT GroupID) FROM WCGroup", null);
        }
        return (int) count;
    }

}

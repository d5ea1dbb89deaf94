package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Card extends DatabaseBase
{
    public static ArrayList<String> queryAdvanceSearchedCardList( String where, String[] arConditionObjects )
    {
        ArrayList<String> cardIdList = new ArrayList<String>();

        if( mSQL != null )
        {
            if( where != null && where.length() > 0 )
            {
                String sql = "SELECT DISTINCT CardID FROM WCCardField";
                sql += where;

                Cursor curs = mSQL.rawQuery( sql, arConditionObjects );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        cardIdList.add( curs.getString( curs.getColumnIndex( "CardID" ) ) );
                    }

                    curs.close();
                }
            }
        }

        return cardIdList;
    }

    public static ArrayList<String> queryAdvanceSearchedCardListByDate( String where )
    {
        ArrayList<String> cardIdList = new ArrayList<String>();

        if( mSQL != null )
        {
            if( where != null && where.length() > 0 )
            {
                String sql = "SELECT DISTINCT CardID FROM WCCard";
                sql += where;

                Cursor curs = mSQL.rawQuery( sql, null );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        cardIdList.add( curs.getString( curs.getColumnIndex( "CardID" ) ) );
                    }

                    curs.close();
                }
            }
        }

        return cardIdList;
    }

    public static ArrayList<CardModel> querySimpleCardListBySearch( Context context, ArrayList<Integer> arGroupID, boolean aToSort )
    {
        ArrayList<CardModel> cardList = new ArrayList<CardModel>();

        if( mSQL != null )
        {
            int westernSName = AppPreferenceManager.getInstance().getWesternNameOrder( context );
            int eastSName = AppPreferenceManager.getInstance().getEasternNameOrder( context );
            int sortType = AppPreferenceManager.getSortField( context );

            String totalCardSQL = "SELECT COUNT(DISTINCT CardID) FROM WCCard";
            String sqlGroupIDs = "";
            String firstConditionPrefix = " WHERE ";
            if( arGroupID == null )
            {
                firstConditionPrefix = "";
                sqlGroupIDs = "";
            }
            else if( arGroupID.size() == 1 )
            {
                sqlGroupIDs = "GroupID=" + String.valueOf( arGroupID.get( 0 ) );
            }
            else
            {
                firstConditionPrefix += "(";
                for( Integer iGroupID : arGroupID )
                {
                    if( sqlGroupIDs.length() > 0 )
                    {
                        sqlGroupIDs += " OR ";
                    }
                    sqlGroupIDs += "GroupID=" + iGroupID;
                }
                sqlGroupIDs += ")";
            }

            totalCardSQL += firstConditionPrefix + sqlGroupIDs;
            totalCardSQL += getSimpleCardOrderSQLCommandLine( context );
            long cardTotalCount = DatabaseUtils.longForQuery( mSQL, totalCardSQL, null );

            int limit = 10000;
            int sortLanguage = CardModelManager.getSortLangFromIndexMode( context );

            for( int offset = 0; cardTotalCount > 0 && offset < cardTotalCount; offset += limit )
            {
                String sql = "SELECT DISTINCT CardID";
                sql += ", FirstName";
                sql += ", LastName";
                sql += ", DisplayCompany";
                sql += ", DisplayAddress";
                sql += ", DisplayGPS";
                sql += ", DisplayJobTitle";
                sql += ", Reserved1";
                sql += ", Reserved2";
                sql += ", FirstNameSectionTitle";
                sql += ", LastNameSectionTitle";
                sql += ", CompanySectionTitle";
                sql += ", CreateTime";
                sql += ", ModifiedTime";

                sql += " FROM WCCard";
                sqlGroupIDs = "";
                // check if group id inputs
                if( arGroupID == null )
                {
                    sqlGroupIDs = "";
                }
                else if( arGroupID.size() == 1 )
                {
                    sql += " WHERE ";
                    sqlGroupIDs = "GroupID=" + "'" + String.valueOf( arGroupID.get( 0 ) ) + "'";
                }
                else
                {
                    sql += " WHERE (";
                    for( Integer iGroupID : arGroupID )
                    {
                        if( sqlGroupIDs.length() > 0 )
                        {
                            sqlGroupIDs += " OR ";
                        }
                        sqlGroupIDs += "GroupID=" + iGroupID;
                    }
                    sqlGroupIDs += ")";
                }

                sql += sqlGroupIDs;
                sql += getSimpleCardOrderSQLCommandLine( context );
                sql += " LIMIT " + String.valueOf( offset ) + ", " + String.valueOf( limit );

                Cursor curs = mSQL.rawQuery( sql, null );
                if( curs != null )
                {
                    while( curs.moveToNext() )
                    {
                        String maxString = "";
                        String minString = "";
                        CardModel model = new CardModel();
                        model.mID = curs.getString( curs.getColumnIndex( "CardID" ) );
                        model.mFirstName = curs.getString( curs.getColumnIndex( "FirstName" ) );
                        model.mLastName = curs.getString( curs.getColumnIndex( "LastName" ) );
                        model.mDisplayName = CardModelManager.getCombinedFullName( context, model.mFirstName, "", model.mLastName );
                        model.mDisplayCompany = curs.getString( curs.getColumnIndex( "DisplayCompany" ) );
                        model.mDisplayAddress = curs.getString( curs.getColumnIndex( "DisplayAddress" ) );
                        model.mDisplayGPS = curs.getString( curs.getColumnIndex( "DisplayGPS" ) );
                        model.mDisplayJobTitle = curs.getString( curs.getColumnIndex( "DisplayJobTitle" ) );
                        model.mReserved1 = curs.getString( curs.getColumnIndex( "Reserved1" ) );
                        model.mReserved2 = curs.getString( curs.getColumnIndex( "Reserved2" ) );
                        model.mFirstNameSectionTitle = curs.getString( curs.getColumnIndex( "FirstNameSectionTitle" ) );
                        model.mLastNameSectionTitle = curs.getString( curs.getColumnIndex( "LastNameSectionTitle" ) );
                        model.mCompanySectionTitle = curs.getString( curs.getColumnIndex( "CompanySectionTitle" ) );
                        model.mCreatedTime = curs.getString( curs.getColumnIndex( "CreateTime" ) );
                        model.mModifiedTime = curs.getString( curs.getColumnIndex( "ModifiedTime" ) );

                        if( sortType == 0 || sortType == 1 )
                        {
                            String sectionTitle = "";
                            String testSectionTitle;
                            if( sortType == 0 )
                            {
                                if( CardModelManager.isCJKString( model.mDisplayName ) )
                                {
                                    switch( eastSName )
                                    {
                                        case 0:
                                            maxString = model.mFirstNameSectionTitle;
                                            minString = model.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            maxString = model.mLastNameSectionTitle;
                                            minString = model.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                else
                                {
                                    switch( westernSName )
                                    {
                                        case 0:
                                            maxString = model.mFirstNameSectionTitle;
                                            minString = model.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            maxString = model.mLastNameSectionTitle;
                                            minString = model.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            break;
                                    }
                                }


                                // an 0xFFFF at the language index means no section in that title
                                if( maxString != null && maxString.length() > sortLanguage )
                                {
                                    testSectionTitle = maxString;
                                    if( testSectionTitle.charAt( sortLanguage ) != (char)0xFFFF )
                                    {
                                        sectionTitle = maxString;
                                    }
                                    else
                                    {
                                        sectionTitle = minString;
                                    }
                                }
                                else if( minString != null && minString.length() > sortLanguage )
                                {
                                    sectionTitle = minString;
                                }
                                else
                                {
                                    sectionTitle = maxString;
                                }
                            }
                            else if( sortType == 1 )
                            {
                                maxString = model.mCompanySectionTitle;
                                if( maxString != null )
                                {
                                    sectionTitle = maxString;
                                }
                            }

                            String newIndexString = "";
                            if( sectionTitle != null && sectionTitle.length() > 0 )
                            {
                                char conditionChar = sectionTitle.charAt( sortLanguage );
                                char conditionCharUpper = sectionTitle.toUpperCase().charAt( sortLanguage );
                                switch( sortLanguage )
                                {
                                    case 1: // Korean
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3131' && conditionChar <= '\u314e' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else if( conditionChar >= '\uAC00' && conditionChar <= '\uD7AF' )
                                        {
                                            char retC = JNISDK_PHONETIC.KSFindVoice( conditionChar, 0 );
                                            if( retC != (char)0xFFFF )
                                                newIndexString += retC;
                                            else
                                                newIndexString = "#";
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 2: // Japanese
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3042' && conditionChar <= '\u3093' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }

                                        break;
                                    }
                                    case 3: // Bopomofo
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u3105' && conditionChar <= '\u3129' )
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 4: // Pinyin
                                    {
                                        if( sortType == 1 )
                                        {
                                            if( !StringUtil.isValid( model.mDisplayCompany ) )
                                            {
                                                newIndexString = "#";
                                                break;
                                            }

                                            char c = model.mDisplayCompany.charAt( 0 );
                                            if( c >= '\u4e00' && c <= '\u9fa5' )
                                            {
                                                newIndexString += conditionChar;
                                            }
                                            else
                                            {
                                                newIndexString = "#";
                                            }
                                        }
                                        else
                                        {
                                            if( !StringUtil.isValid( model.mDisplayName ) )
                                            {
                                                newIndexString = "#";
                                                break;
                                            }

                                            char c = model.mDisplayName.charAt( 0 );
                                            if( c >= '\u4e00' && c <= '\u9fa5' )
                                            {
                                                newIndexString += conditionChar;
                                            }
                                            else
                                            {
                                                newIndexString = "#";
                                            }
                                        }
                                        break;
                                    }
                                    case 5: // Stroke
                                    {
                                        if( conditionChar == '#' )
                                        {
                                            newIndexString = "#";
                                        }
                                        else if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionChar >= '\u0001' && conditionChar <= '\u0030' )
                                        {
                                            newIndexString = new String( new char[]{conditionChar} );

                                            boolean bUseIndex = true;
                                            if( sortType == 1 )
                                            {
                                                if( StringUtil.isValid( model.mDisplayCompany ) )
                                                {
                                                    char c = model.mDisplayCompany.charAt( 0 );
                                                    if( c < '\u4e00' || c > '\u9fa5' )
                                                    {
                                                        bUseIndex = false;
                                                    }

                                                }
                                            }
                                            else
                                            {
                                                if( StringUtil.isValid( model.mDisplayName ) )
                                                {
                                                    char c = model.mDisplayName.charAt( 0 );
                                                    if( c < '\u4e00' || c > '\u9fa5' )
                                                    {
                                                        bUseIndex = false;
                                                    }
                                                }
                                            }

                                            if( !bUseIndex )
                                            {
                                                newIndexString = null;
                                            }
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 6: // Thai
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString += conditionChar;
                                        }
                                        break;
                                    }
                                    case 7: // Swedish
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else if( conditionCharUpper == '\u00c5' || conditionCharUpper == '\u00c4' || conditionCharUpper == '\u00d6' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }
                                    case 0: // English
                                    default:
                                    {
                                        if( conditionCharUpper >= 'A' && conditionCharUpper <= 'Z' )
                                        {
                                            newIndexString += conditionCharUpper;
                                        }
                                        else
                                        {
                                            newIndexString = "#";
                                        }
                                        break;
                                    }

                                }
                            }
                            else
                            {
                                newIndexString = "#";
                            }

                            if( !StringUtil.isNotEmpty( newIndexString ) )
                            {
                                newIndexString = "#";
                            }

                            model.mLetter = newIndexString;
                        }

                        cardList.add( model );
                    }

                    curs.close();
                }
            }
        }

        Log.d( "ZenveTia", "querySimpleCardList aToSort = " + aToSort );

        if( aToSort )
        {
            int sortType = AppPreferenceManager.getInstance().getSortField( context );
            if( sortType == 0 || sortType == 1 )
            {
                Comparator<CardModel> comp;
                int sortLanguage = CardModelManager.getSortLangFromIndexMode( context );
                switch( sortLanguage )
                {
                    case 1: // Korean
                        comp = new KoreanComparator();
                        break;

                    case 2: // Japanese
                        comp = new HiraganaComparator();
                        break;

                    case 3: // Bopomofo
                        comp = new ZhuyinComparator();
                        break;

                    case 4: // Pinyin
                        comp = new PinyinComparator();
                        break;

                    case 5: // Stroke
                        comp = new StrokeComparator();
                        break;
                    case 6: // Thai
                        comp = new ThaiComparator();
                        break;
                    case 7: // Swedish
                        comp = new SwedenComparator();
                        break;

                    case 0: // English
                    default:
                        comp = new EnglishComparator();
                        break;

                }

                Collections.sort( cardList, comp );

                String sorting = null;
                Log.d( "ZenveTia", "querySimpleCardList sortType = " + sortType );

                int iStart = 0;
                int iEnd = 0;

                // sort each run of cards sharing the same index letter by name or company
                for( int i = 0; i < cardList.size(); i++ )
                {
                    CardModel temp = cardList.get( i );

                    if( sorting == null )
                    {
                        sorting = temp.mLetter;
                        iStart = i;
                    }
                    else if( !sorting.equalsIgnoreCase( temp.mLetter ) || i == cardList.size() - 1 )
                    {
                        if( !sorting.equalsIgnoreCase( temp.mLetter ) && i == cardList.size() - 1 )
                        {
                            if( i == cardList.size() - 1 )
                                iEnd = cardList.size() - 1;
                            else
                                iEnd = i;
                        }
                        else
                        {
                            if( i == cardList.size() - 1 )
                                iEnd = cardList.size();
                            else
                                iEnd = i;
                        }

                        if( sortType == 0 )
                        {
                            Collections.sort( cardList.subList( iStart, iEnd ), new NameComparator() );
                        }
                        else if( sortType == 1 )
                        {
                            Collections.sort( cardList.subList( iStart, iEnd ), new CompanyComparator() );
                        }

                        sorting = temp.mLetter;
                        iStart = i;
                    }
                }
            }
        }

        ArrayList<CardModel> resultList = new ArrayList<CardModel>();
        resultList.addAll( cardList );

        return resultList;
    }

    public static boolean isUpdateCardSection()
    {
        boolean bUpdate = false;
        if( mSQL != null )
        {
            String sql = "SELECT DISTINCT FirstNameSectionTitle, LastNameSectionTitle, CompanySectionTitle FROM WCCard";
            Cursor curs = mSQL.rawQuery( sql, null );
            if( curs != null )
            {
                if( curs.getCount() > 0 )
                {
                    // a title of length 6 requests an update; one of length 8 ends the scan without one
                    while( curs.moveToNext() )
                    {
                        String temp = getStringByColumnName( curs, "FirstNameSectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                        temp = getStringByColumnName( curs, "LastNameSectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                        temp = getStringByColumnName( curs, "CompanySectionTitle" );
                        if( StringUtil.isValid( temp ) )
                        {
                            if( temp.length() == 6 )
                            {
                                bUpdate = true;
                                break;
                            }
                            if( temp.length() == 8 )
                            {
                                break;
                            }
                        }
                    }
                }

                curs.close();
            }
        }

        return bUpdate;
    }

    public static void updateCardSection( Context context )
    {
        if( mSQL != null )
        {
            String sql = "SELECT DISTINCT CardID, FirstName, LastName, DisplayCompany FROM WCCard";
            Cursor curs = mSQL.rawQuery( sql, null );
            if( curs != null )
            {
                if( curs.getCount() > 0 )
                {
                    while( curs.moveToNext() )
                    {
                        String cardID = getStringByColumnName( curs, "CardID" );
                        if( StringUtil.isValid( cardID ) )
                        {
                            boolean bUpdate = false;
                            ContentValues values = new ContentValues();
                            values.put( "CardID", cardID );

                            String temp = getStringByColumnName( curs, "FirstName" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "FirstNameSectionTitle",
                                        CardModelManager.getPhoneticSection( context, temp.toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }
                            temp = getStringByColumnName( curs, "LastName" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "LastNameSectionTitle",
                                        CardModelManager.getPhoneticSection( context, temp.toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }
                            temp = getStringByColumnName( curs, "DisplayCompany" );
                            if( StringUtil.isValid( temp ) )
                            {
                                values.put( "CompanySectionTitle",
                                        CardModelManager.getPhoneticSection( context, CardModelManager.getTrimCompany( temp ).toCharArray(), (char)0xFFFF ) );
                                bUpdate = true;
                            }

                            if( bUpdate )
                            {
                                mSQL.update( "WCCard", values, "CardID=?", new String[]{ cardID } );
                            }
                        }
                    }
                }

                curs.close();
            }
        }
    }
}

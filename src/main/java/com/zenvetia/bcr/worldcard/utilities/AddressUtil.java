/*
 * Maps the device locale and saved preferences to the codes and country tables used by the native
 * JNISDK_ADDR address library, and builds address strings through it. Country names come from one
 * resource array per language, and the code reads them by the same index as a single country code
 * array: a lookup finds a code's position and takes the name at that position, falling back to
 * position 0. A comma-separated preference holds the user's frequent country codes.
 * updateUserDefineCountryCode moves the chosen code to the front, and the two getFrequently...
 * methods turn the list into matching name and code arrays. getFullAddress and getGoogleMapAddress
 * pass trimmed address parts to the native library as char arrays, size the output buffer from the
 * input lengths and trim the result.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;

import com.zenvetia.addrconvert.JNISDK_ADDR;
import com.zenvetia.bcr.preference.PreferenceInfo;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class AddressUtil
{
	/**
	 * Loads the country name array for an address SDK language code into a new list. Codes 0 and 1
	 * share the traditional Chinese table. Every code without its own case falls to the United
	 * States table, including 3, which getLocalDefaultLanguage returns for English, and 14, 11,
	 * 17, 18, 8, 10, 13, 25 and 26. Entry i is treated as the name for entry i of
	 * getAllCountryCodeTable.
	 */
	private static ArrayList<String> getAllCountryNameTable(Context mContext, int iLanguage)
	{
		String[] allCountryNameList = null;
		ArrayList<String> aryCountryNameList = new ArrayList<String>();
		
		// iLanguage is the address SDK language code
		switch (iLanguage)
		{
			case 0:
			case 1:
				allCountryNameList = mContext.getResources().getStringArray(R.array.TRADITIONAL_CHINESE_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
				{
					aryCountryNameList.add(CountryName);
				}
				break;			
			case 2:
				allCountryNameList = mContext.getResources().getStringArray(R.array.SIMPLIFIED_CHINESE_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
				
			
			case 4:
				allCountryNameList = mContext.getResources().getStringArray(R.array.GERMAN_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
			case 5:
				allCountryNameList = mContext.getResources().getStringArray(R.array.FRANCE_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
			case 6:
				allCountryNameList = mContext.getResources().getStringArray(R.array.ITALY_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
				
			case 7:
				allCountryNameList = mContext.getResources().getStringArray(R.array.SPANISH_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
			case 12:
				allCountryNameList = mContext.getResources().getStringArray(R.array.DUTCH_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
			case 19:
				allCountryNameList = mContext.getResources().getStringArray(R.array.PORTUGUESE_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;				
			case 15:
				allCountryNameList = mContext.getResources().getStringArray(R.array.JAPANESE_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;				
			case 16:
				allCountryNameList = mContext.getResources().getStringArray(R.array.KOREAN_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;		

			// Reached for every code not listed above, so codes returned by
			// getLocalDefaultLanguage such as 14 for Russian or 26 for Thai get this table too.
			default:
				allCountryNameList = mContext.getResources().getStringArray(R.array.UNITED_STATES_ADDRESS_COUNTRY_STRING_TABLE);
				for (String CountryName : allCountryNameList)
					aryCountryNameList.add(CountryName);
				break;
		}
				
		return aryCountryNameList;
	}
	
	/**
	 * Copies the single country code array into a new list. Callers search it with lowercased
	 * codes, so an entry is found only if it is stored in lower case.
	 */
	private static ArrayList<String> getAllCountryCodeTable(Context mContext)
	{
		ArrayList<String> aryCountryCodeList = new ArrayList<String>();		
		String[] allCountryCodeList = null;
		
		allCountryCodeList = mContext.getResources().getStringArray(R.array.ADDRESS_COUNTRY_CODE_TABLE);		
				
		for (String CountryCode : allCountryCodeList)
			aryCountryCodeList.add(CountryCode);
		
		return aryCountryCodeList;
	}
	
	/**
	 * Maps the configured locale language to the address SDK language code.
	 */
	public static int getLocalDefaultLanguage(Context mContext)
	{
	    // Every branch below assigns a value, so this 3 is always overwritten. Languages that
	    // match no branch end in the final else, which also gives 3.
	    int mDefaultLanguage = 3;
	    
	    String mCountry = mContext.getResources().getConfiguration().locale.getCountry();
	    String mLanguage = mContext.getResources().getConfiguration().locale.getLanguage();    		    
	    
	    // For Chinese, only the PRC country (CN) gives 2. TW, HK, an empty country or any other
	    // country gives 0, which shares the traditional Chinese table.
	    if (mLanguage.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0)
	    {
	        if (mCountry.compareToIgnoreCase(Locale.PRC.getCountry()) == 0)
	            mDefaultLanguage = 2;
	        else
	            mDefaultLanguage = 0;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.ENGLISH.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 3;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.FRENCH.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 5;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.GERMAN.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 4;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.JAPANESE.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 15;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.KOREAN.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 16;
	    }
	    else if (mLanguage.compareToIgnoreCase(Locale.ITALIAN.getLanguage()) == 0)
	    {
	        mDefaultLanguage = 6;
	    }
	    else if (mLanguage.compareToIgnoreCase("pt") == 0)
	    {
	    	mDefaultLanguage = 19;
	    }
	    else if (mLanguage.compareToIgnoreCase("ru") == 0)
	    {
	    	mDefaultLanguage = 14;
	    }
	    else if (mLanguage.compareToIgnoreCase("es") == 0)
	    {
	    	mDefaultLanguage = 7;
	    }
	    else if (mLanguage.compareToIgnoreCase("sv") == 0)
	    {
	    	mDefaultLanguage = 11;
	    }
	    else if (mLanguage.compareToIgnoreCase("nl") == 0)
	    {
	    	mDefaultLanguage = 12;
	    }
	    else if (mLanguage.compareToIgnoreCase("da") == 0)
	    {
	    	mDefaultLanguage = 17;
	    }
	    else if (mLanguage.compareToIgnoreCase("fi") == 0)
	    {
	    	mDefaultLanguage = 18;
	    }
	    else if (mLanguage.compareToIgnoreCase("no") == 0)
	    {
	    	mDefaultLanguage = 8;
	    }
	    else if (mLanguage.compareToIgnoreCase("pl") == 0)
	    {
	    	mDefaultLanguage = 10;
	    }
	    else if (mLanguage.compareToIgnoreCase("tr") == 0)
	    {
	    	mDefaultLanguage = 13;
	    }
	    else if (mLanguage.compareToIgnoreCase("uk") == 0 || mLanguage.compareToIgnoreCase("gb") == 0)
	    {
	    	mDefaultLanguage = 3;
	    }
	    else if (mLanguage.compareToIgnoreCase("ar") == 0)
	    {
	    	mDefaultLanguage = 25;
	    }
	    else if (mLanguage.compareToIgnoreCase("th") == 0)
	    {
	    	mDefaultLanguage = 26;
	    }
	    else
	    {
	    	mDefaultLanguage = 3;
	    }	    
	    return mDefaultLanguage;
	}
	
	/**
	 * Builds display names for the user's frequent-country list. Each stored code is lowercased
	 * and looked up in the code table, and the name at the same index is taken. An unknown code,
	 * or an index past the end of the name table, gives the name at index 0. One extra slot at the
	 * end holds "More", so with no stored value the result is just {"More"}. PrevValue is not
	 * read. For example, "tw,xx" gives {name of tw, name at 0, "More"}.
	 */
	public static String[] getFrequentlyCountryNameTable(Context mContext, String PrevValue, int iLanguage)
	{
		String strCountryCodeValue = PreferenceInfo.getInstance().getCustomCountryCodeValue(mContext);
		String[] allCountryCodeList = null;		
		String[] allFreqquentlyUseCountryNameList = null;
		
		if (strCountryCodeValue != null && strCountryCodeValue.length() > 0)
		{
			// String.split with this form drops trailing empty strings, so the stored form
			// "tw,us," written by updateUserDefineCountryCode yields two codes and not three.
			allCountryCodeList = strCountryCodeValue.split(",");
			allFreqquentlyUseCountryNameList = new String[allCountryCodeList.length + 1];
			
			int name_idx = 0;			
			
			ArrayList<String> aryCountryNameList = getAllCountryNameTable(mContext, iLanguage);
			ArrayList<String> aryCountryCodeList = getAllCountryCodeTable(mContext);
			
			for (String CountryCode : allCountryCodeList)
			{
				int aryIdx = 0;				
				aryIdx = aryCountryCodeList.indexOf(CountryCode.toLowerCase());
				// An empty entry, such as one between two commas, also fails indexOf and lands on
				// index 0.
				if (aryIdx == -1 || aryIdx >= aryCountryNameList.size())
					aryIdx = 0;
				allFreqquentlyUseCountryNameList[name_idx++] = aryCountryNameList.get(aryIdx);				
			}						
		}
		else
		{
			allFreqquentlyUseCountryNameList = new String[1];
		}
		
		// The last slot is "More" on both branches. It sits at the same position as the "1"
		// written by getFrequentlyDisplayCountryCodeTable.
		allFreqquentlyUseCountryNameList[allFreqquentlyUseCountryNameList.length - 1] = "More";
		
		return allFreqquentlyUseCountryNameList;		
	}
		
	/**
	 * Returns the stored codes as written, in stored order, neither lowercased nor checked against
	 * the code table, followed by "1"; with no stored value it returns {"1"}. For the same
	 * preference its length and order match getFrequentlyCountryNameTable, so position i of both
	 * arrays describes one entry. PrevValue and iLanguage are not read.
	 */
	public static String[] getFrequentlyDisplayCountryCodeTable(Context mContext, String PrevValue, int iLanguage)
	{
		String strCountryCodeValue = PreferenceInfo.getInstance().getCustomCountryCodeValue(mContext);
		String[] allCountryCodeList = null;		
		String[] allFreqquentlyUseCountryCodeList = null;		
		int idx = 0;
		
		if (strCountryCodeValue != null && strCountryCodeValue.length() > 0)
		{
			allCountryCodeList = strCountryCodeValue.split(",");			
			allFreqquentlyUseCountryCodeList = new String[allCountryCodeList.length + 1];
			
			for (String strCountryCode : allCountryCodeList)
			{
				allFreqquentlyUseCountryCodeList[idx] = strCountryCode;
				idx++;
			}
		}
		else
		{
			allFreqquentlyUseCountryCodeList = new String[1];
			idx = 0;			
		}		
		// After the loop idx equals the number of codes, which is the extra last slot. In the
		// empty branch it is 0, the only slot.
		allFreqquentlyUseCountryCodeList[idx] = "1";
		
		return allFreqquentlyUseCountryCodeList;
	}
	
	/**
	 * Copies the full name table for iLanguage into an array, in the same order as
	 * getSecondDisplayCountryCodeTable, so the two can be used side by side.
	 */
	public static String[] getSecondDisplayCountryNameTable(Context mContext, int iLanguage)
	{
		ArrayList<String> aryCountryNameList = getAllCountryNameTable(mContext, iLanguage);
		String[] CountryNameList = new String[aryCountryNameList.size()];		
		
		int name_idx = 0;			
		for (String CountryName : aryCountryNameList)
			CountryNameList[name_idx++] = CountryName;
		
		
		return CountryNameList;
	}
	
	/**
	 * Copies the full country code table into an array, in the same order as the name tables.
	 */
	public static String[] getSecondDisplayCountryCodeTable(Context mContext)
	{
		ArrayList<String> aryCountryCodeList = getAllCountryCodeTable(mContext);
		String[] CountryCodeList = new String[aryCountryCodeList.size()];
		
		int name_idx = 0;			
		for (String CountryCode : aryCountryCodeList)
			CountryCodeList[name_idx++] = CountryCode;
		
		
		return CountryCodeList;
	}
	
	/**
	 * Picks a starting country code from the resource configuration locale. It uses the lowercased
	 * locale country when the code table contains it, "uk" for a "gb" locale that is not in the
	 * table, and otherwise the lowercased country of Locale.ENGLISH.
	 */
	public static String getDefaultCountryCode(Context mContext)
	{
		ArrayList<String> aryCountryCodeList = getAllCountryCodeTable(mContext);
		
		String strDefaultCountryCode = "";
		String Country = mContext.getResources().getConfiguration().locale.getCountry().toLowerCase();
		
		// Country comes from toLowerCase, so only the length test can fail here; an empty locale
		// country goes to the Locale.ENGLISH fallback.
		if (Country != null && Country.length() > 0)
		{
			if (aryCountryCodeList.contains(Country))
				strDefaultCountryCode = Country;
			else
			{
				// A "gb" locale missing from the table is replaced by "uk", the form the table is
				// searched for instead.
				if (Country.compareToIgnoreCase("gb") == 0)
					strDefaultCountryCode = "uk";
				else
					strDefaultCountryCode = Locale.ENGLISH.getCountry().toLowerCase(); 
			}			
		}
		else
			strDefaultCountryCode = Locale.ENGLISH.getCountry().toLowerCase(); 
		
		return strDefaultCountryCode;
	}
	
	/**
	 * Returns the name for a country code in the language iLanguage; -1 means the language from
	 * getLocalDefaultLanguage. The code is lowercased and looked up in the code table, and the
	 * name at the same index is returned. A null, empty or unknown code, or an index past the end
	 * of the name table, returns the name at index 0. Null is returned only when either table is
	 * empty. For example, "zz" with language 2 gives the first simplified Chinese name.
	 */
	public static String queryCountryNameByCode(Context mContext, String CountryCode, int iLanguage)
	{
		int aryIdx = 0;
		int language = iLanguage;
		
		if (language == -1)
		{			
			language = getLocalDefaultLanguage(mContext);
		}
		
		ArrayList<String> aryCountryNameList = getAllCountryNameTable(mContext, language);
		ArrayList<String> aryCountryCodeList = getAllCountryCodeTable(mContext);
		
		// Without this guard, get(0) on an empty name list below would throw.
		if (aryCountryNameList == null || aryCountryNameList.size() == 0 ||  aryCountryCodeList == null || aryCountryCodeList.size() == 0)
			return null;

		if (aryCountryCodeList != null && CountryCode != null && CountryCode.length() > 0)
		{			
			// Lowercasing lets "TW" match a table stored in lower case.
			aryIdx = aryCountryCodeList.indexOf(CountryCode.toLowerCase());							
			if (aryIdx == -1 || aryIdx >= aryCountryNameList.size())
				aryIdx = 0;
		}
						
		return (aryCountryNameList.get(aryIdx));
	}

	
	/******************************************************************************
	 * Get the system language
	 ******************************************************************************/
	public static short getSystemLanguage ()
	{
		// Reads Locale.getDefault rather than the resource configuration that the other methods
		// read, and maps its language, and for Chinese and Portuguese also its country, to a short
		// code for the address SDK. English and every unlisted language give 1033.
		short nCurSettingLanguage = 1033;    // Default use english		
		String strCurLanguage = Locale.getDefault().getLanguage();
		String strCurCountry = Locale.getDefault().getCountry();
		
		if( strCurLanguage.compareToIgnoreCase("AF") == 0) 		nCurSettingLanguage = 1078;  //af = Afrikaans (Indoeuropeo, Germánico)
		else if( strCurLanguage.compareToIgnoreCase("SQ") == 0) 		nCurSettingLanguage = 1052;	 //sq = Shqiptar (Indoeuropeo, Albano)
		else if( strCurLanguage.compareToIgnoreCase("AR") == 0) 		nCurSettingLanguage = 1025; //ar = عربى (Semitic, Sudarábigo)
		else if( strCurLanguage.compareToIgnoreCase("HY") == 0) 		nCurSettingLanguage = 1067; //hy = Հայերէն (Indoeuropeo, Armenio)
		else if( strCurLanguage.compareToIgnoreCase("AZ") == 0) 		nCurSettingLanguage = 1068; // Azerbaijani az = Azərbaycanca
		else if( strCurLanguage.compareToIgnoreCase("EU") == 0) 		nCurSettingLanguage = 1069;  //eu = Euskara (aislado, vasco)
		else if( strCurLanguage.compareToIgnoreCase("BE") == 0) 		nCurSettingLanguage = 1059; //be = Беларуская мова (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("BG") == 0) 		nCurSettingLanguage = 1026;  //bg = Български език (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("CA") == 0) 		nCurSettingLanguage = 1027;  //ca = Català (romance, indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("ZH") == 0)    // Chinese.
		{
			// Chinese depends on the country: CN gives 2052, TW or HK give 1028, and any other
			// country, including an empty one, gives 4.
			if(strCurCountry.compareToIgnoreCase("CN") == 0) 			nCurSettingLanguage = 2052;   //zh-CN = 简体中文 Simplified Chinese.
			else if( (strCurCountry.compareToIgnoreCase("TW") == 0) ||
					 (strCurCountry.compareToIgnoreCase("HK") == 0) ) 	nCurSettingLanguage = 1028;	  //zh-TW, 繁體中文， zh-HK,繁體中文 香港 Traditional Chinese.
			else														nCurSettingLanguage = 4;
		}
		else if( strCurLanguage.compareToIgnoreCase("HR") == 0) 		nCurSettingLanguage = 1050;  //hr = Croatian (eslavo, indoeuropea)
		else if( strCurLanguage.compareToIgnoreCase("CS") == 0) 		nCurSettingLanguage = 1029;  //cs = česky, čeština (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("DA") == 0) 		nCurSettingLanguage = 1030;	 //da = Dansk (Germánico, Indoeuropeu)
		else if( strCurLanguage.compareToIgnoreCase("NL") == 0) 		nCurSettingLanguage = 1043;  //nl = Nederlands (Germánico, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("EN") == 0) 		nCurSettingLanguage = 1033;  //en = English (Germánico, Indoeuropeu)
		else if( strCurLanguage.compareToIgnoreCase("ET") == 0) 		nCurSettingLanguage = 1061;
		else if( strCurLanguage.compareToIgnoreCase("FO") == 0) 		nCurSettingLanguage = 1080;  //fo = Føroyskt (Indoeuropeo, Germánico)
		else if( strCurLanguage.compareToIgnoreCase("FA") == 0) 		nCurSettingLanguage = 1065;  //fa = فارسى (iranian-indoeuropeo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("FI") == 0) 		nCurSettingLanguage = 1035;  //fi = Suomi (Uralic, Finnic)
		else if( strCurLanguage.compareToIgnoreCase("FR") == 0) 		nCurSettingLanguage = 1036;	 //fr = Français (Roman, indo-europeo)
		else if( strCurLanguage.compareToIgnoreCase("KA") == 0) 		nCurSettingLanguage = 1079;
		else if( strCurLanguage.compareToIgnoreCase("DE") == 0) 		nCurSettingLanguage = 1031;  //de = Deutsch (Germánico, Indoeuropeu)
		else if( strCurLanguage.compareToIgnoreCase("EL") == 0) 		nCurSettingLanguage = 1032;  //el = ελληνικά (Hellenic, Indoeuropeu)
		else if( strCurLanguage.compareToIgnoreCase("IW") == 0) 		nCurSettingLanguage = 1037;  //iw = Hebrew (Java reports iw instead of he)
		else if( strCurLanguage.compareToIgnoreCase("HI") == 0) 		nCurSettingLanguage = 1081;  //hi = Hindi
		else if( strCurLanguage.compareToIgnoreCase("HU") == 0) 		nCurSettingLanguage = 1038;  //hu = Magyar (Ugric, Finno-Ugric)
		else if( strCurLanguage.compareToIgnoreCase("IS") == 0) 		nCurSettingLanguage = 1039;  //is = Icelandic (Indoeuropeo, germánico)
		else if( strCurLanguage.compareToIgnoreCase("IN") == 0) 		nCurSettingLanguage = 1057;	 //in = Indonesian
		else if( strCurLanguage.compareToIgnoreCase("IT") == 0) 		nCurSettingLanguage = 1040;   //it = Italiano (Roman, indo-europeo)
		else if( strCurLanguage.compareToIgnoreCase("JA") == 0) 		nCurSettingLanguage = 1041;  //ja = Japanese
		else if( strCurLanguage.compareToIgnoreCase("KK") == 0) 		nCurSettingLanguage = 1087;  //kk = Kazakh
		else if( strCurLanguage.compareToIgnoreCase("KY") == 0) 		nCurSettingLanguage = 1111;  //ky = Kyrgyz
		else if( strCurLanguage.compareToIgnoreCase("KO") == 0) 		nCurSettingLanguage = 1042;  //ko = 한국어 Korean
		else if( strCurLanguage.compareToIgnoreCase("LV") == 0) 		nCurSettingLanguage = 1062;  //lv = Latviešu (Indoeuropeo, Bálticos)
		else if( strCurLanguage.compareToIgnoreCase("LT") == 0) 		nCurSettingLanguage = 1063;  //lt = Lietuvų (Indoeuropeo, Bálticos)
		else if( strCurLanguage.compareToIgnoreCase("MK") == 0) 		nCurSettingLanguage = 1071;  //mk = Македо́нски (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("ML") == 0) 		nCurSettingLanguage = 1086;
		else if( strCurLanguage.compareToIgnoreCase("MR") == 0) 		nCurSettingLanguage = 1102;  //Marathi
		else if( strCurLanguage.compareToIgnoreCase("NO") == 0) 		nCurSettingLanguage = 1044;  //no = Norsk (Germánico, Indoeuropeo) // nb = Norsk Bokmal, nn = Norsk nynorsk
		else if( strCurLanguage.compareToIgnoreCase("PL") == 0) 		nCurSettingLanguage = 1045;  //pl = Polski (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("PT") == 0) 		
		{
			// Portuguese in Brazil gives 1046. Any other country, including an empty one, gives
			// 2070.
			if(strCurCountry.compareToIgnoreCase("BR") == 0) 			nCurSettingLanguage = 1046;  //pt-BR = Português Brasileiro
			else 														nCurSettingLanguage = 2070;  //pt = Português Europeu
		}
		else if( strCurLanguage.compareToIgnoreCase("RO") == 0) 		nCurSettingLanguage = 1048;  //ro = Română (romance, indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("RU") == 0) 		nCurSettingLanguage = 1049;  //ru = Русский (Russian, Slavic)
		else if( strCurLanguage.compareToIgnoreCase("SA") == 0) 		nCurSettingLanguage = 1103;
		else if( strCurLanguage.compareToIgnoreCase("SR") == 0) 		nCurSettingLanguage = 2074;  // sr = Српски (sr-Latin)
		else if( strCurLanguage.compareToIgnoreCase("SK") == 0) 		nCurSettingLanguage = 1051;  //sk = Slovenský, slovenčina (Eslavo, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("SL") == 0) 		nCurSettingLanguage = 1060;  //sl = Slovenski (Eslavo, Indoeuropeu)
		else if( strCurLanguage.compareToIgnoreCase("ES") == 0) 		nCurSettingLanguage = 1034;  //es = Español (Roman, indo-europeo)
		else if( strCurLanguage.compareToIgnoreCase("SW") == 0) 		nCurSettingLanguage = 1089;  //sw = Kiswahili
		else if( strCurLanguage.compareToIgnoreCase("SV") == 0) 		nCurSettingLanguage = 1053;  //sv = svensk (Germánico, Indoeuropeo) 
		else if( strCurLanguage.compareToIgnoreCase("TA") == 0) 		nCurSettingLanguage = 1097;	 //ta = Tamil
		else if( strCurLanguage.compareToIgnoreCase("TT") == 0) 		nCurSettingLanguage = 1092;	 
		else if( strCurLanguage.compareToIgnoreCase("TH") == 0) 		nCurSettingLanguage = 1054;  //th = ไทย Thai
		else if( strCurLanguage.compareToIgnoreCase("TR") == 0) 		nCurSettingLanguage = 1055;  //tr = Türk (Turkic, altaíco)
		else if( strCurLanguage.compareToIgnoreCase("UK") == 0) 		nCurSettingLanguage = 1058;  //uk = Українська (Ucrânia, indo-europeo, eslavo)
		else if( strCurLanguage.compareToIgnoreCase("UR") == 0) 		nCurSettingLanguage = 1056;  //ur = Urdu (Indo-Aryan, Indoeuropeo)
		else if( strCurLanguage.compareToIgnoreCase("UZ") == 0) 		nCurSettingLanguage = 1091;
		else if( strCurLanguage.compareToIgnoreCase("VI") == 0) 		nCurSettingLanguage = 1066;  //vi = Vietnamese
		else 														nCurSettingLanguage = 1033;
		
		return nCurSettingLanguage;
	}
	
	
	/**
	 * Builds one address string from its parts through the native library. When iFormatID is 0 or
	 * below, it first asks JNISDK_ADDR.AddressFormatID for a format, passing up to two chars of
	 * addressid when one is given. It then allocates an output buffer of 16 chars plus the trimmed
	 * length of each part, calls FullAddress and returns the trimmed buffer. The street is left
	 * out when bFormat is false. iLen is not read.
	 */
	public static String getFullAddress(String country, String admin, String city, String postalcode, 
										   String street, String addressid, int iFormatID, int iLen, short sLang, boolean bFormat)
	{
		boolean compatible = true;
		// Holds up to two chars of addressid plus a '\0' terminator. compatible stays true only
		// when addressid is null or empty, and in that case null is passed to the SDK instead of
		// this array.
		char []userdefine = new char[3];
		
		if(addressid != null && addressid.length() > 0)
		{
			compatible = false;
			userdefine[0] = addressid.charAt(0);
			// A one-char addressid gets '\0' in the second slot, so the array is always
			// terminated.
			userdefine[1] = addressid.length() > 1 ? addressid.charAt(1) : '\0';
			userdefine[2] = '\0';
		}
		char []sCountry  = null;
		char []sAdmin  = null;
		char []sCity  = null;
		char []sPostalCode  = null;
		char []sStreet  = null;
		
		if(country != null)
			sCountry = country.trim().toCharArray();	
		if(admin != null)
			sAdmin = admin.trim().toCharArray();		
		if(city != null )
			sCity = city.trim().toCharArray();
		if(postalcode != null)			
			sPostalCode = postalcode.trim().toCharArray();		
		
		if(street != null && street.length() > 0)	
			sStreet = street.trim().toCharArray();
		else
		{
			// An absent or empty street becomes a zeroed 128-char array rather than null for the
			// format call.
			sStreet = new char[128];
			Arrays.fill(sStreet, '\0');	
		}
			
		// No format given: let the SDK detect one from the address parts
		if(iFormatID <= 0)
		{
			short sSystemLang = getSystemLanguage();
			if(compatible)
				iFormatID = JNISDK_ADDR.AddressFormatID(sCountry, sAdmin, sCity, sPostalCode, sStreet, iFormatID, null, -1, sSystemLang);
			else
				iFormatID = JNISDK_ADDR.AddressFormatID(sCountry, sAdmin, sCity, sPostalCode, sStreet, iFormatID, userdefine, -1, sSystemLang);		
		}
		
		String sFormatAdrress = String.valueOf(userdefine);			
		sFormatAdrress = sFormatAdrress.trim();
		String sStreet1;
		// When no street was passed, the zeroed buffer is turned back into text. String.trim
		// strips the '\0' fill because it removes every char at or below a space, and any text
		// left in the buffer after the format call is kept.
		if(street != null && street.length() != 0)
			sStreet1 = street;
		else
			sStreet1 = String.valueOf(sStreet).trim();
		
		// Worked size example: "TW" (2), "" (0), "Taipei" (6), "100" (3) and "No 1 Main Rd" (12)
		// give 16+2+0+6+3+12 = 39 chars. A null part adds nothing and is passed to FullAddress as
		// null.
		int iAllLength = 16;
		char []sFullAddress = null;		
		char []sCountry1 = null;
		char []sAdmin1 = null;
		char []sCity1 = null;
		char []sPostalCode1 = null;
		char []sStreet2 = null;
		
		if(country != null)		
		{
			iAllLength += country.trim().length();
			sCountry1 = country.trim().toCharArray();		
		}
		
		if(admin != null)		
		{
			iAllLength += admin.trim().length();
			sAdmin1 = admin.trim().toCharArray();			
		}
		
		if(city != null)		
		{
			iAllLength += city.trim().length();
			sCity1 = city.trim().toCharArray();			
		}
		
		if(postalcode != null)		
		{
			iAllLength += postalcode.trim().length();
			sPostalCode1 = postalcode.trim().toCharArray();		
		}
		if(sStreet1 != null)		
		{
			iAllLength += sStreet1.trim().length();
			sStreet2 = sStreet1.trim().toCharArray();		
		}		
		sFullAddress = new char[iAllLength];	
				
		// With bFormat false an empty street array is passed, so the street is left out of the
		// text but still counted in the buffer size.
		if(bFormat == true)
			JNISDK_ADDR.FullAddress(sCountry1, sAdmin1, sCity1, sPostalCode1, sStreet2, iFormatID, sFullAddress);
		else
			JNISDK_ADDR.FullAddress(sCountry1, sAdmin1, sCity1, sPostalCode1, "".toCharArray(), iFormatID, sFullAddress);
		
		// Trimming removes the unused '\0' tail of the buffer along with any outer spaces.
		String temp = String.valueOf(sFullAddress);
		temp = temp.trim();
		
		return temp;
	}	

	
	/**
	 * @param mFieldModel
	 * Get full address with country, admin, city, postal & street to query with Google Map
	 */
	public static String getGoogleMapAddress(CardFieldModel mFieldModel)
	{
		// Kept as the result when the native call returns a negative value.
		String strFullAddress = mFieldModel.mValue.toString();
	    int nTotalAddressLenth = 0;
	    
	    String mCountry = "";
	    String mAdmin = "";
	    String mCity = "";	
	    String mPostal = "";
	    String mStreet = "";
	    
	    // mData slots 0, 1, 2, 3 and 5 are read as country, admin, city, postal code and street,
	    // and slot 4 is not read. The array must therefore have at least six entries. A null slot
	    // becomes an empty string, never null, before it reaches the native call.
	    if (mFieldModel.mData[0] != null)
	        mCountry = mFieldModel.mData[0].trim();
	    
	    if (mFieldModel.mData[1] != null)
	        mAdmin = mFieldModel.mData[1].trim();

	    if (mFieldModel.mData[2] != null)
	        mCity = mFieldModel.mData[2].trim();
	    
	    if (mFieldModel.mData[3] != null)
	        mPostal = mFieldModel.mData[3].trim();
	    
	    if (mFieldModel.mData[5] != null)
	        mStreet = mFieldModel.mData[5].trim();

	    nTotalAddressLenth += mCountry.length();
	    nTotalAddressLenth += mAdmin.length();
        nTotalAddressLenth += mCity.length();
        nTotalAddressLenth += mPostal.length();
        nTotalAddressLenth += mStreet.length();
        
        // The buffer base is the larger of the summed part lengths and the mValue length. For
        // example, parts totalling 20 chars with a 35-char mValue give 35, doubled to a 70-char
        // buffer.
        if (nTotalAddressLenth < mFieldModel.mValue.length())
        	nTotalAddressLenth = mFieldModel.mValue.length();
        
	    char []outAddress = new char[nTotalAddressLenth * 2];
	    if(JNISDK_ADDR.GoogleMapAddress(mCountry.toCharArray(), mAdmin.toCharArray(), mCity.toCharArray(), mPostal.toCharArray(), mStreet.toCharArray(), outAddress) >= 0)
        {
            // Trimming drops the unused '\0' chars left at the end of the buffer.
            return String.valueOf(outAddress).trim();
        }
        else
        {
            return strFullAddress;
        }
	}
	
	
	/**
	 * Maps a two-letter country code, ignoring case, to a byte from 1 to 53 in the order listed. A
	 * null or empty argument is replaced by the default locale's country, and anything unmatched
	 * returns 0. Note that "UK" is matched, so "GB" returns 0.
	 */
	public static byte getSystemCountryCode(String strCountryCode)
	{
		// The default locale's country can itself be empty, and then the result is 0.
		if (strCountryCode == null || strCountryCode.length() == 0)
			strCountryCode = Locale.getDefault().getCountry();
		byte iCountryCode = 0;
		if(strCountryCode.compareToIgnoreCase("TW") == 0) iCountryCode = 1;
		else if(strCountryCode.compareToIgnoreCase("US") == 0) iCountryCode = 2;
		else if(strCountryCode.compareToIgnoreCase("CN") == 0) iCountryCode = 3;
		else if(strCountryCode.compareToIgnoreCase("HK") == 0) iCountryCode = 4;
		else if(strCountryCode.compareToIgnoreCase("CA") == 0) iCountryCode = 5;
		else if(strCountryCode.compareToIgnoreCase("UK") == 0) iCountryCode = 6;
		else if(strCountryCode.compareToIgnoreCase("IN") == 0) iCountryCode = 7;
		else if(strCountryCode.compareToIgnoreCase("SG") == 0) iCountryCode = 8;
		else if(strCountryCode.compareToIgnoreCase("MY") == 0) iCountryCode = 9;
		else if(strCountryCode.compareToIgnoreCase("ID") == 0) iCountryCode = 10;
		else if(strCountryCode.compareToIgnoreCase("JP") == 0) iCountryCode = 11;
		else if(strCountryCode.compareToIgnoreCase("KR") == 0) iCountryCode = 12;
		else if(strCountryCode.compareToIgnoreCase("AU") == 0) iCountryCode = 13;
		else if(strCountryCode.compareToIgnoreCase("DE") == 0) iCountryCode = 14;
		else if(strCountryCode.compareToIgnoreCase("FR") == 0) iCountryCode = 15;
		else if(strCountryCode.compareToIgnoreCase("IT") == 0) iCountryCode = 16;
		else if(strCountryCode.compareToIgnoreCase("ES") == 0) iCountryCode = 17;
		else if(strCountryCode.compareToIgnoreCase("PT") == 0) iCountryCode = 18;
		else if(strCountryCode.compareToIgnoreCase("NL") == 0) iCountryCode = 19;
		else if(strCountryCode.compareToIgnoreCase("BR") == 0) iCountryCode = 20;
		else if(strCountryCode.compareToIgnoreCase("AT") == 0) iCountryCode = 21;
		else if(strCountryCode.compareToIgnoreCase("BE") == 0) iCountryCode = 22;
		else if(strCountryCode.compareToIgnoreCase("CH") == 0) iCountryCode = 23;
		else if(strCountryCode.compareToIgnoreCase("NO") == 0) iCountryCode = 24;
		else if(strCountryCode.compareToIgnoreCase("HU") == 0) iCountryCode = 25;
		else if(strCountryCode.compareToIgnoreCase("PL") == 0) iCountryCode = 26;
		else if(strCountryCode.compareToIgnoreCase("SE") == 0) iCountryCode = 27;
		else if(strCountryCode.compareToIgnoreCase("DK") == 0) iCountryCode = 28;
		else if(strCountryCode.compareToIgnoreCase("FI") == 0) iCountryCode = 29;
		else if(strCountryCode.compareToIgnoreCase("TR") == 0) iCountryCode = 30;
		else if(strCountryCode.compareToIgnoreCase("RU") == 0) iCountryCode = 31;
		else if(strCountryCode.compareToIgnoreCase("GR") == 0) iCountryCode = 32;
		else if(strCountryCode.compareToIgnoreCase("MX") == 0) iCountryCode = 33;
		else if(strCountryCode.compareToIgnoreCase("CZ") == 0) iCountryCode = 34;
		else if(strCountryCode.compareToIgnoreCase("SK") == 0) iCountryCode = 35;
		else if(strCountryCode.compareToIgnoreCase("NZ") == 0) iCountryCode = 36;
		else if(strCountryCode.compareToIgnoreCase("PH") == 0) iCountryCode = 37;
		else if(strCountryCode.compareToIgnoreCase("TH") == 0) iCountryCode = 38;
		else if(strCountryCode.compareToIgnoreCase("VN") == 0) iCountryCode = 39;
		else if(strCountryCode.compareToIgnoreCase("BG") == 0) iCountryCode = 40;
		else if(strCountryCode.compareToIgnoreCase("CY") == 0) iCountryCode = 41;
		else if(strCountryCode.compareToIgnoreCase("SI") == 0) iCountryCode = 42;
		else if(strCountryCode.compareToIgnoreCase("RO") == 0) iCountryCode = 43;
		else if(strCountryCode.compareToIgnoreCase("HR") == 0) iCountryCode = 44;
		else if(strCountryCode.compareToIgnoreCase("IE") == 0) iCountryCode = 45;
		else if(strCountryCode.compareToIgnoreCase("LI") == 0) iCountryCode = 46;
		else if(strCountryCode.compareToIgnoreCase("LU") == 0) iCountryCode = 47;
		else if(strCountryCode.compareToIgnoreCase("BY") == 0) iCountryCode = 48;
		else if(strCountryCode.compareToIgnoreCase("UA") == 0) iCountryCode = 49;
		else if(strCountryCode.compareToIgnoreCase("EE") == 0) iCountryCode = 50;
		else if(strCountryCode.compareToIgnoreCase("KZ") == 0) iCountryCode = 51;
		else if(strCountryCode.compareToIgnoreCase("LV") == 0) iCountryCode = 52;
		else if(strCountryCode.compareToIgnoreCase("LT") == 0) iCountryCode = 53;
		else iCountryCode = 0;
		
		return iCountryCode;
	}	
		
	/**
	 * Rewrites the frequent-country preference so that currentCode comes first, followed by the
	 * other stored codes in their old order, each with a trailing comma. Nothing is written when
	 * the stored value is null. currentCode must not be null. For example, "us,tw," with "jp"
	 * becomes "jp,us,tw,", and with "tw" it becomes "tw,us,".
	 */
	public static void updateUserDefineCountryCode(Context mContext, String currentCode)
	{
		String strCountryCodeValue = PreferenceInfo.getInstance().getCustomCountryCodeValue(mContext);
		String[] allCountryCodeList = null;		
						
		if (strCountryCodeValue != null)
		{			
			// An empty stored value splits into one empty entry, which gives "jp,," for "jp";
			// split later drops those trailing empties when reading.
			allCountryCodeList = strCountryCodeValue.split(",");											
			
			boolean bKeyFind = false;
			for(int i=0;i<allCountryCodeList.length;i++)
			{
				// The match ignores case, so "TW" finds a stored "tw". currentCode is still
				// written with its own case.
				if(currentCode.compareToIgnoreCase(allCountryCodeList[i]) == 0)
				{
					bKeyFind = true;
					break;
				}
			}
			// Move the current code to the front; a new code caps the list
			String update = currentCode + ",";
			// For a code not yet stored, only old entries at index below 24 are kept, so the list
			// grows to at most 25 codes. For a code already present, every other entry is kept and
			// the count stays the same.
			int len = 24;
			for(int i=0;i<allCountryCodeList.length;i++)
			{
				if(bKeyFind == false)
				{	
					if(i < len && currentCode.compareToIgnoreCase(allCountryCodeList[i]) != 0)
					{
						update += allCountryCodeList[i] + ",";
					}					
				}
				else
				{
					if(currentCode.compareToIgnoreCase(allCountryCodeList[i]) != 0)
						update += allCountryCodeList[i] + ",";
				}
			}			
			// The new list replaces the old stored value in full, and both getFrequently...
			// methods read it on their next call.
			PreferenceInfo.getInstance().setCustomCountryCodeValue(mContext, update);
		}
		
	}
}

/*
 * Works out build codes and locale codes from the package name and device settings, and manages
 * the OCR dictionary files kept in the app's private data directory. copyLanguageDB unpacks raw
 * resources into that directory, and checkIsDatabaseExist reports whether a fixed set of them is
 * readable. deleteDatabase removes that set so the next copy writes fresh files, because copying
 * skips any file that already exists. Exact package-name tests decide which purchase path
 * showDialogLiteWarning offers, and prefix tests drive getAppVersion and getLiteLanguage. Every
 * member is static and they share no state beyond the files on disk.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.license.PPLicenseChecker;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.iap.Payment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class VersionManager {
	/** Constant definition */
	private static final String TAG = "VersionManager";

	/**
	 * Maps the installed package name to a build code by prefix, testing in order so the first
	 * matching prefix wins. For example, the chinese prefix followed by .lite or .cn.lite still
	 * starts with the chinese prefix and yields 1. A name that matches no prefix, or a lookup that
	 * throws, returns the initial 0.
	 */
	public static int getAppVersion(Context aContext) {
		int versionCode = 0;
		try {
		    // The package name is read back through PackageManager using the context's own name;
		    // NameNotFoundException is only logged, and the method then returns 0.
		    ApplicationInfo info = aContext.getApplicationContext().getPackageManager().
			        getApplicationInfo(
				            aContext.getPackageName(), 0);
			String aPackageName = info.packageName;
			if(aPackageName.startsWith("com.zenvetia.bcr.worldcard.chinese")){
				versionCode = 1;
			} else if(aPackageName.startsWith("com.zenvetia.bcr.worldcard.japanese")){
				versionCode = 2;
			} else if(aPackageName.startsWith("com.zenvetia.bcr.worldcard.korean")){
				versionCode = 3;
			} else if(aPackageName.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")){
				// Amazon market build is treated as the Chinese version
				versionCode = 1;
			} else if (aPackageName.startsWith("com.zenvetia.bcr.worldcard.cloud")) {
				versionCode = 4;
			} else if (aPackageName.startsWith("com.gigacloud.bcr.gigacard.cloud")) {
				versionCode = 5;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "NameNotFoundException: "+e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			Log.d(TAG, "Exception: "+e.getMessage());
		}

		return versionCode;
	}

	/**
	 * Returns 1, 2 or 3 for a Chinese, Japanese or Korean UI language, the same numbers
	 * getAppVersion uses for those builds, and 0 for any other language. Only the language part of
	 * the locale is compared, so zh_TW and zh_CN both give 1.
	 */
	public static int getUILanguage(Context aContext){
		Configuration config = aContext.getResources().getConfiguration();

		int iCades = 0;
		if(config.locale.getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage())){
			iCades = 2;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.KOREA.getLanguage())){
			iCades = 3;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())){
			iCades = 1;
		} else {
			iCades = 0;
		}

		return iCades;
	}

	/**
	 * Returns a code for the configuration locale, starting from 3, which is also what any
	 * unlisted language keeps. Chinese is split by country: TW gives 0, HK gives 1, CN gives 2,
	 * and any other country, such as SG, leaves 3. Every other language matches on its language
	 * code alone, so fr_CA and fr_FR both give 5.
	 */
	public static int getSystemLang(Context aContext){
		Configuration config = aContext.getResources().getConfiguration();

		int iCades = 3;
		if(config.locale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage())){
			Configuration config2 = aContext.getResources().getConfiguration();
			String country = config2.locale.getCountry();
			// These three country tests are separate ifs, but a locale has a single country, so at
			// most one of them fires.
			if(country.equalsIgnoreCase(Locale.TAIWAN.getCountry())){
				iCades = 0;
			}
			if(country.equalsIgnoreCase(Locale.CHINA.getCountry())){
				iCades = 2;
			}
			if(country.equalsIgnoreCase("HK")){
				iCades = 1;
			}
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage())){
			iCades = 15;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.KOREA.getLanguage())){
			iCades = 16;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.FRANCE.getLanguage())){
			iCades = 5;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.GERMANY.getLanguage())){
			iCades = 4;
		} else if(config.locale.getLanguage().equalsIgnoreCase(Locale.ITALY.getLanguage())){
			iCades = 6;
		} else if(config.locale.getLanguage().equalsIgnoreCase("es")){
			iCades = 7;
		} else if(config.locale.getLanguage().equalsIgnoreCase("mx")){
			iCades = 22;
		} else if(config.locale.getLanguage().equalsIgnoreCase("pt")){/**** Pt *****/
			iCades = 19;
		} else if(config.locale.getLanguage().equalsIgnoreCase("br")){/**** Br *****/
			iCades = 21;
		} else if(config.locale.getLanguage().equalsIgnoreCase("nl")){ /**** Dutch *****/
			iCades = 12;
		} else if(config.locale.getLanguage().equalsIgnoreCase("pl")){/**** POL *****/
			iCades = 10;
		} else if(config.locale.getLanguage().equalsIgnoreCase("hu")){/*** HUN *****/
			iCades = 9;
		} else if (config.locale.getLanguage().equalsIgnoreCase("cs")) {/*** Czech *****/
			iCades = 23;
		} else if (config.locale.getLanguage().equalsIgnoreCase("sk")) {/*** SVK *****/
			iCades = 24;
		} else if(config.locale.getLanguage().equalsIgnoreCase("ru")){/*** RUS *****/
			iCades = 14;
		} else if(config.locale.getLanguage().equalsIgnoreCase("tr")){/*** TUR *****/
			iCades = 13;
		} else if (config.locale.getLanguage().equalsIgnoreCase("da")) {/*** Dansk *****/
			iCades = 17;
		} else if (config.locale.getLanguage().equalsIgnoreCase("fi")) {/*** Finnish *****/
			iCades = 18;
		} else if (config.locale.getLanguage().equalsIgnoreCase("el")) {/*** GREEK *****/
			iCades = 20;
		} else if (config.locale.getLanguage().equalsIgnoreCase("sv")) {/*** SWEDEN *****/
			iCades = 11;
		} else if (config.locale.getLanguage().equalsIgnoreCase("no")) {/*** NORWAY *****/
			iCades = 8;
		} else if (config.locale.getLanguage().equalsIgnoreCase("ar")) {/*** ARABIC *****/
			iCades = 25;
		} else if (config.locale.getLanguage().equalsIgnoreCase("th")) {/*** THA*****/
			iCades = 26;
		}else {
			iCades = 3;
		}

		return iCades;
	}

	/**
	 * Walks a fixed list of file names in the data directory and returns false at the first one
	 * FileUtil does not report as readable, so true means every listed name passed. Files that
	 * copyLanguageDB writes but this list omits, such as dict_ar.dat, have no effect on the
	 * result.
	 */
	public static boolean checkIsDatabaseExist(Context aContext) {
	    // dataDir has no trailing separator, so one is appended once here and each file name is
	    // joined to it.
	    String data_folder = aContext.getApplicationInfo().dataDir + File.separator;
		String fn = null;

		// OCR database
		fn = data_folder + "dict_eng.dat";
		if(!FileUtil.isReadableFile(fn)) {
			return false;
		}
        fn = data_folder + "engdict.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "ppkkc.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        VersionManager.getAppVersion(aContext);
        fn = data_folder + "cocr_dts";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "bphrase1.gbk";
        if (!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "cocr_sim";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phgb.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "bphrase1.big";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phb5.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phceng.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "cocr_trad";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "dict_weu.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "eupdict.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "bphrase1.ksc";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "kocr";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phceng.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phks.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "bphrase1.jap";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "jocr";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "jocra";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phjeng.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "phjp.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "dict_proto_th.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "dict_th.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "thaidict.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }
        fn = data_folder + "surname.dat";
        if(!FileUtil.isReadableFile(fn)) {
            return false;
        }

		return true;
	}

	/**
	 * Removes three files from the data directory root and leaves the OCR dictionaries in place.
	 */
	public static void deletePaymentFile(Context aContext){
		// Delete lite.dat
		FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/"  + "lite.dat");
		FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/"  + "lite2.dat");
		FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/"  + "code.dat");
	}

	/**
	 * Deletes the same names checkIsDatabaseExist tests, so right after this that check returns
	 * false. Because copyRawToDevice skips any file that exists, deleting first is what lets a
	 * later copyLanguageDB write fresh copies.
	 */
	public static void deleteDatabase(Context aContext) {
		// OCR database
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/dict_eng.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/engdict.dat");

        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/ppkkc.dat");

		VersionManager.getAppVersion(aContext);

        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/cocr_dts");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/bphrase1.gbk");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/cocr_sim");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phgb.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/bphrase1.big");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phb5.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phceng.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/cocr_trad");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/dict_weu.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/eupdict.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/bphrase1.ksc");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/kocr");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phceng.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phks.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/bphrase1.jap");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/jocr");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/jocra");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phjeng.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/phjp.dat");

        // Delete surname.dat
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/surname.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/dict_proto_th.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/dict_th.dat");
        FileUtil.deleteFile(aContext.getApplicationInfo().dataDir + "/thaidict.dat");

	}

	/**
	 * Writes the target only when it does not yet exist, joining up to four raw resources in
	 * argument order; ppkkc.dat, for example, is ppkkc1 followed by ppkkc2 and then ppkkc3. An
	 * existing file is left untouched whatever its contents.
	 */
	private static void copyRawToDevice(Context aContext, int resid_sp_1, int resid_sp_2, int resid_sp_3, int resid_sp_4, String path){
		String data_folder = aContext.getApplicationInfo().dataDir + File.separator;
		String fn = path;
		String ffn = data_folder + fn;
		Log.d("*****", ffn);
		File aFile = new File(ffn);
		if(!aFile.exists()) {
			try {
				// Opening the output creates or truncates the target; if this throws
				// FileNotFoundException, nothing has been written and no file is removed.
				FileOutputStream fos = new FileOutputStream(aFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);

				// Concatenate up to four raw resources into one file; -1 means unused
				if(resid_sp_1 != -1)
					copyFile(aContext, bos, resid_sp_1);
				if(resid_sp_2 != -1)
					copyFile(aContext, bos, resid_sp_2);
				if(resid_sp_3 != -1)
					copyFile(aContext, bos, resid_sp_3);
				if(resid_sp_4 != -1)
					copyFile(aContext, bos, resid_sp_4);

				// Closing the buffered stream first pushes its last partly filled 2048-byte block
				// into fos before fos itself is closed.
				bos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				aFile.delete();
			} catch (RuntimeException e) {
				e.printStackTrace();
				aFile.delete();
			}
		}

	}

	/**
	 * Closes only its input. The shared output stays open so the next part is appended after this
	 * one. A failed read is printed and rethrown, so the caller can discard the partial file.
	 */
	private static void copyFile(Context aContext, BufferedOutputStream bos, int resid){
		try {
			// resid must name a raw resource; a failed lookup throws, and the outer catch turns
			// that into the RuntimeException the caller handles.
			InputStream raw = aContext.getResources().openRawResource(resid);
			BufferedInputStream br = new BufferedInputStream(raw,2048);
			try {
			int size;
			byte[] buffer = new byte[2048];
			// read returns -1 at end of stream; only size bytes are written, since the last read
			// usually fills just part of the buffer.
			while ((size = br.read(buffer)) != -1) {
					bos.write(buffer, 0, size);
			}
			} finally {
				// Runs even when a write to bos fails, so the resource stream is closed before the
				// exception leaves this method.
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unpacks every bundled dictionary into the data directory with one copyRawToDevice call per
	 * target file; a null context does nothing. Each call skips files already on disk, so after a
	 * first full run further calls only fill in files that are missing or were removed after a
	 * failed copy. Failures are printed per file, so this method returns normally even when some
	 * targets could not be written.
	 */
	public static void copyLanguageDB(Context aContext) {
		if (aContext == null) {
            return;
        }

            copyRawToDevice(aContext, R.raw.dict_eng, -1, -1, -1, "dict_eng.dat");
            copyRawToDevice(aContext, R.raw.engdict, -1, -1, -1, "engdict.dat");
            copyRawToDevice(aContext, R.raw.ppkkc1, R.raw.ppkkc2, R.raw.ppkkc3, -1, "ppkkc.dat");

            copyRawToDevice(aContext, R.raw.bphrase1_ksc, -1, -1, -1, "bphrase1.ksc");
            copyRawToDevice(aContext, R.raw.kocr1, R.raw.kocr2, R.raw.kocr3, -1, "kocr");
            copyRawToDevice(aContext, R.raw.phceng, -1, -1, -1, "phceng.dat");
            copyRawToDevice(aContext, R.raw.phks, -1, -1, -1, "phks.dat");

            copyRawToDevice(aContext, R.raw.bphrase1_jap, -1, -1, -1, "bphrase1.jap");
            copyRawToDevice(aContext, R.raw.jocr, -1, -1, -1, "jocr");
            copyRawToDevice(aContext, R.raw.jocra, -1, -1, -1, "jocra");
            copyRawToDevice(aContext, R.raw.phjeng, -1, -1, -1, "phjeng.dat");
            copyRawToDevice(aContext, R.raw.phjp, -1, -1, -1, "phjp.dat");

            copyRawToDevice(aContext, R.raw.bphrase1_gbk, -1, -1, -1, "bphrase1.gbk");
            copyRawToDevice(aContext, R.raw.cocr_sim1, R.raw.cocr_sim2, R.raw.cocr_sim3, -1, "cocr_sim");

            copyRawToDevice(aContext, R.raw.phgb, -1, -1, -1, "phgb.dat");
            copyRawToDevice(aContext, R.raw.bphrase1_big, -1, -1, -1, "bphrase1.big");
            copyRawToDevice(aContext, R.raw.phb5, -1, -1, -1, "phb5.dat");
            copyRawToDevice(aContext, R.raw.phceng, -1, -1, -1, "phceng.dat");

            copyRawToDevice(aContext, R.raw.cocr_dts, -1, -1, -1, "cocr_dts");
            copyRawToDevice(aContext, R.raw.cocr_trad1, R.raw.cocr_trad2, -1, -1, "cocr_trad");

            copyRawToDevice(aContext, R.raw.dict_weu, -1, -1, -1, "dict_weu.dat");
            copyRawToDevice(aContext, R.raw.eupdict1, R.raw.eupdict2, -1, -1, "eupdict.dat");
            copyRawToDevice(aContext, R.raw.amedict, -1, -1, -1, "amedict.dat");
            copyRawToDevice(aContext, R.raw.dict_br, -1, -1, -1, "dict_br.dat");
            copyRawToDevice(aContext, R.raw.dict_eeu, -1, -1, -1, "dict_eeu.dat");
            copyRawToDevice(aContext, R.raw.dict_gr, -1, -1, -1, "dict_gr.dat");
            copyRawToDevice(aContext, R.raw.dict_neu, -1, -1, -1, "dict_neu.dat");
            copyRawToDevice(aContext, R.raw.dict_rus, -1, -1, -1, "dict_rus.dat");
            copyRawToDevice(aContext, R.raw.dict_tky, -1, -1, -1, "dict_tky.dat");
            copyRawToDevice(aContext, R.raw.esteupdict, -1, -1, -1, "esteupdict.dat");
            copyRawToDevice(aContext, R.raw.grdict, -1, -1, -1, "grdict.dat");
            copyRawToDevice(aContext, R.raw.neudict, -1, -1, -1, "neudict.dat");
            copyRawToDevice(aContext, R.raw.russiadict, -1, -1, -1, "russiadict.dat");
            copyRawToDevice(aContext, R.raw.turkeydict, -1, -1, -1, "turkeydict.dat");
            copyRawToDevice(aContext, R.raw.arabicdict, -1, -1, -1, "arabicdict.dat");
            copyRawToDevice(aContext, R.raw.dict_ar, -1, -1, -1, "dict_ar.dat");

            copyRawToDevice(aContext, R.raw.surname, -1, -1, -1, "surname.dat");
            copyRawToDevice(aContext, R.raw.dict_proto_th, -1, -1, -1, "dict_proto_th.dat");
            copyRawToDevice(aContext, R.raw.dict_th, -1, -1, -1, "dict_th.dat");
            copyRawToDevice(aContext, R.raw.thaidict, -1, -1, -1, "thaidict.dat");
	}

	/**
	 * Exact, case-insensitive match against a fixed set of package names, unlike the prefix tests
	 * in getAppVersion. So the chinese .cn.lite build returns false here even though getAppVersion
	 * gives it 1.
	 */
	public static boolean isPlayMarket(Context aContext) {
		return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard") == 0)||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite") == 0);
	}

	/**
	 * True for six exact package names; the .cn.lite name and the market lite name count as lite
	 * here although isPlayMarket rejects both.
	 */
	public static boolean isLiteVersion(Context aContext) {
        return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0) ||
               (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0) ||
               (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0) ||
               (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.lite") == 0) ||
               (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0) ||
               (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite") == 0);
	}

	public static boolean isChinaVersion(Context aContext) {
		// A single exact-name test, so builds that getAppVersion also maps to 1 do not count here.
		return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0);
	}

    public static boolean isChineseLite(Context aContext) {
        // Matches only this one name, so the .cn.lite build is not counted even though it is also
        // a Chinese lite package.
        return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0);
    }

	public static boolean isAmazonMarket(Context aContext) {
		return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.amazon.lite") == 0);
	}

	/**
	 * Reads a boolean resource, so the value comes from whichever resource qualifier folder the
	 * system picks for the current device configuration.
	 */
	public static boolean isTablet(Context aContext) {
		Resources res = aContext.getResources();
		return res.getBoolean(R.bool.is_tablet);
	}

	public static boolean isKddiVersion(Context aContext){
		return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0);
	}

	/**
	 * Exact-name test over nine packages; the .korean.tstore name counts here but appears in
	 * neither isPlayMarket nor isLiteVersion.
	 */
	public static boolean isCJKVersion(Context aContext) {
		return (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.lite") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.chinese.cn.lite") == 0) ||
                (aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.lite") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.japanese.kddi") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.tstore") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean.lite") == 0) ||
				(aContext.getApplicationInfo().packageName.compareToIgnoreCase("com.zenvetia.bcr.worldcard.korean") == 0);
	}

	/**
	 * Turns the build code into a lite language code: 1 gives 2, 2 gives 3, 3 gives 4 and anything
	 * else gives 1, except that a package with the market lite prefix gives 100. getAppVersion
	 * maps that prefix to 1, so it is the first branch that returns 100 for it. A .korean.lite
	 * package, for example, gets 3 from getAppVersion and then 4 here. getAppVersion may run up to
	 * three times, repeating the package lookup each time.
	 */
	public static int getLiteLanguage(Context aContext) {
		int aResult = 1;

        if(getAppVersion(aContext) == 1){
			if(aContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				aResult = 100;
			} else {
				aResult = 2;
			}
        }
        else if(getAppVersion(aContext) == 2){
			if(aContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				aResult = 100;
			} else {
				aResult = 3;
			}
        }
        else if(getAppVersion(aContext) == 3){
			if(aContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				aResult = 100;
			} else {
				aResult = 4;
			}
        }
		else {
            if(aContext.getApplicationInfo().packageName.startsWith("com.zenvetia.bcr.worldcard.amazon.lite")) {
				aResult = 100;
            } else {
                aResult = 1;
            }
		}

		return aResult;
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP means that if the target already runs in this task, the activities
	 * above it are closed and it comes to the front. The caller is finished after the start only
	 * when isFinish is set.
	 */
	public static void startActivity(Activity aContext, Class<?> activity, boolean isFinish) {
		Intent aIntent = new Intent(aContext, activity);
		aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		aContext.startActivity(aIntent);

		if(isFinish) {
            aContext.finish();
        }
	}

	/**
	 * The dialog cannot be cancelled, so the user must press a button. For names isPlayMarket
	 * accepts, one button opens Payment for lite builds or the app's store page otherwise. Every
	 * button finishes the context when aIsFinish is set and the context is an Activity.
	 */
	public static void showDialogLiteWarning(final Context aContext, final boolean aIsFinish) {
		if(isPlayMarket(aContext)) {
			new AlertDialog.Builder(aContext).
			setCancelable(false).setMessage(R.string.Prot_lite_warning).setPositiveButton(R.string.Com_lvl_dialog_get_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selectedId) {
					if (isLiteVersion(aContext)) {
						// The cast requires aContext to be an Activity; a plain Context throws
						// ClassCastException here when the button is pressed.
						startActivity((Activity)aContext, Payment.class, false);
					} else {
						// The store address is built from the running package name, so each build
						// opens its own listing.
						Intent goMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://market.android.com/details?id=" + aContext.getPackageName()));
						aContext.startActivity(goMarket);
					}

					if(aIsFinish) {
						// FragmentActivity extends Activity, so both branches end in the same
						// finish call, and a context that is not an Activity is not finished.
						if(aContext instanceof FragmentActivity) {
							((FragmentActivity)aContext).finish();
						} else if(aContext instanceof Activity) {
							((Activity)aContext).finish();
						}
					}
				}
			}).setNegativeButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selectedId) {
					if(aIsFinish) {
						if(aContext instanceof FragmentActivity) {
							((FragmentActivity)aContext).finish();
						} else if(aContext instanceof Activity) {
							((Activity)aContext).finish();
						}
					}
				}
			}).show();
		} else {
			// Outside those packages, only the OK button is offered, with the same finish rule.
			new AlertDialog.Builder(aContext).
			setCancelable(false).setMessage(R.string.Prot_lite_warning).setNegativeButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int selectedId) {
					if(aIsFinish) {
						if(aContext instanceof FragmentActivity) {
							((FragmentActivity)aContext).finish();
						} else if(aContext instanceof Activity) {
							((Activity)aContext).finish();
						}
					}
				}
			}).show();
		}
	}

	/**
	 * Returns the name of the first account of the queried type, or the fallback value when there
	 * is none. The caller gets one string and cannot tell which source produced it.
	 */
	public static String getBuyAccount(Context aContext) {
		String Account = "";

		AccountManager am = AccountManager.get(aContext);
		if (am != null) {
			// Only the first account is used when several are present; appending to the empty
			// string just assigns its name.
			Account[] accounts = am.getAccountsByType("com.google");
			if(accounts != null) {
				if (accounts.length > 0) {
					Account += accounts[0].name;
				}
			}
		}

		// Fall back to the Wi-Fi MAC address when no Google account is available
		if(Account.length() == 0) {
			Account = PPLicenseChecker.getWifiMacAddress(aContext);
		}

		return Account;
	}

}

package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;

import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.File;

/**
 * The licence check: the payment file in the app's data folder must verify, through the native
 * licence library, for the buyer's account (the first Google account, else the Wi-Fi MAC address).
 */
public class ProtectionUtil {

	public static boolean checkLicense(Context context) {
		String account = AccountUtil.getBuyAccount(context);
		String dataDir = context.getApplicationInfo().dataDir + File.separator;
		return JNISDK_LITE.VerifyPaymentFile(dataDir.getBytes(), account.getBytes(),
				VersionManager.getLiteLanguage(context)) == 0;
	}
}

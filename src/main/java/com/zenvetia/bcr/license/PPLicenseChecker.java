/*
 * Registers or queries a license by POSTing a natively encoded key/value body to a license server
 * and turning the reply into an integer result code. Callers build the body with getUrlData,
 * usually with a hardware ID from getWifiMacAddress or getMACAddress, and pass it to
 * doServerChecker along with the endpoint, key and lectype. The reply is either an "ng" error
 * carrying a numeric code or a hex string that is packed into bytes and decoded natively. Codes
 * -5000 to -5005 are produced locally; other values come from the reply or the native decoder.
 */
package com.zenvetia.bcr.license;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.lite.JNISDK_LITE;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class PPLicenseChecker {

	//===========================================================
	// Public Finals
	//===========================================================

	public static final String URL 									= "https://license.vendor.example"
																			+ "/Register/PPRManage.dll?v="
																			+ "100" + "&dt=" + "YOUR_DT_TOKEN";

	/**
	 * Device type values sent in the dtype field; each is a distinct power of two.
	 */
	public static final int PARAM_DTYPE_IPHONE 						= 1;
	public static final int PARAM_DTYPE_ANDROID 					= 2;
	public static final int PARAM_DTYPE_WP7 						= 4;
	public static final int PARAM_DTYPE_WP8 						= 8;

	/**
	 * Values for the cmd field that getUrlData writes.
	 */
	public static final String PARAM_CMD_REGISTER					= "register";
	public static final String PARAM_CMD_QUERY						= "query";

	/**
	 * Codes doServerChecker can return after parsing a reply; registration success is 1 and an
	 * active query is 3.
	 */
	public static final int RET_UNKNOW_ERR 							= -1;
	public static final int RET_PARAM_ERR 							= -2;
	public static final int RET_SNID_ERR 							= -3;
	public static final int RET_QUOTA_ERR 							= -4;
	public static final int RET_NOFOUND 							= -11;
	public static final int RET_REGISTER_SN_ERR 					= -21;
	public static final int RET_CODE_REGISTER_SVR_ERR 				= -24;
	public static final int RET_DEVID_NOFOUND 						= -25;
	public static final int RET_REGISTER_PLATFORM_ERR 				= -30;
	public static final int RET_REGISTER_OK 						= 1;
	public static final int RET_QUERY_ACTIVED 						= 3;


	/**
	 * Results produced by doServerChecker itself, kept in a separate -5000 range.
	 */
	public static final int RET_LICENSE_CHECKER_UNKNOW_ERROR		= -5000;
	public static final int RET_LICENSE_CHECKER_DATA_NULL_ERROR	= -5001;
	public static final int RET_LICENSE_CHECKER_DATA_LENGTH_ERROR	= -5002;
	public static final int RET_LICENSE_CHECKER_TIMEOUT_ERROR		= -5003;
	public static final int RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR	= -5004;
	public static final int RET_LICENSE_CHECKER_URL_NULL_ERROR	= -5005;

	//===========================================================
	// Private Finals
	//===========================================================

	private static final String PARAM_CMD 							= "cmd";
	/**
	 * Field names that getUrlData writes as "name:value" lines.
	 */
	private static final String PARAM_SNID 							= "snid";
	private static final String PARAM_HWID 							= "hwid";
	private static final String PARAM_DTYPE 						= "dtype";
	private static final String PARAM_EMAIL							= "email";

	private static final String PARAM_RET_CODE						= "code";
	private static final String PARAM_RET_HWID						= "hwid";

	/**
	 * Returns the Wi-Fi MAC as uppercase hex with the colons removed, e.g. "AA:BB:CC:00:11:22"
	 * becomes "AABBCC001122". When WifiInfo reports no address, it falls back to the wlan0
	 * interface and then to eth0; an empty string means none was found.
	 */
	public static String getWifiMacAddress(Context context){
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();

		String macAddr = "";
		if (wifiInf.getMacAddress() != null)
			macAddr = wifiMan.getConnectionInfo().getMacAddress().toUpperCase();
		else {
			macAddr = getMACAddress("wlan0");

			if (macAddr.length() == 0)
				macAddr = getMACAddress("eth0");
		}
		return macAddr.replace(":","");
	}

	/**
	 * Matches the interface name case-insensitively; a null name takes the first interface
	 * enumerated. Each byte prints as two uppercase hex digits (a negative byte such as -1 prints
	 * "FF"), so bytes 0x0A,0x1B give "0A1B". Returns "" when the interface is absent, has no
	 * hardware address, or enumeration throws.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac==null) return "";
				StringBuilder buf = new StringBuilder();
				for (int idx=0; idx<mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				// Drops the trailing separator; the replace that follows removes the remaining
				// colons anyway.
				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				return buf.toString().replace(":","");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";
    }


	/**
	 * Builds one newline-terminated "name:value" line per field, e.g. cmd "query" and dtype 2 give
	 * "cmd:query\nsnid:...\nhwid:...\ndtype:2\nemail:...\n". A null string is concatenated as the
	 * text "null".
	 */
	public static String getUrlData(String cmd, String snid, String hwid, int dType, String email) {
		String dataStr = "";
		dataStr += PARAM_CMD;
		dataStr += ":";
		dataStr += cmd;
		dataStr += "\n";

		dataStr += PARAM_SNID;
		dataStr += ":";
		dataStr += snid;
		dataStr += "\n";

		dataStr += PARAM_HWID;
		dataStr += ":";
		dataStr += hwid;
		dataStr += "\n";

		dataStr += PARAM_DTYPE;
		dataStr += ":";
		dataStr += dType;
		dataStr += "\n";

		dataStr += PARAM_EMAIL;
		dataStr += ":";
		dataStr += email;
		dataStr += "\n";

		return dataStr;
	}

    // Method
    // =========================================
	public int doServerChecker( Context context, String urlStr, String dataStr, String key, String lectype) {

			// Null input yields -5001 and empty input yields -5002, both checked before any
			// network access.
			if(urlStr == null || dataStr == null)
				return RET_LICENSE_CHECKER_DATA_NULL_ERROR;
			else if(urlStr.length() <= 0 || dataStr.length() <= 0)
				return RET_LICENSE_CHECKER_DATA_LENGTH_ERROR;
			
			// Stays -5000 unless a later branch assigns it, so a non-numeric "ng" code, a
			// malformed hex reply and most IOExceptions all report the unknown error.
			int result = RET_LICENSE_CHECKER_UNKNOW_ERROR;
			try {
				URL url = new URL(urlStr);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            if (conn != null) {
	             conn.setRequestMethod("POST");
	             conn.setDoOutput(true);
	             conn.setDoInput(true);
	             conn.setUseCaches(false);
	             
	             // set connect time out
	             conn.setConnectTimeout((int) 5000);// 5 second
	             
	     		// Output buffer for the native URL encoder, sized at twice the string length plus
	     		// slack; the encoder returns how many bytes it filled.
	     		byte[] outdat = new byte[dataStr.length() * 2 + 10];
	     	
	     		int len = JNISDK_LITE.UrlEasyEncodeEx_Bin(dataStr.getBytes(), dataStr.getBytes().length, outdat, VersionManager.getLiteLanguage(context));
	     		
	     		// A non-positive length from the encoder means no body was produced, which is
	     		// reported as -5005.
	     		if(len > 0) {
	                 conn.setRequestProperty("Content-Type",
	                 "application/x-www-form-urlencoded");
	                 conn.setRequestProperty("Content-Length", String.valueOf(len));
	                 
	                 // Copies only the encoded bytes, so the body matches the Content-Length
	                 // header.
	                 byte[] realout = new byte[len];
	                 for(int i = 0; i < len; i ++)
	                 {
	                 	realout[i] = outdat[i];
	                 }
	                 // Write out parameter
	                 // Set request body
	                 try {
		                 // Getting the output stream opens the connection, so a connect timeout
		                 // surfaces here and is caught below as -5003.
		                 DataOutputStream output = new DataOutputStream(conn.getOutputStream());
		                 output.write(realout);
		                 
		                 BufferedReader in = new BufferedReader(
		                 new InputStreamReader(conn.getInputStream(),"UTF8"));
		                 String inputLine;
		                 String replyMsg="";
		                 
		                 // readLine strips line breaks, so a multi-line reply is joined into a
		                 // single string.
		                 while ((inputLine = in.readLine()) != null) {
		                 	replyMsg +=inputLine;
		                 }
		                 
		                 // Error replies start with "ng", and the characters from index 3 on are
		                 // parsed as the code, e.g. "ng:-21" gives -21 (RET_REGISTER_SN_ERR). A
		                 // non-numeric tail leaves the result at -5000.
		                 if(replyMsg.startsWith("ng"))
		                 {
		                 	String stringCode="";
		                 	int count = replyMsg.length();
		                 	for(int i = 3; i < count; i++)
		                 	{
		                 		stringCode += replyMsg.charAt(i);
		                 	}
		                 	try
		                 	{
		                 		result = Integer.valueOf(stringCode).intValue();
		                 	}
		                 	catch(NumberFormatException e)
		                 	{
		                 		e.printStackTrace();
		                 	}
		                 	
		                 }  
		                 else if(replyMsg.length() > 0)
		                 {
		                 	/* Hex String transform to Byte[]*/
		                 	int nLen=replyMsg.getBytes().length;
		                 	// Whole bytes need an even number of hex digits; otherwise the method
		                 	// returns -5000.
		                 	if((nLen %2) != 0) {
			               		 in.close();
					               return result;
		                 	}
		                 	// Every character must be an ASCII 0-9, a-f or A-F; any other
		                 	// character returns -5000.
		                 	for(int i=0;i<nLen;i++)
		                 	{
		                 		if( (  replyMsg.getBytes()[i] >= 0x61 && replyMsg.getBytes()[i] <= 0x66)||
		                 			(replyMsg.getBytes()[i] >= 0x41 && replyMsg.getBytes()[i] <= 0x46)||
		                 			( replyMsg.getBytes()[i] >= 0x30 && replyMsg.getBytes()[i] <= 0x39))
		                 			continue;
		                 		else
		               		 {
			               		 in.close();
					               return result;
		               		 }
		                 	}
		                 	int nOutCount=0;
		                 	byte[] ctrlInfo_Copy=new byte[nLen*2+10];                  	
		                 	// Packs each pair of hex digits into one byte, high digit first, e.g.
		                 	// "4F" becomes 0x4F; nOutCount ends at half the reply length.
		                 	for (int i=0;i< nLen; i+=2)
					         {
						           ctrlInfo_Copy[nOutCount] = 0;
						           ctrlInfo_Copy[nOutCount] = (byte)(ctrlInfo_Copy[nOutCount] | ( (Hex2Value((byte)replyMsg.getBytes()[i]) << 4)) & 0xF0 );
						           ctrlInfo_Copy[nOutCount] = (byte)(ctrlInfo_Copy[nOutCount] | (Hex2Value((byte)replyMsg.getBytes()[i+1])) & 0x0F );
					
						           nOutCount = nOutCount + 1;
					         }

		                 	// The native decoder's return value, computed from lectype, the packed
		                 	// bytes and key, becomes the final result.
		                 	result = com.zenvetia.lite.JNISDK_LITE.ServerEasyDecodeEx_Bin(lectype.getBytes(), ctrlInfo_Copy, nOutCount,key.toCharArray(), VersionManager.getLiteLanguage(context));
		                 }
		                 else
		                 {
		                 	// The server sent an empty body.
		                 	result = RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR;
		                 }
		                 
		                 in.close();
	                 }
	                 catch(SocketTimeoutException e)
	                 {
		                 e.printStackTrace();
		                 // Connect or read timeouts map to -5003; any other IOException falls
		                 // through to the outer catch and keeps -5000.
		                 result = RET_LICENSE_CHECKER_TIMEOUT_ERROR;
	                 }
	     		} else
	     			result = RET_LICENSE_CHECKER_URL_NULL_ERROR;
	            }

			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
	}
	

    /**
     * Converts one ASCII hex digit to 0-15. The letter ranges run to z and Z, and any other byte
     * is returned unchanged; callers validate the digits first, so only 0-15 reach the packing
     * step.
     */
    private int Hex2Value(byte byteHex)
    {
        if (byteHex >= '0' && byteHex <= '9')
            return byteHex - '0';
        else if (byteHex >= 'a' && byteHex <= 'z')
            return byteHex - 'a'+10;
        else if (byteHex >= 'A' && byteHex <= 'Z')
            return byteHex - 'A'+10;
        else
            return  byteHex;
    }
}

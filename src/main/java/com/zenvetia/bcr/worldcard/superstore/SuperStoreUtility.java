package com.zenvetia.bcr.worldcard.superstore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the store server behind the promotion page and the PP market order wizard. The
 * server's address is a placeholder (no store server is reachable here), so every command ends
 * the way it does offline: false.
 */
public class SuperStoreUtility {
	/** Asks whether the store is open for orders. */
	public static final int Command_Check = 1;
	/** Sends an order made by getEncodeData. */
	public static final int Command_Send_Data = 2;

	private static final String SERVER_URL = "https://store.vendor.example/SuperStore/Command.aspx";

	/**
	 * Posts the command (and its data, if any) to the store server. True only when the server
	 * answers HTTP 200; false when it can't be reached or answers anything else.
	 */
	public static boolean executeCommand(int command, byte[] data) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SERVER_URL + "?cmd=" + command).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (data != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The order as a UTF-8 form body, e.g. "ProductName=...&ProductCount=2&TotalPrice=200&...".
	 */
	public static byte[] getEncodeData(PPMarketOrder order) {
		String[][] fields = {
				{"ProductName", order.getProductName()},
				{"ProductCount", String.valueOf(order.getProductCount())},
				{"TotalPrice", String.valueOf(order.getProductTotalPrice())},
				{"CustomerName", order.getCustomerName()},
				{"CustomerPhone", order.getCustomerPhone()},
				{"BusinessNumber", order.getBusinessNumber()},
				{"BusinessTitle", order.getBusinessTitle()},
				{"StoreNumber", order.getFamilyStoreNumber()},
				{"Note", order.getNote()},
				{"Info", order.getInfo()}};
		StringBuilder body = new StringBuilder();
		try {
			for (String[] field : fields) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
			}
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The software version sent with the ad request: version name and build date. */
	public static String getBuildTime(Context context) {
		return DateTimeUtil.getBuildVersion(context);
	}

	/** Drops drawable callbacks and child views down the tree so a closed page frees them. */
	public static void unbindDrawables(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			group.removeAllViews();
		}
	}
}

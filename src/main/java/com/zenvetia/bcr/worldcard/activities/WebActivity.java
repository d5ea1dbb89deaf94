/*
 * Shows an online manual page in a WebView that is created in code and added to web_container. The
 * URL depends on VersionManager's app version and system language and on the USE_TYPE extra. A
 * progress dialog stays up until the page finishes, progress reaches 100, or an error occurs.
 * Errors are shown in a single alert dialog, and onDestroy detaches and destroys the WebView.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.VersionManager;

public class WebActivity extends Activity 
{

	/**
	 * Intent extra key; its value is HELP_TYPE or PRIVACY_TYPE, and HELP_TYPE is the default when
	 * the extra or the intent is missing.
	 */
	public static final String USE_TYPE = "USE_TYPE";

	public static final int HELP_TYPE = 1;
	public static final int PRIVACY_TYPE = 2;

	private FrameLayout mWebContainer = null;
	private WebView mHelpWebView = null;
	private ProgressDialog mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		int useType = HELP_TYPE;
		if(intent != null)
		{
			useType = intent.getIntExtra(USE_TYPE, HELP_TYPE);
		}

		setContentView(R.layout.help);
		if(mWebContainer == null)
		{
			mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		}

		if(mHelpWebView == null)
		{
			// Built with the application context and attached to the container just below, rather
			// than declared in the layout.
			mHelpWebView = new WebView(getApplicationContext());
		}

		mWebContainer.addView(mHelpWebView);

		// Pick the manual page by app version and system language
		String url = "https://downloads.example/public/Download/manual//WCM/WCM_ENG_v530a.htm";
		// The default page stays unless a version branch replaces it. Version 1 switches pages
		// only for languages 0 and 2. Version 2 uses one of two alternate pages for any language
		// other than 15, picked by a VersionManager flag; for 15 the page depends on useType.
		// Version 3 reads the language but keeps the default.
		int lang = 0;
		int versionID = VersionManager.getAppVersion(this);

		if(versionID == 1)
		{
			lang = VersionManager.getSystemLang(this);

			if(lang == 0)
			{
				url = "https://downloads.example/public/Download/manual//WCM/WCM_CHT_v530a.htm";
			}
			else if(lang == 2)
			{
				url = "https://downloads.example/public/Download/manual//WCM/WCM_CHS_v530a.htm";
			}
		}
		else if(versionID == 2)
		{
			lang = VersionManager.getSystemLang(this);
			boolean isKDDI = VersionManager.isKddiVersion(this);

			if(lang != 15)
			{
				url = "https://downloads.example/public/Download/manual/WCM/WCM_JPN_EN_v520a.htm";
				if(isKDDI)
				{
					url = "https://downloads.example/public/Download/manual/WCM/WCM_JPN_EN_KDDI_v520a.htm";
				}
			}
			else if(useType == HELP_TYPE)
			{
				url = "https://downloads.example/public/Download/manual//WCM/WCM_JPN_v530a.htm";
			}
			else
			{
				url = "https://downloads.example/public/Download/manual//WCM/WCM_KOR_v530a.htm";
			}
		}
		else if(versionID == 3) 
		{
			lang = VersionManager.getSystemLang(this);
		}

		////////For progress bar
		mProgressBar =  ProgressDialog.show(this, "", this.getResources().getString(R.string.Tip_network_loading_data));
		// Cancelable, so back can close the dialog while the page is still loading.
		mProgressBar.setCancelable(true); 	           

		//////For error message warning
		final AlertDialog getWarningDialog = new AlertDialog.Builder(WebActivity.this).create();

		mHelpWebView.getSettings().setJavaScriptEnabled(true);
		mHelpWebView.getSettings().setDisplayZoomControls(true);
		mHelpWebView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Keeps link navigation inside this WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				// Finish, error and progress 100 can each fire for one load; the isShowing guard
				// lets whichever comes first dismiss the dialog.
				if(mProgressBar != null && mProgressBar.isShowing())
					mProgressBar.dismiss();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				if(mProgressBar != null && mProgressBar.isShowing())
					mProgressBar.dismiss();
				getWarningDialog.setMessage(description);
				getWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.Com_Button_OK), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				});
				//Popup the error message
				getWarningDialog.show();
			}
		});

		mHelpWebView.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onProgressChanged(WebView view, int progress) 
			{
				if (progress == 100) 
				{
					if(mProgressBar != null && mProgressBar.isShowing())
						mProgressBar.dismiss();
				}
			}
		});

		if(mHelpWebView != null)
		{
			mHelpWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// finish is called, but the key is still passed to super, and super's return value is
			// returned.
			this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// The dialog is dismissed, and the WebView is removed from its container before destroy;
		// the field is then nulled so it is not reused.
		if(mProgressBar != null && mProgressBar.isShowing())
			mProgressBar.dismiss();
		if(mWebContainer != null)
		{
			mWebContainer.removeAllViews();
		}
		if(mHelpWebView != null)
		{
			mHelpWebView.removeAllViews();
			mHelpWebView.destroy();
			mHelpWebView = null;
		}
	}
}

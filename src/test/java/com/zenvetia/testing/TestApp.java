package com.zenvetia.testing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.interfaces.main.RightDrawerFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.DatabaseBase;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Shared test steps: the app's start, and cards saved through the app's own vCard import. */
public final class TestApp {

	private TestApp() {
	}

	/** Starts MainActivity as the launcher does: database open, first-start upgrade, categories, cards. */
	public static ActivityController<MainActivity> start() {
		// The app keeps its database and folders in statics; a new test has a new data folder.
		String dataDir = RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
		if (FileManager.PRIVATE_DB_PATH != null && !FileManager.PRIVATE_DB_PATH.startsWith(dataDir)) {
			DatabaseBase.closeDatabase();
			FileManager.initDir(RuntimeEnvironment.getApplication());
			try { // AppPreferenceManager keeps the former test's preferences object
				Field preferences = AppPreferenceManager.class.getDeclaredField("mPreferences");
				preferences.setAccessible(true);
				preferences.set(null, null);
				Field fileProviderRoots = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // and FileProvider the former external folder
				fileProviderRoots.setAccessible(true);
				((java.util.Map<?, ?>) fileProviderRoots.get(null)).clear();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		// An installed app is signed; the recognition engine is handed the first signature.
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("3082")};
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	/** Runs what the app posted to its threads and the main looper until nothing is left. */
	public static void idle() {
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		// the app's AsyncTasks (e.g. the first-start upgrade) may need longer on a busy machine
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 30000; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
				&& System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets ms of app time pass on the main looper (delayed posts, layout), then runs as idle() does. */
	public static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		idle();
	}

	/**
	 * Puts a test WorkManager (synchronous) in the app's place: work it is given runs on the caller's
	 * thread when due (a first period at once), later periods through the returned driver.
	 */
	public static TestDriver testWorkManager() {
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
		return WorkManagerTestInitHelper.getTestDriver(RuntimeEnvironment.getApplication());
	}

	/** Gives the app back the WorkManager its Application made (call after testWorkManager). */
	public static void endTestWorkManager() {
		WorkManagerImpl.setDelegate(null);
	}

	/** The saved card listed under this display name. */
	public static CardModel card(String name) {
		for (CardModel card : Card.querySimpleCardList(RuntimeEnvironment.getApplication(), 1, false)) {
			if (name.equals(card.mDisplayName)) {
				return card;
			}
		}
		throw new AssertionError("no card " + name);
	}

	/** The bytes of a plain grey JPEG picture of this size, as a camera or a photo gives one. */
	public static byte[] jpeg(int width, int height) {
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.LTGRAY);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Writes jpeg(width, height) to path (e.g. ImageManager.getCardImagePath(id, true)). */
	public static void writeJpeg(String path, int width, int height) throws IOException {
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
			out.write(jpeg(width, height));
		}
	}

	/** "WIDTHxHEIGHT" of the picture in a file; "-1x-1" when it holds none. */
	public static String imageSize(String path) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, options);
		return options.outWidth + "x" + options.outHeight;
	}

	/** Saves the cards of a vCard text (one "BEGIN:VCARD"... block each) through VCard_IO.importVCard. */
	public static void importVCard(String vcf) throws IOException {
		importVCard(vcf, 100);
	}

	/** As importVCard(vcf), into category groupID (3 = unverified, 100 unfiled, or a category the test made). */
	public static void importVCard(String vcf, int groupID) throws IOException {
		File file = File.createTempFile("cards", ".vcf");
		try (FileWriter out = new FileWriter(file)) {
			out.write(vcf);
		}
		if (!VCard_IO.importVCard(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), file.getPath(), groupID, true)) {
			throw new IOException("vCard import failed");
		}
	}

	/** Starts the app and opens the card viewer on a saved card as a tap on its row in the list does. */
	public static CardViewerActivity viewCard(String name) {
		MainActivity main = start().get();
		RecyclerView list = main.findViewById(R.id.recyclerView_CardList);
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			if (texts(holder.itemView).contains(name + "|")) {
				holder.itemView.findViewById(R.id.frameLayout_Container).performClick();
				idle();
				Intent viewer = null;
				for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(main).getNextStartedActivityForResult()) != null; ) {
					viewer = next.intent; // the last one started
				}
				CardViewerActivity activity = Robolectric.buildActivity(CardViewerActivity.class, viewer).setup().get();
				idle();
				return activity;
			}
		}
		throw new AssertionError("no row " + name + " in " + texts(list));
	}

	/** Clicks the view under root that shows exactly this text (see findText). */
	public static void clickText(View root, String text) {
		findText(root, text).performClick();
	}

	/** The view under root that shows exactly this text, or its nearest ancestor that takes clicks. */
	public static View findText(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(root));
		}
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Taps the right drawer's entry with this label, scrolling the drawer list to it first. */
	public static void clickDrawer(String label) {
		RecyclerView list = RightDrawerFragment.mRecyclerViewItemList;
		for (int i = 0; find(list, label) == null && i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		}
		clickText(list, label);
		idle();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of every TextView under a view, joined by "|". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** A vCard 3.0 block with a name, company and phone. */
	public static String vcard(String first, String last, String company, String phone) {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + last + ";" + first + ";;;\r\nFN:" + first + " " + last
				+ "\r\nORG:" + company + "\r\nTEL;TYPE=WORK:" + phone + "\r\nEND:VCARD\r\n";
	}
}

package com.zenvetia.bcr.worldcard.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.testing.TestApp;

import java.util.ArrayList;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Steps on the main screen shared by this package's main-screen tests. */
final class MainScreen {

	private MainScreen() {
	}

	/** The app's first start (database and categories made), closed again. */
	static void firstStart() {
		started(TestApp.start().pause().stop().destroy().get());
	}

	/** Saves two cards (Ann Baker, Carl Dent) after a first start. */
	static void saveAnnAndCarl() throws Exception {
		firstStart();
		TestApp.importVCard(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100") + TestApp.vcard("Carl", "Dent", "Brix", "+1 555 0101"));
	}

	static MainActivity startWithAnnAndCarl() throws Exception {
		saveAnnAndCarl();
		return TestApp.start().get();
	}

	/** The row of the list showing the text, bound by the list's own adapter (rows off screen too). */
	static View row(RecyclerView list, String text) {
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			if (TestApp.texts(holder.itemView).contains(text)) {
				return holder.itemView;
			}
		}
		throw new AssertionError("no row " + text + " in " + TestApp.texts(list));
	}

	static void click(View view) {
		view.performClick();
		TestApp.idle();
	}

	/** The screen the activity (or any) started last, with its request code; the earlier ones are dropped. */
	static ShadowActivity.IntentForResult started(Activity activity) {
		ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
		while (shadowOf(activity).getNextStartedActivityForResult() != null || shadowOf(activity).getNextStartedActivity() != null) {
		}
		return last;
	}

	static void assertStarts(Class<?> screen, int requestCode, ShadowActivity.IntentForResult started) {
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
	}

	static String id(String name) {
		return TestApp.card(name).mID;
	}

	/** Puts the card into a category as the card viewer does. */
	static void addToGroup(String name, int groupID) {
		GroupModel group = new GroupModel();
		group.mID = groupID;
		Card.insertCard(Card.queryCompletedCard(RuntimeEnvironment.getApplication(), id(name)), new ArrayList<GroupModel>(Collections.singletonList(group)));
	}

	/** Makes the card a favorite as the card viewer does (category 2 and a place in the favorites order). */
	static void favorite(String name) {
		addToGroup(name, 2);
		Card.insertFavoritePrefIfNotExist(id(name));
	}
}

/*
 * Tests the nearby-contacts screen opened from the main screen's drawer. open grants location on
 * the way, answers the geocoder with one place (none when the latitude is 0), puts HERE in the map
 * fragment's current location and waits for the query, so distances are measured from HERE. No map
 * service runs here, so mapReady gives the fragment's pending callback a GoogleMap over a proxy.
 * recorder keeps each call's arguments in mapCalls, and tapInfoWindow replays the info window
 * listener from there.
 */
package com.zenvetia.nearbycontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.mapmanager.GoogleMaps;
import com.zenvetia.mapmanager.GoogleMapsFragment;
import com.zenvetia.mapmanager.model.MapGeoPoint;
import com.zenvetia.testing.TestApp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NearbyContactsActivityTest {

	/**
	 * The fix every test's open reports, and the start point of every navigation intent.
	 */
	private static final MapGeoPoint HERE = new MapGeoPoint(25.033, 121.565);
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Only the last arguments per method name are kept; a repeated call overwrites the earlier
	 * one.
	 */
	private final Map<String, Object[]> mapCalls = new HashMap<>();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static String card(String first, String last, String adr) {
		// Added as a vCard ADR line before END:VCARD; after the two empty leading parts come
		// street, city, region, postal code and country.
		return TestApp.vcard(first, last, "Acme", "+1 555 0100").replace("END:VCARD", "ADR;TYPE=WORK:;;" + adr + "\r\nEND:VCARD");
	}

	/** A card whose address has a country code and whose place was looked up before, stored for this provider. */
	private void looked(String name, int provider, String gps) {
		CardModel card = Card.queryCompletedCard(app, TestApp.card(name).mID);
		// Writes the code into the stored address, then stores the place as "lat,lng" under the
		// given provider, so open shows it at that place and not at the geocoder's answer.
		card.mNormalizedFields.get(4).get(0).mData[5] = "TW";
		Card.updateCompletedCard(app, card);
		Card.updateGPSOfCard(card.mID, provider, gps);
	}

	/** Opens Nearby from the right drawer (granting location on the way) and answers the location fix with HERE. */
	private NearbyContactsActivity open(MainActivity main, double lat, double lng) throws Exception {
		TestApp.clickDrawer(main.getString(R.string.Com_NearbyContacts));
		// Without the permission the first drawer tap only starts the permissions request; after
		// granting, the second tap starts Nearby with 9030.
		assertEquals(MainActivity.PERMISSIONS_MANAGER_REQUESTCODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.clickDrawer(main.getString(R.string.Com_NearbyContacts));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9030, started.requestCode);
		NearbyContactsActivity nearby = Robolectric.buildActivity(NearbyContactsActivity.class, started.intent).setup().get();
		Address place = new Address(Locale.US);
		place.setLatitude(lat);
		place.setLongitude(lng);
		// The GoogleMaps instance's geocoder is reached by reflection; latitude 0 gives an empty
		// answer, so no address can be placed.
		shadowOf((Geocoder) field(GoogleMaps.getInstance(), "mGeocoder").get(GoogleMaps.getInstance())).setFromLocation(lat == 0 ? Collections.emptyList() : Collections.singletonList(place));
		TestApp.idle();
		field(map(nearby), "mCurrentLocation").set(map(nearby), HERE);
		// The fix is supplied by setting the field and sending the message the screen waits for.
		nearby.mMapHandler.sendEmptyMessage(R.id.map_get_current_location_finish);
		TestApp.idle();
		// Idles up to 20 times until the query task is FINISHED; after that the test goes on
		// either way.
		for (int i = 0; i < 20 && ((AsyncTask<?, ?, ?>) field(nearby, "mQueryOnePointAndShowTask").get(nearby)).getStatus() != AsyncTask.Status.FINISHED; i++) {
			TestApp.idle();
		}
		return nearby;
	}

	private static GoogleMapsFragment map(NearbyContactsActivity nearby) {
		return (GoogleMapsFragment) nearby.getSupportFragmentManager().findFragmentById(R.id.frameLayout_Map);
	}

	private static RecyclerView list(NearbyContactsActivity nearby) {
		return nearby.findViewById(R.id.listView_ContactsInfo);
	}

	/**
	 * Looks only in the object's own class, not in its superclasses.
	 */
	private static Field field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Play services never answer here: hands the fragment's waiting map callback a map whose calls are recorded. */
	private void mapReady(GoogleMapsFragment fragment) throws Exception {
		// Finds the lifecycle helper field by its type, then the List field inside it that holds
		// callbacks waiting for the map, and takes the first entry as the screen's.
		for (Field helper : SupportMapFragment.class.getDeclaredFields()) {
			if (DeferredLifecycleHelper.class.isAssignableFrom(helper.getType())) {
				helper.setAccessible(true);
				Object deferred = helper.get(fragment);
				for (Field pending : deferred.getClass().getDeclaredFields()) {
					if (pending.getType() == List.class) {
						pending.setAccessible(true);
						OnMapReadyCallback callback = (OnMapReadyCallback) ((List<?>) pending.get(deferred)).get(0);
						// Every call the screen makes on this map, such as registering the info
						// window listener, lands in mapCalls.
						callback.onMapReady(new GoogleMap((IGoogleMapDelegate) recorder(IGoogleMapDelegate.class, null)));
						TestApp.idle();
						// Drains what was started so far, so later checks see only what map taps
						// start.
						while (shadowOf(fragment.getActivity()).getNextStartedActivity() != null) {
							// what was started before the map
						}
						return;
					}
				}
			}
		}
		throw new AssertionError("no waiting map callback");
	}

	private Object recorder(Class<?> type, LatLng position) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			mapCalls.put(method.getName(), args);
			Class<?> result = method.getReturnType();
			// A primitive return gets its type's default, read from a new one-element array: 0 for
			// int, false for boolean.
			if (result.isPrimitive() && result != void.class) {
				return Array.get(Array.newInstance(result, 1), 0);
			}
			// A LatLng return gives this proxy's position, and an interface return gives a nested
			// recorder with the same position, so a chain of calls ends in that position; anything
			// else returns null.
			return result == LatLng.class ? position : result.isInterface() ? recorder(result, position) : null;
		});
	}

	/** Taps the info window of a marker at this position. */
	private void tapInfoWindow(double lat, double lng) throws Exception {
		// Needs mapReady to have run and the screen to have registered a listener; otherwise the
		// lookup gives null.
		Object listener = mapCalls.get("setOnInfoWindowClickListener")[0];
		for (Method method : listener.getClass().getDeclaredMethods()) {
			// Each one-argument method taking an interface is called with a recorder whose
			// position is the tapped place, which serves as the clicked marker.
			if (method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInterface()) {
				method.setAccessible(true);
				method.invoke(listener, recorder(method.getParameterTypes()[0], new LatLng(lat, lng)));
			}
		}
	}

	@Test
	public void nearbyListsCardsWithin50kmNearestFirstAndNavigates() throws Exception {
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(card("Ann", "Baker", "1 Main St;Taipei;;100;Taiwan") + card("Carl", "Dent", "9 Hill Rd;Taipei;;114;Taiwan")
				+ card("Dora", "Eng", "5 Port Rd;Kaohsiung;;800;Taiwan"));
		// The first card has no stored place and is geocoded to open's 25.04,121.56. The third
		// card's stored place is roughly 300 km from HERE, well past 50 km.
		looked("Carl Dent", 1, "25.1,121.6");
		looked("Dora Eng", 1, "22.62,120.3");
		MainActivity main = TestApp.start().get();
		NearbyContactsActivity nearby = open(main, 25.04, 121.56);

		String shown = TestApp.texts(list(nearby));
		// Rows are nearest first: the geocoded card at 0.9 km, then the stored place at 8.3 km.
		assertTrue(shown, shown.startsWith("Ann Baker|Acme||0.9 km|") && shown.contains("Carl Dent|Acme||8.3 km|"));
		assertFalse(shown, shown.contains("Dora"));
		// The geocoded place is saved back to the card as "lat,lng".
		assertEquals("25.04,121.56", Card.querySimpleCard(app, TestApp.card("Ann Baker").mID).mDisplayGPS);

		View row = list(nearby).getChildAt(1);
		// Tapping a row's container only selects its card. The action part opens the viewer with
		// query_list_type 3 and a one-card custom list.
		row.findViewById(R.id.frameLayout_Container).performClick();
		assertEquals(TestApp.card("Carl Dent").mID, nearby.mSelectedCardID);
		row.findViewById(R.id.relativeLayout_Action).performClick();
		TestApp.idle();
		ShadowActivity.IntentForResult viewer = shadowOf(nearby).getNextStartedActivityForResult();
		assertEquals(CardViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
		assertEquals(3, viewer.intent.getIntExtra("query_list_type", -1));
		assertEquals("Carl Dent", CardViewerActivity.mCustomSimpleCardList.get(0).mDisplayName);

		mapReady(map(nearby));
		// The info window of the second card's marker starts a navigation intent from HERE to that
		// marker.
		tapInfoWindow(25.1, 121.6);
		Intent navigation = shadowOf(nearby).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		assertEquals("https://maps.google.com/maps?saddr=25.033,121.565&daddr=25.1,121.6", navigation.getDataString());
	}

	@Test
	public void infoWindowNavigatesFromAnyOtherPlaceOnly() throws Exception {
		MainActivity main = TestApp.start().get();
		NearbyContactsActivity nearby = open(main, 0, 0);
		mapReady(map(nearby));
		// A marker at HERE starts nothing; one moved only in longitude already does.
		tapInfoWindow(HERE.mLatitude, HERE.mLongitude);
		assertNull(shadowOf(nearby).getNextStartedActivity());
		tapInfoWindow(HERE.mLatitude, 121.6);
		assertEquals("https://maps.google.com/maps?saddr=25.033,121.565&daddr=25.033,121.6", shadowOf(nearby).getNextStartedActivity().getDataString());
	}

	@Test
	public void secondProviderReadsAndWritesItsOwnPlaceColumn() throws Exception {
		// With this zone the screen reads the provider 2 place column, where the second card's
		// place was stored; restoreZone puts the default back.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		TestApp.start().pause().stop().destroy();
		TestApp.importVCard(card("Ann", "Baker", "1 Main St;Taipei;;100;Taiwan") + card("Carl", "Dent", "9 Hill Rd;Taipei;;114;Taiwan"));
		looked("Carl Dent", 2, "25.1,121.6");
		// Unit 0 makes the list show miles.
		AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(app, 0);
		MainActivity main = TestApp.start().get();
		NearbyContactsActivity nearby = open(main, 0, 0);
		// Only the card with a stored place is listed; the one the geocoder couldn't place is left
		// out.
		assertEquals("Carl Dent|Acme||5.1 mi|View|", TestApp.texts(list(nearby)));
		CardModel ann = Card.querySimpleCard(app, TestApp.card("Ann Baker").mID);
		assertEquals("1", ann.mReserved1);
		// The failed lookup is still recorded on the first card, as "1" in mReserved1 and "0" as
		// its place.
		assertEquals("0", ann.mDisplayGPS);
	}

	/** Opens Nearby where it can't locate, and returns what the main screen opens with the code it reports. */
	private String settingsOpenedAfter(MainActivity main) {
		TestApp.clickDrawer(main.getString(R.string.Com_NearbyContacts));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		NearbyContactsActivity nearby = Robolectric.buildActivity(NearbyContactsActivity.class, started.intent).setup().get();
		// Where it can't locate, Nearby finishes during set-up.
		assertTrue(nearby.isFinishing());
		while (shadowOf(app).getNextStartedActivity() != null) {
			// started before
		}
		// Nearby's result, delivered to the main screen, starts the settings screen whose action
		// is returned.
		shadowOf(main).receiveResult(started.intent, shadowOf(nearby).getResultCode(), shadowOf(nearby).getResultIntent());
		return shadowOf(app).getNextStartedActivity().getAction();
	}

	@Test
	public void airplaneModeOrLocationOffSendsTheUserToTheSettings() {
		// Granted before start, so the drawer tap goes straight to Nearby.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = TestApp.start().get();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		assertEquals("android.settings.AIRPLANE_MODE_SETTINGS", settingsOpenedAfter(main));
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// Airplane mode is off again, so only location being off leads to the location settings.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settingsOpenedAfter(main));
	}
}

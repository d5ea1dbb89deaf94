/*
 * Shows a Google map inside a retained fragment that follows the device through the fused location
 * provider and keeps the view centred on the latest fix. Once the map is ready, a GoogleApiClient
 * connects and registers a listener. Each fix wipes the map, draws a single current-location
 * marker, animates the camera there and posts map_get_current_location_finish to the optional
 * Handler. Screen orientation is locked from attach until that first fix. Marker taps post
 * click_info_window with the caller's marker ID, and tapping the info window of any marker away
 * from the current fix asks MapManager to start navigation.
 */
package com.zenvetia.mapmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenvetia.mapmanager.model.MapGeoPoint;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Setters for the Handler and the drawable IDs should be called before the map becomes ready,
 * because the info window drawable ID is read only once, in onMapReady.
 */
public class GoogleMapsFragment extends SupportMapFragment {

	private static final String TAG = "GoogleMapsFragment";
	/* 0 ~ 21 */
	private static final float MAP_ZOOM = 15.0f;
	/**
	 * Static, so it is shared by every instance of this fragment; it is written only after a
	 * camera animation actually starts.
	 */
	private static CameraPosition mLastCameraPosition = null;
	private GoogleMap mMap = null;
	private Context mContext = null;
	/**
	 * Maps caller-chosen marker IDs to the Marker objects on the map. Entries are removed only by
	 * init(), not by clearMarkers(), so the two are always called together.
	 */
	private Hashtable<String, Marker> mMarkerTable = new Hashtable<String, Marker>();
	/**
	 * Keyed by the map-generated Marker.getId(), not by the caller's ID, and the same table object
	 * is handed to ContactInfoWindowAdapter so it can find a thumbnail path for the marker it
	 * renders.
	 */
	private Hashtable<String, String> mMarkerAvatarPathTable = new Hashtable<String, String>();
	/**
	 * Stays null until the first location fix. While it is null, onAttach locks orientation and
	 * info-window taps do nothing.
	 */
	private MapGeoPoint mCurrentLocation = null;
	public static final String CURRENT_MARKER_ID = "current_marker_id";
	/**
	 * Static like the camera position; init() resets it and showInfoWindow records every ID passed
	 * in, even unknown ones.
	 */
	private static String mLastShowingMarkerID = CURRENT_MARKER_ID;

	/**
	 * A value of zero or below makes addMarker fall back to the bundled default drawable.
	 */
	private int mCurrentMarkerDrawableID;
	private int mOtherMarkerDrawableID;
	private int mInfoWindowDrawableID;
	/**
	 * Receives map_get_current_location_finish after each fix, or after a failed map load, and
	 * click_info_window after a marker tap.
	 */
	private Handler mHandler = null;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	private LocationListener mLocationListener;
	/**
	 * Built once, on the first successful addMarker, and static, so later changes to the drawable
	 * IDs on any instance have no effect on these icons.
	 */
	private static BitmapDescriptor mBitmapMarkerCurrent = null;
	private static BitmapDescriptor mBitmapMarkerOther = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// Keeps the activity from rotating while the first fix is awaited; unlockOrientation
		// releases it in the location listener.
		if(mCurrentLocation==null){
			lockOrientation();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its map, client and listener, alive across configuration
		// changes, which is why onActivityCreated can skip setup when saved state exists.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Resets only this fragment's bookkeeping; markers already drawn stay on the map unless
	 * clearMarkers() runs first, as every caller here does.
	 */
	private void init(){
		mLastShowingMarkerID 	= CURRENT_MARKER_ID;
		mMarkerTable.clear();
		mMarkerAvatarPathTable.clear();
		mCurrentLocation = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Setup runs only on a fresh start; on recreation the retained instance already holds its
        // map and location client.
        if (savedInstanceState == null) {
            init();      
            this.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    if (mMap != null) {

                        // mMap setting
                        mMap.getUiSettings().setAllGesturesEnabled(true);

                        // Only the priority is set; the update interval is left at the
                        // LocationRequest default.
                        mLocationRequest = new LocationRequest();
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);  // priority 設定成 PRIORITY_HIGH_ACCURACY

                        // The client is built inside onMapReady, so a location callback can never
                        // run before mMap is assigned.
                        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {

                                    Log.d(TAG, "onConnected");

                                    // Every fix rebuilds the map from scratch: clearMarkers and
                                    // init wipe all markers, including ones added by callers, and
                                    // only the current-location marker is drawn again.
                                    mLocationListener = new LocationListener() {

                                        @Override
                                        public void onLocationChanged(Location location) {

                                            // 手機位置有發生變化會觸發這個地方
                                            clearMarkers();
                                            init();

                                            mCurrentLocation = new MapGeoPoint(
                                                location.getLatitude(),
                                                location.getLongitude());

                                            // The empty snippet and thumbnail path give the
                                            // current marker no extra text and no avatar.
                                            addMarker(
                                                CURRENT_MARKER_ID, 
                                                mCurrentLocation,
                                                getString(R.string.map_current_location), 
                                                "",
                                                "");
                                            // The info window is not opened for the current
                                            // marker; this call only records it as the last shown
                                            // ID.
                                            showInfoWindow(CURRENT_MARKER_ID);
                                            moveCameraPositionToCurrentLocation();

                                            // Call handler
                                            if (mHandler != null) {

                                                // Sent on every fix, not only the first, so a
                                                // receiver may see this message many times.
                                                Message message     = new Message();
                                                message.what        = R.id.map_get_current_location_finish;
                                                mHandler.sendMessage(message);
                                            }

                                            // Runs on every fix; after the first one it just
                                            // re-applies the user orientation setting.
                                            unlockOrientation();
                                        }
                                    };

                                    // Either permission is enough. If both are missing, no updates
                                    // are requested, no message reaches the Handler, and
                                    // orientation stays locked.
                                    if(ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                                        || ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener); // 啟動位置更新服務....手機位置若有發生變化會觸發onLocationChanged()
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                @Override
                                public void onConnectionFailed(ConnectionResult connectionResult) {

                                    // This callback is important for handling errors that may occur while attempting to connect with Google.
                                    if (connectionResult != null) {

                                        // Only SERVICE_MISSING gives the user feedback; every
                                        // other error code is ignored here.
                                        int errorCode = connectionResult.getErrorCode();

                                        if (errorCode == ConnectionResult.SERVICE_MISSING) {

                                            // Service missing.
                                            Toast.makeText(mContext, R.string.map_google_play_service_missing, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }).addApi(LocationServices.API)
                            .build();

                            // The connection is asynchronous; location updates start only in
                            // onConnected.
                            if (!mGoogleApiClient.isConnected()) {
                                mGoogleApiClient.connect();
                            }

                        // Marker clicked event
                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                            @Override
                            public boolean onMarkerClick(Marker clickedMarker) {

                                // Returning false lets the info window appear

                                if (mHandler != null) {
                                    
                                    // Find the stored position of the clicked marker
                                    Iterator<Map.Entry<String, Marker>> iter = mMarkerTable.entrySet().iterator();
                                    // The map only returns a Marker object, so the caller's ID is
                                    // found by a linear search over the table comparing Marker
                                    // values.
                                    while (iter.hasNext()) {

                                        Map.Entry<String, Marker> selectedMarker = iter.next();
                                        if (clickedMarker.equals(selectedMarker.getValue()) == true) {

                                            // Found it
                                            Bundle bundle = new Bundle();
                                            // Receivers read the caller's marker ID back from this
                                            // bundle key.
                                            bundle.putString("bundle_selected_marker_id", selectedMarker.getKey());

                                            // Send to handler
                                            Message message = new Message();
                                            message.what    = R.id.click_info_window;
                                            message.setData(bundle);
                                            mHandler.sendMessage(message);

                                            // Returning false keeps the map's default behaviour,
                                            // so the info window still opens and the camera still
                                            // centres on the tapped marker.
                                            return false;
                                        }
                                    }
                                }

                                return false;
                            }
                        });

                        // InfoWindow
                        mMap.setInfoWindowAdapter(new ContactInfoWindowAdapter((Activity)mContext, mInfoWindowDrawableID, mMarkerAvatarPathTable));

                        // InfoWindow clicked event
                        mMap.setOnInfoWindowClickListener(
                            new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {

                                // Navigation needs both a marker and a known current fix;
                                // otherwise the tap is ignored.
                                if (marker == null) {
                                    return;
                                }

                                // If this is not current position
                                LatLng latLng = marker.getPosition();
                                // Navigation starts when latitude or longitude differs from
                                // the current fix, which keeps taps on the
                                // current-location marker from opening it.
                                if (mCurrentLocation != null
                                    && ((latLng.latitude != mCurrentLocation.mLatitude)
                                    || (latLng.longitude != mCurrentLocation.mLongitude))) {
                                    // Exact double comparison decides this. For example, a contact
                                    // marker placed at exactly the current latitude and longitude
                                    // would be treated as the current marker and would not start
                                    // navigation.
                                    MapManager.getInstance().startNavigation((Activity)mContext, mCurrentLocation, new MapGeoPoint(marker.getPosition().latitude, marker.getPosition().longitude));
                                }
                            }
                        });
                    } else {

                        // The same finish message is sent on failure, so receivers must check
                        // getCurrentLocation() for null to tell the two cases apart.
                        mCurrentLocation = null;

                        // Call handler(error occurs)
                        if (mHandler != null) {

                            Message message     = new Message();
                            message.what        = R.id.map_get_current_location_finish;
                            mHandler.sendMessage(message);
                        }
                    }

                }
            });
        }
	}

	@Override
	public void onDestroy() {
		// clearMarkers is skipped by its own guard once the fragment is removing.
		clearMarkers();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			if (mLocationListener != null) {

				// Updates are removed while the client is still connected, because removal needs a
				// connected client.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
		        mLocationListener);
			}

			mGoogleApiClient.disconnect();
		}
		super.onDestroy();
	}

	public void setHandler(Handler handler) {

		mHandler = handler;
	}

	public void setCurrentMarkerDrawableID(int drawableID) {

		mCurrentMarkerDrawableID = drawableID;
	}


	public void setOtherMarkerDrawableID(int drawableID) {

		mOtherMarkerDrawableID = drawableID;
	}


	public void setInfoWindowDrawableID(int drawableID) {

		mInfoWindowDrawableID = drawableID;
	}


	/**
	 * True only while the fragment is attached to its activity and not being removed or detached;
	 * every map operation here is guarded by it.
	 */
	private boolean isFragmentValid() {

		if (isAdded() == true && isRemoving() == false && isDetached() == false) {

			return true;
		}

		return false;
	}

	public MapGeoPoint getCurrentLocation() {

		return mCurrentLocation;
	}

	/**
	 * Returns false until onMapReady has created both the client and the request. It returns true
	 * once they exist, even when no permission is granted and no update is actually requested.
	 */
	public boolean requestLocationUpdates() {

		// Removes the previous listener first, so two listeners are never registered at once and
		// each fix is handled only once.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationListener != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
		}

		// Same behaviour as the listener built in onConnected; this one replaces it in
		// mLocationListener, so onDestroy removes the newest listener.
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				Log.d(TAG, "onLocationChanged");
				// 手機位置有發生變化會觸發這個地方
				clearMarkers();
				init();

				mCurrentLocation = new MapGeoPoint(
					location.getLatitude(),
					location.getLongitude());

				addMarker(
					CURRENT_MARKER_ID, 
					mCurrentLocation,
					getString(R.string.map_current_location), 
					"",
					"");
				showInfoWindow(CURRENT_MARKER_ID);
				moveCameraPositionToCurrentLocation();

				// Call handler
				if (mHandler != null) {

					Message message     = new Message();
					message.what        = R.id.map_get_current_location_finish;
					mHandler.sendMessage(message);
				}

				unlockOrientation();
			}
		};

		if (mGoogleApiClient != null && mLocationRequest != null) {

			// Clears the map and resets mCurrentLocation before requesting updates, so the map
			// shows nothing and getCurrentLocation() returns null until a fresh fix arrives.
			clearMarkers();
			init();

			// The request is skipped only when both fine and coarse permissions are denied.
			if(ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){

				// No location permission granted, so no updates are requested
				Log.i(TAG,"Consider calling");
				return true;
			}
			Log.i(TAG,"Consider calling222");
			// 啟動位置更新服務....手機位置若有發生變化會觸發onLocationChanged()
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
			return true;
		}

		return false;
	}

	/**
	 * Rejects the call when the fragment is not attached, the map is not ready, or the position is
	 * null, and only then records the last position.
	 */
	private boolean moveCameraPosition(CameraPosition cameraPosition) {
		if (isFragmentValid() == false
		|| mMap == null
		|| cameraPosition == null) {
			return false;
		}

		CameraUpdate 	camera 	= CameraUpdateFactory.newCameraPosition(cameraPosition);
		mMap.animateCamera(camera);
		mLastCameraPosition = cameraPosition;
		return true;
	}

	/**
	 * move the camera to the specified position
	 * @param position specify the position where the camera center is located
	 * @return true if move the camera successfully, otherwise false
	 */
	public boolean moveCameraPosition(MapGeoPoint position) {
		// Fails, without animating, until onMapReady has set mMap and while the fragment is not
		// attached.
		if (isFragmentValid() == false || mMap == null) {
			return false;
		}
		// MAP_ZOOM is 15 on the 0 to 21 zoom scale noted above, so tilt and bearing are left at
		// their defaults.
		CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(new LatLng(position.mLatitude, position.mLongitude)) // Sets the center of the map to specified position.
			.zoom(MAP_ZOOM) 	// Sets the zoom
			.build(); 			// Creates a CameraPosition from the builder

		return moveCameraPosition(cameraPosition);
	}

	/**
	 * Returns false before the first fix, when there is no location to centre on.
	 */
	public boolean moveCameraPositionToCurrentLocation() {
		if (mCurrentLocation != null) {
			return moveCameraPosition(mCurrentLocation);
		}
		return false;
	}

	/**
	 * Adds a marker to the map. The marker can be displayed and call this function more than one time if there are two or more markers to be displayed at the fragment instance.
	 * @param markerID 				specify an ID stored in the hashtable instance as a key of a marker added to the map
	 * @param position 				specify the position of the marker
	 * @param title 				a string displayed in the info window when the marker is tapped, otherwise null
	 * @param snippet 				additional text displayed below the title, otherwise null
	 * @param contactThumbnailPath 	the path of the thumbnail image of a contact, if this argument is null, then the contact thumbnail is not specified
	 * @return true if the marker is added successfully, otherwise false
	 */
	public boolean addMarker(String markerID, MapGeoPoint position, String title, String snippet, String contactThumbnailPath) {

		// Locks on the fragment instance so that creating the cached icons and updating both
		// tables happen as one step.
		synchronized (this) {

			if (isFragmentValid() == false || mMap == null) {

				return false;
			}

			if (mBitmapMarkerCurrent == null) {

				// For example, if mCurrentMarkerDrawableID is still 0 because its setter was never
				// called, the icon comes from R.drawable.map_ic_marker_current.
				mBitmapMarkerCurrent 	= BitmapDescriptorFactory.fromResource((mCurrentMarkerDrawableID <= 0)? R.drawable.map_ic_marker_current : mCurrentMarkerDrawableID);
			}

			if (mBitmapMarkerOther == null) {

				mBitmapMarkerOther 		= BitmapDescriptorFactory.fromResource((mOtherMarkerDrawableID <= 0)? R.drawable.map_ic_marker_other : mOtherMarkerDrawableID);
			}

			MarkerOptions markerOption = new MarkerOptions();
			// The icon is chosen only by the ID: CURRENT_MARKER_ID gets the current-location icon
			// and every other ID gets the shared icon.
			markerOption
				.position(new LatLng(position.mLatitude, position.mLongitude))
				.title(title)
				.snippet(snippet)
				.icon(CURRENT_MARKER_ID.equals(markerID)? mBitmapMarkerCurrent : mBitmapMarkerOther);

			Marker addedMarker = mMap.addMarker(markerOption);
			if (addedMarker != null) {

				// A repeated markerID replaces the table entry, but the earlier Marker stays drawn
				// on the map until the next clear.
				mMarkerTable.put(markerID, addedMarker);
				// MapUtil.filterNull is applied to the path before it is stored for the adapter.
				mMarkerAvatarPathTable.put(addedMarker.getId(), MapUtil.filterNull(contactThumbnailPath));
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes all markers, ground overlays, and polylines from the map.
	 * @return true if markers are cleared successfully, otherwise false
	 */
	public boolean clearMarkers() {
		if (isFragmentValid() == false || mMap == null) {
			return false;
		}

		// GoogleMap.clear removes every marker, overlay and polyline, but leaves both tables
		// holding Markers that are no longer on the map.
		mMap.clear();

		return true;
	}

	public void showInfoWindow(String markerID) {
		Marker marker = mMarkerTable.get(markerID);
		// An unknown ID or the current-location ID opens nothing.
		if (marker != null && CURRENT_MARKER_ID.equals(markerID) == false) { // Don't open the marker window of the current location
			marker.showInfoWindow();
		}
		// Recorded even when no info window was opened.
		mLastShowingMarkerID = markerID;
	}

	private void lockOrientation() {
		if (mContext == null || isFragmentValid() == false) {
			return;
		}

		// The orientation is read from the fragment's resources, which reflect the activity's
		// current configuration.
		int orientation 		= getResources().getConfiguration().orientation;

		// The sensor variants still allow a 180-degree flip within the same orientation but block
		// switching between portrait and landscape.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			return;
		}

		((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * SCREEN_ORIENTATION_USER returns rotation control to the user's device setting, which
	 * overrides the lock set in lockOrientation.
	 */
	private void unlockOrientation() {
		if (mContext == null || isFragmentValid() == false) {
			return;
		}

		((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
}

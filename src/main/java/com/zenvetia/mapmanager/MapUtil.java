/*
 * Static helpers for map screens: checking whether location providers, airplane mode and network
 * links are on, turning address text into coordinates, building an address string through the
 * native JNISDK_ADDR routine, measuring great-circle distance, and loading photos small enough for
 * a layout. Address lookup runs either through the platform Geocoder or in two steps,
 * convertAddressStringToJSONObj then getLatLngFromJSONObj. Image loading chains getSizeOptions,
 * computeSampleSizeTwoSide and the sample-size decode, wrapped by loadSuitableBitmapForLayout and
 * loadCroppedDrawable. The class holds no mutable state, only the TAG and EARTH_RADIUS constants,
 * so methods can be called in any order.
 */
package com.zenvetia.mapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.gms.maps.model.LatLng;
import com.zenvetia.addrconvert.JNISDK_ADDR;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil
{
    private static final String TAG = "MapUtil";

    /**
     * Returns false for null, empty and whitespace-only text, since the length is tested after
     * trim.
     */
    public static boolean checkStringValid(String s) {
        if(s != null && s.trim().length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Maps null to an empty string and returns any other value unchanged, including blank text.
     */
    protected static String filterNull(String s)
    {
        if (s == null) return "";
        else return s;
    }

    /**
     * Equatorial radius in meters, so computeDistanceBetween returns meters.
     */
    private static final double EARTH_RADIUS = 6378137.0;// earth radius

    public static boolean isGPSLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Reads the global setting with a default of 0, so a missing setting counts as airplane mode
     * off.
     */
    public static boolean isAirplaneModeOn(Context context)
    {
        return android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when any one of the Wi-Fi, mobile or Ethernet links is both available and connected. A
     * null manager gives false, and any exception is logged and also gives false.
     */
    public static boolean isWifiOrMobileConnected(Context context)
    {
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null)
            {
                NetworkInfo b_info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo m_info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo e_info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                if ((b_info != null && b_info.isAvailable() && b_info.isConnected()) || (m_info != null && m_info.isAvailable() && m_info.isConnected())
                        || (e_info != null && e_info.isAvailable() && e_info.isConnected()))
                    return true;
                else
                    return false;
            }
            else
                return false;
        } catch (Exception ex)
        {
            Log.d(TAG, "Exception: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Asks the platform Geocoder for at most one match and returns it. It returns null when no
     * geocoder is present, when nothing matches or when the lookup throws. The call blocks the
     * calling thread.
     */
    public static android.location.Address convertAddressStringToAddress(Context context, String strAdd)
    {
        Geocoder coder = new Geocoder(context);

        if (coder != null && Geocoder.isPresent() == true)
        {
            List<android.location.Address> address;

            try
            {
                address = coder.getFromLocationName(strAdd, 1);
                if (address != null && address.size() > 0)
                {

                    android.location.Address location = address.get(0);

                    return location;
                } else
                    return null;
            } catch (IOException ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "IOException: " + ex.getMessage());
            } catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "Exception: " + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Reverse lookup of the single nearest address. An empty or null result list makes get(0) or
     * the call itself throw, and the generic catch then turns that into null, the same as a
     * missing geocoder or an I/O failure.
     */
    public static android.location.Address convertGeoCodeToAddress(Context context, double latitude, double longitude)
    {
        Geocoder coder = new Geocoder(context);

        if (coder != null && Geocoder.isPresent() == true)
        {
            List<android.location.Address> address;

            try
            {
                address = coder.getFromLocation(latitude, longitude, 1);

                android.location.Address location = address.get(0);
                return location;
            } catch (IOException ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "IOException: " + ex.getMessage());
            } catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "Exception: " + ex.getMessage());
            }
        }

        return null;
    }

    /**
     * Sends the URL-encoded address to the Google geocoding web endpoint and parses the whole
     * reply as one JSON object. Every failure (bad encoding, connect or read timeout, HTTP error,
     * invalid JSON) is logged and yields null. The finally block closes the stream and disconnects
     * on every path, including a successful return.
     */
    public static JSONObject convertAddressStringToJSONObj(String addressString)
    {
        URL url;
        StringBuilder response = new StringBuilder();
        HttpURLConnection con = null;
        InputStream in = null;

        try
        {
            String address = URLEncoder.encode(addressString, "UTF-8");
            url = new URL("https://maps.google.com/maps/api/geocode/json?address=" + address + "&ka&sensor=false");
            Log.d(TAG, "url: " + url.toString());
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Connect timeout 5000 ms, read timeout 1000 ms. A read stall longer than one second
            // ends in the IOException branch.
            con.setConnectTimeout(5000);
            con.setReadTimeout(1000);
            con.setDoInput(true);
            con.connect();

            in = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // Reads one decoded character at a time until end of stream, so a multi-byte UTF-8
            // reply is assembled correctly before parsing.
            for (int ch = reader.read(); ch != -1; ch = reader.read()) response.append((char) ch);

            JSONObject json_result = new JSONObject(response.toString());

            return json_result;
        } catch (MalformedURLException e)
        {
            Log.d(TAG, "cASTJ MalformedURLException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (ProtocolException e)
        {
            Log.d(TAG, "cASTJ ProtocolException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e)
        {
            Log.d(TAG, "cASTJ UnsupportedEncodingException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e)
        {
            Log.d(TAG, "cASTJ IOException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (JSONException e)
        {
            Log.d(TAG, "cASTJ JSONException: " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (Exception e)
        {
            Log.d(TAG, "cASTJ Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally
        {
            if (in != null) try
            {
                in.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            if (con != null) con.disconnect();
        }
    }

    /**
     * Takes the reply from convertAddressStringToJSONObj and returns results[0].geometry.location
     * as a LatLng. Null input, an empty results array or any missing key gives null.
     */
    public static LatLng getLatLngFromJSONObj(JSONObject json_result)
    {
        LatLng latLng = null;
        if (json_result != null)
        {
            String status;
            try
            {
                // The status is only logged and not checked, so any reply that still carries
                // results is used.
                status = json_result.getString("status");
                JSONArray plus_code_list = json_result.getJSONArray("results");
                Log.d(TAG, "status: " + status);

                if (plus_code_list != null && plus_code_list.length() > 0)
                {
                    Double latData = (Double) plus_code_list.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    Double lngData = (Double) plus_code_list.getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                    latLng = new LatLng(latData, lngData);
                }
            } catch (JSONException e)
            {
                Log.d(TAG, "gLLFJ JSONException: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e)
            {
                Log.d(TAG, "gLLFJ Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return latLng;
    }

    /**
     * Passes the four address parts to the native routine as char arrays and returns its output,
     * trimmed, or an empty string when the routine reports a negative length. An absent part goes
     * across as a null array with length 0.
     */
    public static String normalizeAddressString(String postalcode, String city, String regionCode, String localCode, String address)
    {
        int iPcLen = 0, iCityLen = 0, iRegLen = 0, iLocLen = 0, iLangCode = 2;

        char[] cPostalCode = null;
        char[] cCity = null;
        char[] cRegionCode = null;
        char[] cLocalCode = null;
        // Three slots: two for the language code and a terminating '\0'. When the last argument is
        // null or empty, all three keep Java's default '\0'.
        char[] cLanguage = new char[iLangCode + 1];

        if (postalcode != null && postalcode.length() > 0)
        {
            iPcLen = postalcode.length();
            cPostalCode = postalcode.toCharArray();
        }
        if (city != null && city.length() > 0)
        {
            iCityLen = city.length();
            cCity = city.toCharArray();
        }
        if (regionCode != null && regionCode.length() > 0)
        {
            iRegLen = regionCode.length();
            cRegionCode = regionCode.toCharArray();
        }
        if (localCode != null && localCode.length() > 0)
        {
            iLocLen = localCode.length();
            cLocalCode = localCode.toCharArray();
        }

        // the first two characters of the last argument are passed as the language code
        if (address != null && address.length() > 0)
        {
            cLanguage[0] = address.charAt(0);
            cLanguage[1] = address.length() > 1 ? address.charAt(1) : '\0';
            cLanguage[2] = '\0';
        }

        int iTotalLen = iPcLen + iCityLen + iRegLen + iLocLen;

        // The output buffer is twice the combined input length. For example, parts of 3, 6, 2 and
        // 4 characters give a 30-char buffer. With every part absent it has length 0.
        char outStr[] = new char[2 * iTotalLen];
        int iOutLen = 0;

        iOutLen = JNISDK_ADDR.GoogleMapAddress(cPostalCode, cCity, cRegionCode, cLocalCode, cLanguage, outStr);

        if (iOutLen >= 0)
        {
            // Unused buffer slots stay '\0', which trim strips because it removes characters at or
            // below U+0020.
            String strResult = String.valueOf(outStr).trim();
            return strResult;
        } else
            return "";
    }

    /**
     * Calculate the distance between 2 points
     *
     * @param lat1
     * @param lon1
     * @param lat2
     * @param lon2
     * @return d (unit:m)
     */
    public static double computeDistanceBetween(double lat1, double lon1, double lat2, double lon2)
    {
        // Haversine formula on a sphere. For a 1-degree change in latitude only, a = 0.0174533 rad
        // and d ≈ a, giving about 111319.49 m.
        double radLat1 = lat1 * Math.PI / 180;
        double radLat2 = lat2 * Math.PI / 180;

        double a = radLat1 - radLat2;
        double b = lon1 * Math.PI / 180 - lon2 * Math.PI / 180;

        double d = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        d = d * EARTH_RADIUS;// d = 2 * EARTH_RADIUS * asin(√(sin² (a/2) + cos(lat A) × cos(lat B) × sin² (b/2))),

        // Rounds to four decimal places of a meter, for example 1234.567891 becomes 12345679 after
        // scaling and 1234.5679 after dividing back.
        d = Math.round(d * 10000);
        d = d / 10000;

        return d;
    }

    /**
     * Decodes only the header, so outWidth and outHeight are set while no pixel memory is
     * allocated. If the file cannot be decoded, BitmapFactory sets these to -1.
     */
    public static BitmapFactory.Options getSizeOptions(String filename)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        return options;
    }

    /**
     * @param srcW            source image width.
     * @param srcH            source image height.
     * @param maxDstW is target image width that you hope.
     * @param maxDstH is target image height that you hope.
     */
    public static int computeSampleSizeTwoSide(int srcW, int srcH, int maxDstW, int maxDstH)
    {
        // Halves both sides until they fit inside the limit, doubling the scale each time. For
        // example, 4000x3000 into 1000x1000 goes to 2000x1500 (scale 2), then 1000x750 (scale 4).
        // Any non-positive input returns 1, which also covers the -1 sizes from a failed header
        // read.
        int scale = 1;

        if (srcW > 0 && srcH > 0 && maxDstW > 0 && maxDstH > 0)
        {
            while ((srcW > maxDstW || srcH > maxDstH))
            {
                // The check runs before doubling, so the scale can still reach 512 before the loop
                // stops. That caps the loop for tiny limits.
                if (scale > 256) break;

                srcW /= 2;
                srcH /= 2;
                scale *= 2;
            }
        }

        return scale;
    }

    public static Bitmap loadBitmapAndSizeLimitBySampling(String filename, int sampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // RGB_565 drops alpha and uses 2 bytes per pixel, half of ARGB_8888. decodeFile returns
        // null when the file cannot be decoded.
        options.inPreferredConfig = Bitmap.Config.RGB_565; // 圖片是256色, 6萬色, 1600萬色
        final Bitmap prevp = BitmapFactory.decodeFile(filename, options);

        return prevp;
    }

    /**
     * Reads the header first, then decodes with a power-of-two sample size so that the result is
     * no larger than width x height, within the 512 cap.
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String filename, int width, int height)
    {
        // get the size.
        BitmapFactory.Options size = MapUtil.getSizeOptions(filename);

        // Compute scale factor.
        int scale = computeSampleSizeTwoSide(size.outWidth, size.outHeight, width, height);

        // load the picture.
        return MapUtil.loadBitmapAndSizeLimitBySampling(filename, scale);
    }

    public static Bitmap loadSuitableBitmapForLayout(String filename, int layoutWidth, int layoutHeight)
    {
        // Allows up to twice the layout size. A 300x300 layout limits a 4000x3000 photo to
        // 600x600, which means scale 8 and a 500x375 bitmap.
        return loadBitmapAndSizeLimitBySampling(filename, 2 * layoutWidth, 2 * layoutHeight);
    }

    /**
     * Centers the sampled bitmap in a square canvas whose side is its longer edge, then wraps it
     * in a rounded drawable. It returns null when decoding fails.
     */
    public static Drawable loadCroppedDrawable(String filename, int width, int height, android.content.res.Resources resources)
    {
        Bitmap bitmap = MapUtil.loadSuitableBitmapForLayout(filename, width, height);
        if (bitmap != null)
        {
            int bmiw = bitmap.getWidth();
            int bmih = bitmap.getHeight();
            int dim = Math.max(bmiw, bmih);

            Rect rc = new Rect();

            if (bmiw != bmih)
            {
                if (dim == bmiw) // wide.
                {
                    // Centers a wide image vertically. For 500x375, dim is 500 and yoffset is 62,
                    // so the target rectangle is (0, 62, 499, 436).
                    int yoffset = (dim - bmih) / 2;
                    rc.set(0, 0 + yoffset, bmiw - 1, yoffset + bmih - 1);
                } else
                // dim == bmih, high.
                {
                    int xoffset = (dim - bmiw) / 2;
                    rc.set(0 + xoffset, 0, xoffset + bmiw - 1, bmih - 1);
                }
            } else
                rc.set(0, 0, bmiw - 1, bmih - 1);

            // ARGB_8888 keeps transparency, so the bands outside the centered image stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();

            final Rect rectSrc = new Rect(0, 0, bmiw - 1, bmih - 1);

            canvas.drawBitmap(bitmap, rectSrc, rc, paint);

            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, (Bitmap) output);

            // The radius equals the full side of the square, which is at least half of that side,
            // so the corners round as far as the square allows.
            drawable.setCornerRadius(Math.max(bmiw, bmih));

            // The sampled bitmap has already been drawn into output, so it is freed here. output
            // is now held by the returned drawable.
            bitmap.recycle();

            return drawable;
        }
        return null;
    }
}

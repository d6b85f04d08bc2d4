/*
 * Wraps the Android LocationManager so that position fixes become readable address strings through
 * a Geocoder. Setup goes through a constructor, then initTheGetter, which builds the geocoder and
 * criteria and picks a provider, then beginRequestLocationUpdates. That call registers an inner
 * LocationListener that geocodes each fix and forwards the result to a GetterLocationListener, and
 * stopRequestLocationUpdates and releaseLocationGetter undo this. The manager, the chosen
 * provider, the criteria and the geocoder are static, so all instances share them, and releasing
 * one clears the manager for every instance. getLocationInfo and getLngAndLat read the last known
 * fix on demand instead of waiting for updates.
 */
package com.rentedex.changting.common;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * 安卓定位系统调用代码
 * */
public class LocationGetter {
    private final String TAG = LocationGetter.class.getSimpleName();

    /**
     * Shared by all instances. The constructor fetches it only while it is null, and
     * releaseLocationGetter sets it back to null.
     */
    public static LocationManager mLocationManager = null;
    private Context mContext = null;  // 在初始化时需要赋值
    /**
     * Last address string the update listener delivered. Each new result is compared against it,
     * so only real changes are logged.
     */
    private String mNowLocation = new String() ; // 当前所在的位置信息

    private boolean bEnableGps = false;
    /**
     * Written by getLocationInfo only after a geocode completes, so it keeps the previous address
     * when a lookup throws.
     */
    public static String sLocationInfo = new String();
    /**
     * Set by beginRequestLocationUpdates and cleared by stopRequestLocationUpdates, which refuses
     * to remove updates while this is false.
     */
    public boolean bStartUpRequest = false;

    /* 位置监听对象 */
    private GetterLocationListener getterLocationListener = null;
    private LocationListener lLocationListener = null;

    /* 定位的语言设置 */
    private Locale mLocaleLanguage = Locale.ENGLISH;

    /* 常量定义部分 */
    private static final int LNG_INDEX = 0;
    /**
     * Coordinate arrays in this class hold longitude at index 0 and latitude at index 1.
     */
    private static final int LAT_INDEX = 1;

    /* 用于监听消息提示的定位接口 */
    public interface GetterLocationListener {
        /**
         * Receives the bracketed address list built by porcessLocationInfo, or an empty string
         * when the fix itself is null. It is called on every fix, even when the address has not
         * changed.
         */
        public void onLocationChanged(String nowLocation); // 当定位信息改变时，就调用这个

        public void onProviderDisabled(String Status);

        public void onProviderEnabled(String provider);

        public void onStatusChanged(String provider, int status); // 这个用于监听系统中状态的改变
    }

    /**
     * The locale takes effect only when initTheGetter builds the Geocoder, so it must be set
     * before that call, as this constructor does.
     */
    public LocationGetter(Context context, GetterLocationListener GetterLocationListener, Locale mLocale) {
        this(context, GetterLocationListener);
        this.mLocaleLanguage = mLocale;
    }

    /**
     * Builds the inner LocationListener right away, so beginRequestLocationUpdates can register it
     * without creating a default one.
     */
    public LocationGetter(Context context, GetterLocationListener GetterLocationListener) {
        this(context);
        this.getterLocationListener = GetterLocationListener;
        initLocationListener(GetterLocationListener);
    }

    /**
     * Only the first instance, or the first one after a release, obtains the LocationManager;
     * later instances reuse the static one.
     */
    public LocationGetter(Context context) {
        this.mContext = context;
        if (LocationGetter.mLocationManager == null) {
            Log.e(TAG, "Init The Location Manager Begin");
            LocationGetter.mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager == null) {
            Log.e(TAG, "Location Manager Init Fail");
        }
    }

    private boolean checkThePerssion() {
        /* 检查当前的权限是否开启了，如果开启了就返回true，否则false */
        if (ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static Criteria mCriteria = null; // 在初始完位置管理器后,需要初始化标准对象
    public static String mLocationProvider = null; // 定位器的地址提供者
    public static Geocoder mGeoCode = null; // 初始化时获地址获取器

    /**
     * Only the first call creates lLocationListener, and the callback passed at that time is
     * captured inside it. Later calls keep that listener and only log a warning. Returns 1 in
     * every case.
     */
    public int initLocationListener(final GetterLocationListener getterLocationListener) {
        int initStatue = 1;
        /* 将当前正在使用的Getter 更新一下 */
        if (lLocationListener == null) {
            lLocationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        Log.e(TAG, "Location Changed: The Location Begin");
                        // Geocoding runs inside the update callback, so each fix waits for the
                        // Geocoder lookup before the outer callback is made.
                        String addr = porcessLocationInfo(location);
                        if (addr != null) {
                            if (!mNowLocation.equals(addr)) {
                                mNowLocation = addr;
                                Log.e(TAG, "Location NTY Room:" + mNowLocation);
                            }
                            getterLocationListener.onLocationChanged(mNowLocation);
                        } else {
                            String addNull = new String();
                            getterLocationListener.onLocationChanged(addNull);
                        }
                    } else {
                        String addNull = new String();
                        getterLocationListener.onLocationChanged(addNull);
                        Log.e(TAG, "Location Changed: The Location Is Null");
                    }
                }

                public void onProviderDisabled(String provider) {
                    getterLocationListener.onProviderDisabled(provider);
                }

                public void onProviderEnabled(String provider) {
                    getterLocationListener.onProviderEnabled(provider);
                }

                public void onStatusChanged(String provider, int status, Bundle bundle) {
                    getterLocationListener.onStatusChanged(provider, status);
                    Log.e(TAG, "onStatusChanged");
                }
            };
        } else {
            Log.w(TAG, "Already Init Location Listener!");
        }

        return initStatue;
    }

    /**
     * Creates the Geocoder with mLocaleLanguage, fills the static criteria from the arguments,
     * then picks a provider from those currently enabled. Returns 0 in every case.
     */
    public int initTheGetter(int accuracy, boolean isAltitudeRequired, int bearingAccuracy, int powerRequirement) {
        EsdLog.i(TAG, "Begin Init The Location Getter");
        /* 初始化地址获取器 */
        int initStatue = 0;

        mGeoCode = new Geocoder(mContext, mLocaleLanguage);

        /* 初始定位其实是使用网络定位的 */
        /* 标准对象初始化配置 */
        mCriteria = new Criteria();
        mCriteria.setAccuracy(accuracy); // 配置定位的水平
        mCriteria.setAltitudeRequired(isAltitudeRequired);
        mCriteria.setBearingAccuracy(bearingAccuracy);
        mCriteria.setPowerRequirement(powerRequirement);

        openGPS(); // 先开启定位器

        List<String> locationProviderLists = mLocationManager.getProviders(true);
        // 定位器已经设置了多个可以提供地址的地址提供者，首先打开网络定位
        for (int i = 0; i < locationProviderLists.size(); i++) {
            if (LocationManager.NETWORK_PROVIDER.equals(locationProviderLists.get(i))) {
                /* 网络定位 */
                mLocationProvider = LocationManager.NETWORK_PROVIDER;
                EsdLog.i(TAG, "NOW PROVIDER:" + mLocationProvider);
                break;
            } else {
                mLocationProvider = locationProviderLists.get(i);
                EsdLog.i(TAG, "NOW PROVIDER:" + mLocationProvider + " Index:" + i);
            }
        }

        return initStatue;
    }

    /**
     * Returns -1 when there is no manager, otherwise 1. Updates come from the network provider
     * with zero minimum time and zero minimum distance, so every fix reaches the listener;
     * mLocationProvider is not consulted here.
     */
    public int beginRequestLocationUpdates() {
        if (mLocationManager == null) {
            return -1; // 定位信息没有初始化，不要进行接下来的操作
        }
        if (lLocationListener != null) {
            // The request goes out only if fine or coarse location is granted, while
            // bStartUpRequest is set whether or not this check passes.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, lLocationListener);
            }
            bStartUpRequest = true;
            return 1;
        } else {
            // With no inner listener yet, a do-nothing callback is installed unless
            // getterLocationListener already holds one. The inner listener is then built around it
            // before the request is made.
            if (getterLocationListener == null) {
                getterLocationListener = new GetterLocationListener() {
                    @Override
                    public void onLocationChanged(String nowLocation) {
                        EsdLog.i(TAG, "Init The Defalut Location Getter");
                    }

                    @Override
                    public void onProviderDisabled(String Status) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status) {
                    }
                };

            }
            initLocationListener(getterLocationListener);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, lLocationListener);
            }
            bStartUpRequest = true;
            return 1;
        }
    }

    /**
     * Returns -1 when the manager or the inner listener is missing or updates were never started,
     * and 1 after removing the listener.
     */
    public int stopRequestLocationUpdates() {
        if (mLocationManager == null || lLocationListener == null) {
            Log.e(TAG, "Stop Location Update Fail Null Pointer!");
            return -1;
        }
        if (bStartUpRequest) {
            LocationGetter.mLocationManager.removeUpdates(lLocationListener);
            bStartUpRequest = false;
            return 1;
        } else {
            Log.e(TAG, "Stop Location Update Fail Not Start Up The Update!");
            return -1;
        }
    }

    /**
     * Returns "NULL" when there is no provider or manager, no last fix or the geocoder throws, and null
     * without location permission. Otherwise it returns a bracketed list such as
     * "[Country-Province-City-District]", which is also stored in sLocationInfo.
     */
    public static String getLocationInfo(Context context) {
        String locationInfo = "NULL"; // 无法打开位置信息
        ArrayList<String> mAddressInfoList = new ArrayList<String>();

        if (mLocationProvider == null || mLocationManager == null) { // 不可提供地址信息的位置提供者
            return locationInfo;
        }
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            /* 权限没有获取 */
            return null;
        }
        Location mcurrentLocation = LocationGetter.mLocationManager.getLastKnownLocation(LocationGetter.mLocationProvider);
        if (mcurrentLocation == null) {
            return locationInfo;
        }
        Double[] mDoubleLngAndLat = {0.0, 0.0}; // 定义保存经纬度信息的内容
        mDoubleLngAndLat[LAT_INDEX] = mcurrentLocation.getLatitude(); // 获取当前的纬度
        mDoubleLngAndLat[LNG_INDEX] = mcurrentLocation.getLongitude(); // 获取当前的经度
        try {
            // Requests at most one address for the last known fix. sLocationInfo is overwritten
            // only after porcessAddressInfo has completed.
            List<Address> adds = mGeoCode.getFromLocation( // 查询序列
                    mDoubleLngAndLat[LAT_INDEX], mDoubleLngAndLat[LNG_INDEX], 1);
            porcessAddressInfo(adds, mAddressInfoList);
            sLocationInfo = mAddressInfoList.toString();
            locationInfo = mAddressInfoList.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationInfo;
    }

    /**
     * Returns null without permission, and {0.0, 0.0} when there is no provider, manager or last fix, so a missing fix
     * reads the same as a real 0,0 position.
     */
    public Double[] getLngAndLat() {
        /* 查看当前的权限是否开启，没有开启就退出 */
        if (ActivityCompat.checkSelfPermission(
                mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                        mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            /* 权限没有获取 */
            return null;
        }
        Location mcurrentLocation = mLocationProvider == null || mLocationManager == null ? null
                : mLocationManager.getLastKnownLocation(mLocationProvider);

        Double[] mDoubleLngAndLat = {0.0, 0.0}; // 定义保存经纬度信息的内容
        if (mcurrentLocation != null) {
            mDoubleLngAndLat[LAT_INDEX] = mcurrentLocation.getLatitude(); // 获取当前的纬度
            mDoubleLngAndLat[LNG_INDEX] = mcurrentLocation.getLongitude(); // 获取当前的经度
        }
        return mDoubleLngAndLat;
    }

    /**
     * Reverse-geocodes one fix into the list's string form. A Geocoder failure leaves the list
     * empty, so the result is "[]" and this method does not return null.
     */
    private String porcessLocationInfo(Location mCurrentLocation) {
        ArrayList<String> mAddressInfoList = new ArrayList<String>();
        Double[] mDoubleLngAndLat = {0.0, 0.0};
        mDoubleLngAndLat[LAT_INDEX] = mDoubleLngAndLat[LNG_INDEX] = 0.0;
        mDoubleLngAndLat[LAT_INDEX] = mCurrentLocation.getLatitude();
        mDoubleLngAndLat[LNG_INDEX] = mCurrentLocation.getLongitude();
        try {
            List<Address> adds = mGeoCode.getFromLocation(mDoubleLngAndLat[LAT_INDEX], mDoubleLngAndLat[LNG_INDEX], 1);
            porcessAddressInfo(adds, mAddressInfoList); // 对得到的位置信息的序列化
        } catch (Exception e) {
            Log.e(TAG, "Get Address Fail From GeoCoder");
            e.printStackTrace();
        }
        EsdLog.i(TAG, "Precesee The Location To Address:"+mAddressInfoList.toString());
        return mAddressInfoList.toString(); // 将所有的位置信息返回处理后的信息字符串
    }

    /**
     * Appends one "Country-AdminArea-Locality-SubLocality" entry per Address. String concatenation
     * turns a missing part into the text "null", so an address with no sub-locality ends in
     * "-null".
     */
    private static void porcessAddressInfo(List<Address> addInfo, ArrayList<String> mAddressInfoList) {
        for (int index = 0; index < addInfo.size(); index++) {
            Address mAddress = addInfo.get(index);
            String MaxInfoString =
                    mAddress.getCountryName() + "-" +
                            mAddress.getAdminArea() + "-" +
                            mAddress.getLocality() + "-" +
                            mAddress.getSubLocality();
            mAddressInfoList.add("" + MaxInfoString);
        }
    }

    /**
     * Returns at once unless bEnableGps is true. Otherwise it turns the GPS provider on through
     * Settings.Secure when it is off, and passes a success message to Util.makeText if the manager
     * then reports GPS as enabled.
     */
    private void openGPS() {
        if (!this.bEnableGps) {
            Log.e(TAG, "Now The GPS Is Disable By User");
            return;
        }
        if (mLocationManager == null) {
            Log.e(TAG, "Open GPS When Location Manager Is Null");
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        boolean openStatus = this.getGpsState(); // 初始化当前的状态为true或者false
        if (openStatus == false) {
            Settings.Secure.setLocationProviderEnabled(resolver, LocationManager.GPS_PROVIDER, !openStatus);
            EsdLog.i(TAG, "Now Open The Gps:" + !openStatus);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Util.makeText(mContext, "Open GPS Success", Toast.LENGTH_LONG);
        }
    }

    /**
     * Mirror of openGPS: it acts only when bEnableGps is false, switches GPS off if it is on, and
     * reports success when the manager shows GPS as disabled.
     */
    private void closeGPS() {
        if (this.bEnableGps) {
            Log.e(TAG, "Now The GPS Is Enable By User");
            return;
        }
        if (mLocationManager == null) {
            Log.e(TAG, "Open GPS When Location Manager Is Null");
            return;
        }

        ContentResolver resolver = mContext.getContentResolver();
        boolean openStatus = this.getGpsState(); // 初始化当前的状态为true或者false
        if (openStatus == true) {

            Settings.Secure.setLocationProviderEnabled(resolver, LocationManager.GPS_PROVIDER, !openStatus);
            EsdLog.i(TAG, "Now Close The Gps:" + !openStatus);
        }
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Util.makeText(mContext, "Close GPS Success", Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the GPS provider state from the secure settings through the context's ContentResolver.
     */
    private boolean getGpsState() {
        if (mContext == null) {
            EsdLog.i(TAG, "Get GPS States Fail Context Is Null");
        }
        boolean bGpsState =
                Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(),
                        LocationManager.GPS_PROVIDER);
        return bGpsState;
    }

    /**
     * Returns false if the manager is already null. Otherwise it stops updates, drops both
     * listeners and clears the static criteria and manager, which affects every instance. Until a
     * new LocationGetter is constructed and fetches the manager again, beginRequestLocationUpdates
     * returns -1.
     */
    public boolean releaseLocationGetter() {
        if (mLocationManager == null) {
            Log.e(TAG, "Release The Getter Failure Du The Location Maneger Null");
            return false;
        }
        this.stopRequestLocationUpdates();
        this.lLocationListener = null;
        this.getterLocationListener = null;
        this.mCriteria = null;
        this.mLocationManager = null;
        return true;
    }

    public boolean bPermissionGet = false;

}

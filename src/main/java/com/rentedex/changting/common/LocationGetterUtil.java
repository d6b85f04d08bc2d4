/*
 * Drives a single LocationGetter through a fixed start-up order and forwards stop and release
 * calls to it, logging and returning -1 when none exists. startLocationGetter runs once per
 * instance: it creates the getter, reads the last known address, attaches a do-nothing status
 * listener and starts updates. The context is a static field, so the start methods use whatever
 * context the last createLocationGetter call stored.
 */
package com.rentedex.changting.common;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

public class LocationGetterUtil {
    
	private static Context context;
	private boolean InitLocationGet = false;
	private LocationGetter locationGetter;
	
	public LocationGetterUtil() {
	
    }
    /*使用二次封装的定位器*/
    private LocationGetter.GetterLocationListener myLocationListener = new LocationGetter.GetterLocationListener() {
        @Override
        public void onLocationChanged(String nowLocation) {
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
    
    /*开启一个精简的定位服务用于开启服务后系统获得定位*/
    public int startSimpleLocationService(){
		// Passes the stored static context back in, which is null if createLocationGetter was
		// never called with a real one. Returns 1 in every case.
		createLocationGetter(context);
		/*如果创建成功了，那么获和定位系统的实例，并请求合定位系统*/
		if(locationGetter != null){
			beginResquestLocationUpdates();
		}
		return 1;
	}
    
	/**
	 * Returns 0 after building a getter with fine accuracy, no altitude, high bearing accuracy and
	 * high power, or 1 if a getter already exists. The new getter has no update listener yet.
	 */
	public int createLocationGetter(Context context){
		this.context = context;
    	if(locationGetter == null){
    		locationGetter = new LocationGetter(context);
    		locationGetter.initTheGetter(Criteria.ACCURACY_FINE, false, Criteria.ACCURACY_HIGH, Criteria.POWER_HIGH);
    		EsdLog.i("RtcEngine", "Init The LocationGetter");
    		return 0;
		}else{
			Log.e("RtcEngine", "Already Create The Location Getter");
			return 1;
		}
    }
    
    /**
     * The returned address is discarded, but a completed lookup is kept in
     * LocationGetter.sLocationInfo. Null here means neither location permission is granted.
     */
    private void startGetLocation(){
    	String addressInfo = LocationGetter.getLocationInfo(context);
    	if(addressInfo == null){
			Log.e("RtcEngine", "startGetLocation Fail!");
		}
    }

    /**
	 *  初始化用于监听定位状态的LocationGetter.GetterLocationListener对象
	 * @param myLocationListener 监听对象
	 */
    public int initTheLocationGetterListener(LocationGetter.GetterLocationListener myLocationListener){
    	if(locationGetter == null){
    		Log.e("RtcEngine", "LocationGetter Is Null And Init The Listener Fail");
    		return -1;
    	}
		return locationGetter.initLocationListener(myLocationListener);
	}

	public int beginResquestLocationUpdates(){
    	if(locationGetter == null){
    		Log.e("RtcEngine", "LocationGetter Is Null And Start The Location Update Fail!");
    		return -1;
    	}
    	return locationGetter.beginRequestLocationUpdates();
	}
    
    public int stopRequestLocationUpdates(){
    	if(locationGetter == null){
    		Log.e("RtcEngine", "LocationGetter Is Null And Stop The Location Update Fail!");
    		return -1;
    	}
    	return locationGetter.stopRequestLocationUpdates();
	}
    
    /**
     * The reference is dropped whether or not the release succeeded; 1 means the getter still had
     * a manager to release.
     */
    public int releaseLocationGetter(){
    	if(locationGetter == null){
			Log.e("RtcEngine", "LocationGetter Is Null And Stop The Location Update Fail!");
			return 0;
		}
    	boolean releaseFlag = locationGetter.releaseLocationGetter();
    	if(releaseFlag){
			locationGetter = null;
			return 1;
		}else{
    		locationGetter = null;
    		return 0;
		}
	}
    
    /**
	 * 开启定位进程，开始定位操作
	 */
	public void startLocationGetter()
	{	/* 获得地址信息，打开初始化监听器，并开始获得定位系统的状态改变通知*/
		if(this.InitLocationGet == false){
		createLocationGetter(context);
			/* 获得地址信息 */
			startGetLocation();
			// The listener must be attached before updates begin. Otherwise
			// beginRequestLocationUpdates would install its own default, and this call would then
			// be ignored.
			initTheLocationGetterListener(myLocationListener);
			this.beginResquestLocationUpdates();
			this.InitLocationGet = true;
		}
	}
}

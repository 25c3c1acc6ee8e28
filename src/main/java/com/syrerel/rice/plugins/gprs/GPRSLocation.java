/*
 * Obtains one device location and returns it to page script as JSON text. start shows a
 * cancellable progress dialog, then runs either the auto path or GPS updates only; any other type
 * reports an error. A fix goes through updateToNewLocation and a failure through error, and both
 * call destroy first. destroy dismisses the dialog, removes updates and clears the
 * LocationManager, so each instance serves a single request. getLoction routes results to
 * callBack, which posts a window.locationCallBack__ call to the hosting WebPageActivity or
 * Explorer.
 */
package com.syrerel.rice.plugins.gprs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.syrerel.rice.Explorer;
import com.syrerel.rice.R;
import com.syrerel.rice.comm.AdmsLog;
import com.syrerel.rice.lib.SacBrowser;
import com.syrerel.rice.webkit.WebPageActivity;
import com.syrerel.rice.webkit.Webs;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GPRSLocation {
	
	
	private LocationManager Lm = null;
	/**
	 * These are the minimum time in milliseconds and the minimum distance in meters passed to
	 * requestLocationUpdates.
	 */
	private int timeSpace = 5000;
	private int lengSpace = 10;
	private AlertDialog mDialog = null;
	private Context mCtx=null;
	private GpsListener rBack = null;
	
	public final static int TYPE_AUTO   = 0x00000000;
	public final static int TYPE_MODULE = 0x00000002;
	
	public GPRSLocation(Context ctx){
		this.mCtx = ctx;
		mDialog = new ProgressDialog(ctx);
		mDialog.setTitle(ctx.getResources().getString(R.string.app_name));
		mDialog.setMessage("正在获取位置信息...");
		mDialog.setIcon(R.drawable.icon);
		Lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Creates a fresh instance for each request, because destroy leaves an instance unusable.
	 */
	public static void getLoction(Context ctx,int type){
		GPRSLocation _location = new GPRSLocation(ctx);
		_location.start(_location._listener, type);
	}
	
	/**
	 * If retValue is not valid JSON, the exception is printed and mT stays empty, so the script
	 * receives {}.
	 */
	private void callBack(String retValue){
		JSONObject mT = new JSONObject();
		try {
			mT = new JSONObject(retValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		String jsBack = "window.locationCallBack__("+mT.toString()+")";
		
		// The two checks are independent; if the context is neither type, nothing is sent.
		if(mCtx instanceof WebPageActivity){
			((WebPageActivity)mCtx).sendMessage(Webs.JSCRIPT_CALL, jsBack);
		}
		
		if(mCtx instanceof Explorer){
			((Explorer)mCtx).sendMessage(SacBrowser.APP_CALL_JSCRIPT, jsBack);
		}
	}
	
	/**
	 * rBack must be set before anything runs, because error and updateToNewLocation call it. The
	 * dialog is shown before any provider request.
	 */
	public void start(GpsListener listener,int type){
		rBack = listener;
        mDialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	error("操作被取消");
            }
        });
        mDialog.show();
        
        if(type == TYPE_AUTO){
        	getLocationFormAuto();
        }else if(TYPE_MODULE == type){
        	getLocationFromGPS();
        }else{
        	error("指定参数不可识别["+type+"]");
        }
	}
	
	/**
	 * Prints and ignores any put failure, so one bad key does not abort building the response.
	 */
	private void put(JSONObject object,String key,Object value){
		try{
			object.put(key, value);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The last known fix from the best enabled provider is tried first. Otherwise live updates
	 * come from network while it is on, else from GPS.
	 */
	private void getLocationFormAuto(){
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// Passing true limits the choice to enabled providers; the result is null when none fits.
		String provider = Lm.getBestProvider(criteria, true);
		Location location = null;
		if(provider!=null){
			location = Lm.getLastKnownLocation(provider);
		}
		// A cached fix finishes at once and requests no live updates.
		if(provider!=null && location != null){
			updateToNewLocation(location);
		}else if(hasProvider(LocationManager.NETWORK_PROVIDER) && Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			getLocationFormNewWork();
		}else if(hasProvider(LocationManager.GPS_PROVIDER)){
			getLocationFromGPS();
		}else{
			error("定位失败，请确认是否支持GPS功能并具已启用");
		}
	}
	
	private void getLocationFromGPS(){
		boolean b = hasProvider(LocationManager.GPS_PROVIDER);
		if(b){
			if(Lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				Lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						timeSpace, lengSpace, locationListener);		
			}else{
				error("GPS功能未启用");
			}
		}else{
			error("本机未支持[GPS模块]定位");
		}
	}
	
	private void getLocationFormNewWork(){
		boolean b = hasProvider(LocationManager.NETWORK_PROVIDER);
		if(b){
			if(Lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						timeSpace, lengSpace, locationListener);
			}else{
				error("网络连接未启用");
			}
		}else{
			error("本机未支持[网络模式]定位");
		}
	}
	
	/**
	 * getAllProviders includes disabled providers, so the enabled state is checked separately by
	 * callers.
	 */
	private boolean hasProvider(String module){
		
		List<String> l = Lm.getAllProviders();
		for (String s : l) {
			if (s.equals(module)) {
				return true;
			}
		}
		return false;
	}
	
	private GpsListener _listener = new GpsListener(){
		@Override
		public void result(String args) {
			callBack(args);
		}
		@Override
		public void error(String args) {
			callBack(args);
		}
	};
	
	/**
	 * Sends {"code":"-1","message":args} after destroy has closed the dialog and stopped updates.
	 */
	private void error(String args){
		destroy();
		JSONObject mR = new JSONObject();
		put(mR,"code","-1");
		put(mR,"message",args);
		rBack.error(mR.toString());
	}
	
	/**
	 * On success, code is "1" and content holds each field as a trimmed string, with time in the
	 * default time zone. A null location is only logged, so the dialog stays open and updates
	 * continue.
	 */
	private void updateToNewLocation(Location location){
		if(location!=null){
			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String _times     = isNull(mFormat.format(location.getTime()));
			String _longitude = isNull(location.getLongitude());
		    String _latitude  = isNull(location.getLatitude());
			String _altitude  = isNull(location.getAltitude());
			String _accuracy  = isNull(location.getAccuracy());
			String _speed     = isNull(location.getSpeed());
			String _bearing   = isNull(location.getBearing());
			
			JSONObject mC = new JSONObject();
			put(mC,"coortype","gcj02");
			put(mC,"time",_times);
			put(mC,"longitude",_longitude);
			put(mC,"latitude",_latitude);
			put(mC,"altitude",_altitude);
			put(mC,"accuracy",_accuracy);
			put(mC,"speed",_speed);
			put(mC,"bearing",_bearing);
			put(mC,"speed",_speed);
			
			put(mC,"address", new JSONObject());
			
			JSONObject mR = new JSONObject();
			
			put(mR,"code","1");
			put(mR,"message","1");
			put(mR,"content",mC);
			
			// Destroying before notifying means the first fix stops all further updates.
			destroy();
			rBack.result(mR.toString());
		}else{
			AdmsLog.d(location);
		}
	}
	
	/**
	 * Numbers become text through String.valueOf, so 12.5f gives "12.5", and null gives "".
	 */
	private String isNull(Object o){
		return o==null?"":String.valueOf(o).trim();
	}
	
	/**
	 * Calling this twice is harmless because every field is checked or nulled. Afterwards Lm is
	 * null, so start cannot run again on this instance.
	 */
	private void destroy(){
		if(mDialog!=null){
			mDialog.dismiss();
		}
		mDialog = null;
		if(locationListener!=null){
			Lm.removeUpdates(locationListener);
		}
		locationListener = null;
		Lm = null;
	}
	
	
	/**
	 * Passes location updates on to updateToNewLocation.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateToNewLocation(location);
		}
		@Override
		public void onProviderDisabled(String provider) {
			AdmsLog.d(provider);
		}
		@Override
		public void onProviderEnabled(String provider) {
			AdmsLog.d(provider);
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			AdmsLog.d(provider+" "+status);
		}
	};
	
	
	/**
	 * Both methods receive the finished JSON response as a string.
	 */
	public interface GpsListener {
		public void result(String args);
		public void error(String args);
	}

}

/*
 * Turns each AMap location fix into a flat UTSJSONObject and passes it to the callback held in cb.
 * The object holds coordinates, motion, accuracy, address parts, provider details and error
 * fields.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

class PowLocationListener : AMapLocationListener {
	/**
	 * Set this before fixes arrive: while it is null, each fix is only logged and then dropped.
	 */
	public var cb : PowCallback? = null
	override fun onLocationChanged(amapLocation: AMapLocation) {
		var res = UTSJSONObject();
		res.set("lon",amapLocation.getLongitude());
		res.set("lat",amapLocation.getLatitude());
		res.set("altitude",amapLocation.getAltitude());
		res.set("heading",amapLocation.getBearing());
		res.set("speed",amapLocation.getSpeed());
		// timestamp is the fix time from getTime(), not the time this callback runs.
		res.set("timestamp",amapLocation.getTime());
		res.set("floor",amapLocation.getFloor());
		res.set("accuracy",amapLocation.getAccuracy());
		res.set("locationType",amapLocation.getLocationType());
		res.set("adCode",amapLocation.getAdCode());
		res.set("address",amapLocation.getAddress());
		res.set("aoiName",amapLocation.getAoiName());
		res.set("buildingId",amapLocation.getBuildingId());
		res.set("city",amapLocation.getCity());
		res.set("cityCode",amapLocation.getCityCode());
		res.set("coordType",amapLocation.getCoordType());
		res.set("country",amapLocation.getCountry());
		res.set("district",amapLocation.getDistrict());
		res.set("gpsAccuracyStatus",amapLocation.getGpsAccuracyStatus());
		res.set("locationDetail",amapLocation.getLocationDetail());
		res.set("poiName",amapLocation.getPoiName());
		res.set("provider",amapLocation.getProvider());
		res.set("province",amapLocation.getProvince());
		res.set("satellites",amapLocation.getSatellites());
		res.set("street",amapLocation.getStreet());
		res.set("streetNum",amapLocation.getStreetNum());
		// Error fields are copied on every fix and nothing here filters failed fixes, so the
		// callback has to check errorCode itself.
		res.set("errorCode",amapLocation.getErrorCode());
		res.set("errorInfo",amapLocation.getErrorInfo());
		if (this.cb != null) {
			this.cb!!.invoke(res);
		} else {
			console.log("cb为空");
		}
	}
}

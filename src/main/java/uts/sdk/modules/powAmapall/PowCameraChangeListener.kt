/*
 * Forwards map camera movement to the UTS component as regionWillChange at the start of a move and
 * regionDidChange at its end, each a JSON string with centre longitude, latitude and zoom. The
 * start event is gated by isCameraChanging, set by onCameraChange and cleared by
 * onCameraChangeFinish. releaseComponent stops further emits.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent

/**
 * UTS 钩子事件监听器：地图视角变化
 */
class PowCameraChangeListener : AMap.OnCameraChangeListener {
	private var comp : UTSComponent<MapView>?;
	constructor(comp: UTSComponent<MapView>) : super() {
		this.comp = comp;
	}
	public fun releaseComponent () {
		this.comp = null;
	}
	override fun onCameraChange(cameraPosition: CameraPosition) {
		// 视角变化过程中只在开始时上报一次
		if (isCameraChanging()) {
			return;
		}
		setCameraChanging(true);
		var res = object : UTSJSONObject() {
			var centerLon = 0.0;
			var centerLat = 0.0;
			var zoom = 0f;
		}
		var p = cameraPosition.target;
		res.centerLon = p.longitude;
		res.centerLat = p.latitude;
		res.zoom = cameraPosition.zoom;
		if (this.comp != null) {
			this.comp!!.`$emit`("regionWillChange", JSON.stringify(res));
		}
	}
	override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
		var res = object : UTSJSONObject() {
			var centerLon = 0.0;
			var centerLat = 0.0;
			var zoom = 0f;
		}
		var p = cameraPosition.target;
		res.centerLon = p.longitude;
		res.centerLat = p.latitude;
		res.zoom = cameraPosition.zoom;
		// The flag is cleared even with no component attached, so the next move's first
		// onCameraChange can emit again.
		setCameraChanging(false);
		if (this.comp != null) {
			this.comp!!.`$emit`("regionDidChange", JSON.stringify(res));
		}
	}
}

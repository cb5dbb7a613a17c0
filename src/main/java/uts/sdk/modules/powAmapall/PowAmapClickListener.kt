/*
 * Forwards map taps to the component as a mapClick event whose detail is a JSON string with lat
 * and lng. After releaseComponent, taps still arrive but nothing is emitted.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent

/**
 * UTS 钩子事件监听器：点击地图
 */
class PowAmapClickListener : AMap.OnMapClickListener {
	private var comp: UTSComponent<MapView>?;
	constructor(comp: UTSComponent<MapView>) : super() {
		this.comp = comp;
	}
	public fun releaseComponent() {
		this.comp = null;
	}
	override fun onMapClick(latLng: LatLng) {
		var res = object : UTSJSONObject() {
			var lat = latLng.latitude;
			var lng = latLng.longitude;
		}
		if (this.comp != null) {
			this.comp!!.`$emit`("mapClick", JSON.stringify(res));
		}
	}
}

/*
 * Finds the clicked marker in a cache of entries that hold marker, id and info, and emits
 * markerClick with that entry's info as JSON. releaseComponent nulls the component and the cache,
 * after which every click returns false.
 */
package uts.sdk.modules.powAmapall

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.Marker

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

/**
 * UTS 钩子事件监听器：标记点点击
 */
class PowMarkerClickListener : AMap.OnMarkerClickListener {
	public var markersCache: UTSArray<Map<String, Any>>?;
	private var comp: UTSComponent<MapView>?;
	constructor(comp : UTSComponent<MapView>, markersCache : UTSArray<Map<String, Any>>?) {
		this.markersCache = markersCache;
		this.comp = comp;
	}
	override fun onMarkerClick(marker: Marker): Boolean {
		if (this.markersCache == null) {
			return false;
		}
		var i: Number = 0;
		// A linear scan that compares with ==. Every entry must hold a Marker, a String id and a
		// UTSJSONObject info, or the casts throw.
		while (i < this.markersCache!!.length) {
			var m = this.markersCache!![i]["marker"] as Marker;
			var id = this.markersCache!![i]["id"] as String;
			var info = this.markersCache!![i]["info"] as UTSJSONObject;
			if (m == marker) {
				console.log("在缓存中找到了被点击的marker,id:"+id)
				if (this.comp != null) {
					this.comp!!.`$emit`("markerClick", JSON.stringify(info));
				}
				return true;
			}
			i++;
		}
		// An unmatched click also returns true, the same as a match; only a null cache returns
		// false.
		return true;
	}
	public fun releaseComponent () {
		this.comp = null;
		this.markersCache = null;
	}
}

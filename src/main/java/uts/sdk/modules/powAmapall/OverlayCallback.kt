package uts.sdk.modules.powAmapall

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.utils.overlay.MovingPointOverlay

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject

/**
 * 平滑移动监听器：移动结束时按需删除标记点，并上报 moveAnimationFinish
 */
class OverlayCallback : MovingPointOverlay.MoveListener {
	/**
	 * These are shared by all listeners. A caller fills them in just before constructing one.
	 */
	companion object {
		var startPointLatLng: LatLng? = null
		var endPointLatLng: LatLng? = null
		var removeMarkerWhenFinish: Boolean? = null
		var ref: PowAmapallComponent? = null
		var id: String? = null
	}
	// Taken when the listener is made, so that the next animation's values do not reach it.
	private val owner = ref;
	private val markerId = id;
	/**
	 * Null counts as false.
	 */
	private val remove = removeMarkerWhenFinish == true;
	private val start = startPointLatLng;
	private val end = endPointLatLng;
	// Called with the distance still to go; 0 means the move has ended.
	override fun move(distance: Double) {
		// Calls that only report progress do nothing. Only the last call, with distance 0 or less,
		// emits.
		if (distance > 0) {
			return;
		}
		val comp = owner ?: return;
		// Marker removal and $emit touch the map, so they run on the main thread.
		runInMain(fun() {
			if (remove) {
				// Only the first cached entry with this id is removed.
				val item = comp.markersCache.find(fun(item: Map<String, Any>): Boolean {
					return item["id"] == markerId
				})
				if (item != null) {
					(item["marker"] as Marker).remove();
					comp.markersCache.remove(item);
				}
			}
			var res = object : UTSJSONObject() {
				var id = markerId;
				// Longitude comes first, e.g. "116.4,39.9".
				var startPoint = if (start == null) null else "" + start.longitude + "," + start.latitude;
				var endPoint = if (end == null) null else "" + end.longitude + "," + end.latitude;
			}
			comp.`$emit`("moveAnimationFinish", JSON.stringify(res));
		})
	}
}

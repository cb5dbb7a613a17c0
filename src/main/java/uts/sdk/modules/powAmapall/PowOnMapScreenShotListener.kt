/*
 * Saves each map screenshot as a PNG in the activity cache directory and emits mapScreenshotRes
 * with the path, a hasGrid flag and a timestamp as JSON. Only the overload that takes status does
 * this work. releaseComponent stops the event but not the file write.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap

import com.amap.api.maps.AMap
import com.amap.api.maps.MapView

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.toString
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.console

import java.io.File
import java.io.FileOutputStream

/**
 * UTS 钩子事件监听器：地图截图
 */
class PowOnMapScreenShotListener : AMap.OnMapScreenShotListener {
	private var comp: UTSComponent<MapView>?;
	constructor(comp: UTSComponent<MapView>) : super() {
		this.comp = comp;
	}
	public fun releaseComponent() {
		this.comp = null;
	}
	override fun onMapScreenShot(bitmap: Bitmap) { // 截图结果由带 status 的重载处理
	}
	override fun onMapScreenShot(bitmap: Bitmap, status: Int) {
		// The name is powuts_ plus the current epoch milliseconds in base 10, as in
		// powuts_<millis>.png.
		val cacheTempFile = "powuts_" + Date().valueOf().toString(10) + ".png";
		var cacheTempPath = UTSAndroid.getUniActivity()!!.getCacheDir().getAbsolutePath() + "/" + cacheTempFile;
		val f = File(cacheTempPath);
		val fos = FileOutputStream(f);
		// Only the boolean result of compress is logged, and the event is emitted either way. PNG
		// ignores the quality value of 100.
		console.log("截图写文件成功" + bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
		fos.flush();
		fos.close();
		var res = object : UTSJSONObject() {
			var path = cacheTempPath;
			var hasGrid = status == 0;
			// This is a new Date, so it can be later than the time in the file name.
			var timestamp = Date().valueOf();
		};
		if (this.comp != null) {
			this.comp!!.`$emit`("mapScreenshotRes", JSON.stringify(res));
		}
	}
}

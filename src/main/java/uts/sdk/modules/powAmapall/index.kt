package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

typealias PowCallback = (res: UTSJSONObject) -> Unit

/**
 * This is file-level, so one flag is shared by every map component in the process.
 */
private var cameraChanging = false

fun isCameraChanging(): Boolean {
	return cameraChanging
}

fun setCameraChanging(changing: Boolean) {
	cameraChanging = changing
}

/** Posts the work to the main thread, where the map may be touched. */
fun runInMain(callback: () -> Unit) {
	Handler(Looper.getMainLooper()).post(callback)
}

/** base64 first, else an http(s) icon fetched off the main thread; the callback runs on the main thread. */
fun bitmapDescriptorFromUrlOrBase64(icon: String?, iconBase64: String?, callback: (BitmapDescriptor?) -> Unit) {
	val bitmap = if (iconBase64 != null) powuts.base64ToBitmap(iconBase64) else null
	// Decoded base64 wins. With no icon, or one that is not http(s), the callback gets null.
	if (bitmap != null || icon == null || !icon.startsWith("http")) {
		runInMain(fun() {
			callback(if (bitmap == null) null else BitmapDescriptorFactory.fromBitmap(bitmap))
		})
		return
	}
	// The download blocks, so it runs on the io dispatcher.
	UTSAndroid.getDispatcher("io").async(fun(param: Any?) {
		powuts.urlToBitmap(icon, fun(downloaded: Bitmap?) {
			runInMain(fun() {
				callback(if (downloaded == null) null else BitmapDescriptorFactory.fromBitmap(downloaded))
			})
		}, null)
	}, null)
}

private var locationClient: AMapLocationClient? = null

/** AMap location fixes go to cb, each as PowLocationListener makes it, until stopLocation. */
fun startLocation(cb: PowCallback) {
	// Any previous client is stopped first, so only one client delivers fixes.
	stopLocation()
	// The !! throws when no uni activity is current.
	val client = AMapLocationClient(UTSAndroid.getUniActivity()!!.getApplicationContext())
	val listener = PowLocationListener()
	listener.cb = cb
	client.setLocationListener(listener)
	client.startLocation()
	locationClient = client
}

fun stopLocation() {
	// Does nothing when no client is running.
	locationClient?.stopLocation()
	locationClient?.onDestroy()
	locationClient = null
}

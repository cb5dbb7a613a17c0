package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import io.dcloud.uts.console

import java.net.HttpURLConnection
import java.net.URL

/**
 * 图片工具：base64 与网络图片转 Bitmap
 */
object powuts {
	/** Plain base64 or a data: URL; null when it does not decode to an image. */
	fun base64ToBitmap(base64: String): Bitmap? {
		// For a data: URL, everything up to the first comma is dropped, e.g.
		// "data:image/png;base64,XYZ" becomes "XYZ".
		val data = if (base64.startsWith("data:")) base64.substring(base64.indexOf(",") + 1) else base64
		try {
			val bytes = Base64.decode(data, Base64.DEFAULT)
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
		} catch (e: IllegalArgumentException) {
			return null
		}
	}

	/** Downloads and decodes the image on the calling thread; the callback gets null on failure. */
	fun urlToBitmap(url: String, callback: (Bitmap?) -> Unit, options: BitmapFactory.Options?) {
		var bitmap: Bitmap? = null
		try {
			val connection = URL(url).openConnection() as HttpURLConnection
			// Connect and read each fail after 10 s, so a dead host cannot hold the io thread
			// indefinitely.
			connection.connectTimeout = 10000
			connection.readTimeout = 10000
			try {
				bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it, null, options) }
			} finally {
				// Disconnect runs even when decoding throws.
				connection.disconnect()
			}
		} catch (e: Exception) {
			console.log("下载图片失败", url, e.toString())
		}
		// Called exactly once, with null on any failure.
		callback(bitmap)
	}
}

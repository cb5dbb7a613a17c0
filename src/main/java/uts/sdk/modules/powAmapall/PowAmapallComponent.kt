/*
 * Wraps an AMap MapView as a UTS component and exposes JS-callable methods that parse JSON string
 * parameters, build AMap option objects, add or remove overlays, move the camera and switch UI
 * settings. NVLoad creates the view, ties it to the app activity's pause, resume and destroy
 * callbacks, and registers the marker-click, camera-change and map-click listeners. The screenshot
 * listener is created there but only handed to the map when mapScreenshot runs. Markers,
 * polylines, circles and polygons are kept in per-kind caches of maps holding the caller's id, the
 * AMap object and the parsed parameters, and the remove methods look entries up by that id. Most
 * map calls are wrapped in runInMain, URL icons are fetched on the "io" dispatcher before a marker
 * is added, and NVBeforeUnload clears caches and listeners before destroying the view.
 */
package uts.sdk.modules.powAmapall

import android.graphics.Bitmap
import android.graphics.Color

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.Gradient
import com.amap.api.maps.model.HeatmapTileProvider
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.WeightedLatLng
import com.amap.api.maps.utils.overlay.MovingPointOverlay
import com.taobao.weex.annotation.JSMethod

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.component.UTSComponent
import io.dcloud.uts.component.UTSSize
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.toString
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase

open class PowAmapallComponent(instance: UniSDKInstance, parent: AbsVContainer<out Any>, componentData: AbsComponentData<out Any>) : UTSComponent<MapView>(instance, parent, componentData) {
	/**
	 * The listener fields are created in NVLoad and released and set to null in NVBeforeUnload;
	 * only the marker listener is also unregistered from the map there.
	 */
	private var markerClickListener: PowMarkerClickListener? = null
	private var cameraListener: PowCameraChangeListener? = null
	private var amapClickListener: PowAmapClickListener? = null
	private var screenshotListener: PowOnMapScreenShotListener? = null

	/**
	 * Each entry holds "id" (the caller's string id), "marker" (the AMap Marker), "info" (the
	 * parsed parameters) and, once the marker has been animated, "smooth" (its
	 * MovingPointOverlay). The marker click listener holds this same array instance, so it is
	 * changed in place with push, splice and clear; assigning a new array here would leave the
	 * listener reading the old one.
	 */
	var markersCache: UTSArray<Map<String, Any>> = UTSArray()
	/**
	 * Entries hold "id", "polyline" and "info"; removePolyline and removeAllPolylines read the
	 * "polyline" value as a Polyline.
	 */
	private var polylinesCache: UTSArray<Map<String, Any>> = UTSArray()
	/**
	 * Entries hold "id", "circle" and "info"; drawCircle does not check for an existing id, so the
	 * same id can appear more than once.
	 */
	private var circlesCache: UTSArray<Map<String, Any>> = UTSArray()
	/**
	 * Entries hold "id", "polygon" and "info", written by drawPolygon and read by the two polygon
	 * remove methods.
	 */
	private var polygonsCache: UTSArray<Map<String, Any>> = UTSArray()
	/**
	 * Holds at most the latest heat map overlay: showHeatMap removes it before adding a new one,
	 * and removeHeatMap removes it and sets it back to null.
	 */
	private var heatMapLayer: TileOverlay? = null

	/**
	 * Builds the MapView from the Android context and calls onCreate with no saved state before
	 * getMap is used below. The listeners get this component so their callbacks can reach it.
	 */
	override fun NVLoad(): MapView {
		var mapView: MapView = MapView(`$androidContext`!!)
		mapView.onCreate(null);
		// These app-level registrations forward activity lifecycle events to this view;
		// NVBeforeUnload turns all three off again before the view is destroyed.
		io.dcloud.uts.UTSAndroid.onAppActivityPause(fun(): Unit {
			mapView.onPause();
		})
		io.dcloud.uts.UTSAndroid.onAppActivityResume(fun(): Unit {
			mapView.onResume()
		})
		io.dcloud.uts.UTSAndroid.onAppActivityDestroy(fun(): Unit {
			mapView.onDestroy()
		})
		// 地图添加标记点击监听器
		val aMap = mapView.getMap()
		// 创建监听器实例
		markerClickListener = PowMarkerClickListener(this, this.markersCache)

		// 让高德地图使用我们的监听器
		aMap.setOnMarkerClickListener(markerClickListener as AMap.OnMarkerClickListener)
		// Points the listener at the same array the constructor was given, so both references name
		// one cache.
		markerClickListener!!.markersCache = this.markersCache

		// 视角变化监听
		cameraListener = PowCameraChangeListener(this)
		// Camera changes use an add method, unlike the marker and map click listeners, which are
		// set.
		aMap.addOnCameraChangeListener(cameraListener as AMap.OnCameraChangeListener)

		// 点击地图监听
		// 创建监听器实例
		amapClickListener = PowAmapClickListener(this)

		// 设置监听器
		aMap.setOnMapClickListener(amapClickListener as AMap.OnMapClickListener);

		// 地图截图监听

		// 创建监听器实例
		screenshotListener = PowOnMapScreenShotListener(this)
		// The screenshot listener is not registered here; mapScreenshot passes it to
		// getMapScreenShot on each call.
		return mapView;
	}

	override fun NVBeforeLoad() {

	}

	override fun NVLoaded() {

	}

	override fun NVLayouted() {

	}

	/**
	 * The activity callbacks are switched off first, so a later activity destroy does not call
	 * onDestroy on this view a second time. Then the four removeAll methods are called, the
	 * listeners are released and nulled, and onDestroy runs last.
	 */
	override fun NVBeforeUnload() {
		console.log("地图即将释放")
		io.dcloud.uts.UTSAndroid.offAppActivityPause();
		io.dcloud.uts.UTSAndroid.offAppActivityResume();
		io.dcloud.uts.UTSAndroid.offAppActivityDestroy();
		// 清空标记点
		this.removeAllMarkers()
		// 清空直线
		this.removeAllPolylines()
		// 清空圆形
		this.removeAllCircles()
		// 清空多边形
		this.removeAllPolygons()

		// The null check on $el only guards unregistering the marker listener; the camera and map
		// click listeners are just released.
		if (`$el` !== null && this.markerClickListener != null) {
			(`$el` as MapView).getMap().removeOnMarkerClickListener(this.markerClickListener!!)
		}

		this.markerClickListener?.releaseComponent()
		this.markerClickListener = null

		cameraListener?.releaseComponent()
		cameraListener = null

		amapClickListener?.releaseComponent()
		amapClickListener = null

		screenshotListener?.releaseComponent()
		screenshotListener = null


		// The non-null assertion throws if $el is null at this point.
		this.`$el`!!.onDestroy()
	}

	override fun NVUnloaded() {
		console.log("amapall 已销毁")
	}

	/**
	 * Returns the offered size unchanged, so the layout gives the map whatever space it was
	 * measured with.
	 */
	override fun NVMeasure(size: UTSSize): UTSSize {
		return size
	}

	override fun created() {
	}

	override fun unmounted() {
	}

	/**
	 * Adds a new heat map layer in place of the previous one, which is removed first.
	 */
	@JSMethod(uiThread = false)
	open fun showHeatMap(params: String) {
		console.log("showHeatMap调用")
		// Expects text like
		// {"points":[{"lat":..,"lng":..,"intensity":..}],"gradient":{"colors":[..],"startPoints":[..]}};
		// each of the three checks below ends the call with only a log line.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，showHeatMap方法需要参数")
			return
		}
		if (paramsObj["points"] == null) {
			console.log("错误，showHeatMap方法需要参数points")
			return
		}
		if (paramsObj["gradient"] == null) {
			console.log("错误，showHeatMap方法需要参数gradient")
			return
		}

		// Intensity defaults to 1.0, and a point missing lat or lng is skipped. For example, three
		// points where the second has no lng give two weighted points, the first and third.
		val points = paramsObj.getArray("points")!!
		var pointArr: UTSArray<WeightedLatLng> = UTSArray()
		for (i in 0 until points.length.toInt()) {
			// Each element must be a JSON object, or the cast throws.
			val point = points[i] as UTSJSONObject
			// 强度
			val intensity = if (point["intensity"] != null) (point.getNumber("intensity")!!).toDouble() else 1.0
			if (point["lat"] != null && point["lng"] != null) {
				// 纬度
				val lat = (point.getNumber("lat")!!).toDouble()
				// 经度
				val lng = (point.getNumber("lng")!!).toDouble()

				val latLng: LatLng = LatLng(lat, lng);

				pointArr.add(WeightedLatLng(latLng, intensity))
			} else {
				console.log("第" + i.toString() + "个参数经纬度是0，跳过")
				continue
			}
		}

		// 渐变
		val gradient = paramsObj.getJSON("gradient")!!
		if (gradient["colors"] == null || gradient["startPoints"] == null) {
			console.log("错误，gradient需要参数colors和startPoints")
			return
		}
		val colors = gradient.getArray("colors")!!
		val startPoints = gradient.getArray("startPoints")!!

		// Colors and start points pair up by index, so their counts must match. For example,
		// colors ["#00FF00","#FF0000"] with startPoints [0.2,1.0] give two gradient stops, green
		// from 0.2 and red at 1.0.
		if (!numberEquals(colors.length, startPoints.length)) {
			console.log("错误，gradient参数colors和startPoints长度不一致")
			return
		}

		var colorArr: UTSArray<Int> = UTSArray()

		var startPointArr: UTSArray<Float> = UTSArray()

		// Color.parseColor throws IllegalArgumentException on text it cannot parse; that aborts
		// the call before the current heat map layer is touched.
		for (i in 0 until colors.length.toInt()) {
			val color = colors[i] as String
			val startPoint = (startPoints[i] as Number).toFloat()
			colorArr.push(Color.parseColor(color))
			startPointArr.push(startPoint)
		}

		// 创建Gradient实例。参数：colorArr 颜色的数值数组；startPointArr 颜色起始点的数值数组。
		val heatmapGradient: Gradient = Gradient(colorArr.toIntArray(),
			startPointArr.toFloatArray())

		// 根据二维定位点数据创建Builder
		val builder: HeatmapTileProvider.Builder = HeatmapTileProvider.Builder()
			.weightedData(pointArr) //热图绘制的颜色渐变
			.gradient(heatmapGradient)

		// 设置热力图选项
		val options: TileOverlayOptions = TileOverlayOptions()
			.tileProvider(builder.build())

		// The old layer is removed only once a complete new one is ready; any early return or
		// exception above leaves the previous layer on the map.
		heatMapLayer?.remove()
		// The overlay is added directly on the calling thread, not through runInMain.
		heatMapLayer = (`$el` as MapView).getMap().addTileOverlay(options)
	}

	@JSMethod(uiThread = false)
	open fun removeHeatMap() {
		// Does nothing when no heat map is shown.
		if (heatMapLayer != null) {
			heatMapLayer!!.remove()
			heatMapLayer = null
		}
	}

	@JSMethod(uiThread = false)
	// 设置定位点样式
	open fun setMyLocationIcon(params: String) {
		// Accepts "icon" and/or "iconBase64"; with neither one, the default location icon is
		// restored.
		console.log("setMyLocationIcon调用 " + params);
		val paramsObj = JSON.parseObject(params);
		if (paramsObj == null) {
			console.log("错误，setMyLocationIcon方法需要参数");
			return;
		}
		val aMap = (`$el` as MapView).getMap()

		val localIconValue = paramsObj.getString("icon")
		val iconBase64 = paramsObj.getString("iconBase64")

		// The current location type is read once here, and both branches below copy it into a new
		// style, so changing the icon keeps the tracking mode.
		val myLocationStyle = aMap.getMyLocationStyle()

		// 获得当前定位蓝点类型
		val type = myLocationStyle.getMyLocationType()
		// 恢复默认定位点
		if (localIconValue == null && iconBase64 == null) {
			console.log("参数为空,恢复默认图标")
			val myLocationStyleNew: MyLocationStyle = MyLocationStyle()
			myLocationStyleNew.interval(2000) //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
			myLocationStyleNew.myLocationType(type)
			aMap.setMyLocationStyle(myLocationStyleNew)
			aMap.setMyLocationEnabled(true); //① 蓝点展示
			return
		}

		// 用生成的图标设置定位点样式，保留当前定位类型
		bitmapDescriptorFromUrlOrBase64(localIconValue, iconBase64, fun(descriptor: BitmapDescriptor?) {
			if (descriptor == null) {
				return
			}
			val myLocationStyleNew: MyLocationStyle = MyLocationStyle()
			myLocationStyleNew.myLocationIcon(descriptor)
			myLocationStyleNew.myLocationType(type)
			aMap.setMyLocationStyle(myLocationStyleNew)
		})
	}

	@JSMethod(uiThread = false)
	open fun mapScreenshot() {
		// The result goes to screenshotListener; after NVBeforeUnload that field is null and the
		// listener passed here is null too.
		val aMap = (`$el` as MapView).getMap()
		console.log("getMapScreenShot");
		aMap.getMapScreenShot(screenshotListener);
	}

	@JSMethod(uiThread = false)
	open fun changeLanguage(params: String) {
		console.log("设置地图语言", params);
		val paramsObj = JSON.parseObject(params);
		if (paramsObj == null) {
			console.log("错误，changeLanguage方法需要参数");
			return;
		}

		// Only the exact string "中" selects Chinese; any other value, including an empty string,
		// selects English.
		val language = paramsObj.getString("switchToLanguage")
		if (language == null) {
			console.log("错误，changeLanguage方法需要参数switchToLanguage");
			return;
		}

		val aMap = (`$el` as MapView).getMap()
		if (language == "中") {
			aMap.setMapLanguage(AMap.CHINESE)
		} else {
			aMap.setMapLanguage(AMap.ENGLISH)
		}
	}

	@JSMethod(uiThread = false)
	open fun addMoveAnimation(params: String) {
		// Reads id, points as "lng,lat" strings, duration, an optional anchor and an optional
		// removeMarkerWhenFinish flag. When no cached marker has this id, icon, iconBase64,
		// iconWidth and iconHeight are also read to build a new one.
		console.log("设置点位平滑移动：", params);
		val paramsObj = JSON.parseObject(params);
		if (paramsObj == null) {
			console.log("错误，addMoveAnimation方法需要参数");
			return;
		}
		val id = paramsObj.getString("id");
		if (id == null) {
			console.log("错误，addMoveAnimation方法需要参数id");
			return;
		}
		val points = paramsObj.getArray("points") as UTSArray<String>?;
		if (points == null) {
			console.log("错误，addMoveAnimation方法需要参数points");
			return;
		}
		// Duration is later truncated by toInt before setTotalDuration, so 2.9 becomes 2.
		val duration = paramsObj.getNumber("duration");
		if (duration == null) {
			console.log("错误，addMoveAnimation方法需要参数duration");
			return;
		}
		val anchor = paramsObj.getString("anchor");

		// 移动完成后是否删除标记点
		val removeMarkerWhenFinish = paramsObj.getBoolean("removeMarkerWhenFinish");

		// Everything after the parameter checks runs inside runInMain, including the cache lookup
		// and point parsing.
		runInMain(fun() {
			// 1. 找到当前图标
			// 在markersCache中查找是否有id相同的点
			val find = this.markersCache.find(fun(item: Map<String, Any>): Boolean {
				val marker = item["marker"] as Marker?
				if (marker == null) {
					return false
				}
				// The caller's id is the one cached under "id", not the map's own marker id.
				if (item["id"] == id) {
					return true
				}
				return false
			})

			// 获取所有的经纬度点，格式为"经度,纬度"
			val len = points.length.toInt()
			val latLngs: UTSArray<LatLng> = UTSArray()
			for (idx in 0 until len) {
				val lngString: String = points.get(idx).split(",").get(0).trim().toString()
				val latString: String = points.get(idx).split(",").get(1).trim().toString()
				// 转为float
				val lng = parseFloat(lngString).toDouble()
				val lat = parseFloat(latString).toDouble()
				val latLng = LatLng(lat, lng);
				latLngs.push(latLng)
			}

			// The OverlayCallback fields are static, but each listener keeps the values set here
			// when it is made, so a second animation started before the first finishes does not
			// change the id, the end point or the remove flag that the first one's listener reads.
			val startMoveAnimation = { smoothMarker: MovingPointOverlay ->
				smoothMarker.setPoints(latLngs)
				smoothMarker.setTotalDuration(duration.toInt())

				// 设置监听
				OverlayCallback.startPointLatLng = latLngs.get(0)
				OverlayCallback.endPointLatLng = latLngs.get(latLngs.size - 1)
				OverlayCallback.removeMarkerWhenFinish = removeMarkerWhenFinish
				OverlayCallback.ref = this
				OverlayCallback.id = id
				smoothMarker.setMoveListener(OverlayCallback())

				smoothMarker.startSmoothMove();
			}

			// No cached marker has this id, so one is created at the first point, cached with a
			// new MovingPointOverlay, and then animated. A later call with the same id takes the
			// cached branch instead.
			if (find == null) {
				console.log("缓存没有点" + id + "，新建一个");
				var markerOptions = MarkerOptions()
					.position(latLngs.get(0))

				val aMap = this.`$el`!!.getMap()
				// 添加标记点并加入缓存，然后开始移动
				var addIconFun = fun() {
					val marker = aMap.addMarker(markerOptions)
					// Anchor values are fractions of the icon's width and height. "bottom" (0.5,
					// 1.0) puts the bottom-center on the point, "left" (1.0, 0.5) puts the right
					// edge there so the icon sits left of it, and any other or missing value
					// centers it.
					if (anchor == "bottom") {
						marker.setAnchor(0.5f, 1.0f)
					} else if (anchor == "left") {
						marker.setAnchor(1.0f, 0.5f)
					} else if (anchor == "right") {
						marker.setAnchor(0.0f, 0.5f)
					} else if (anchor == "top") {
						marker.setAnchor(0.5f, 0.0f)
					} else {
						marker.setAnchor(0.5f, 0.5f)
					}
					val smoothMarker = MovingPointOverlay(aMap, marker)
					val info = Map<String, Any>()
					info.set("id", id)
					info.set("marker", marker)
					info.set("smooth", smoothMarker)
					info.set("info", paramsObj)
					this.markersCache.push(info)
					startMoveAnimation(smoothMarker)
				}
				val iconPath = paramsObj.getString("icon")
				val iconBase64 = paramsObj.getString("iconBase64")
				var bitmap: Bitmap? = null
				// When iconBase64 is given it takes precedence over icon, and icon is then not
				// read.
				if (iconBase64 != null) {
					// set base64
					bitmap = powuts.base64ToBitmap(iconBase64)
				}

				// Width and height are used only for URL icons, and only when both are given; a
				// base64 icon keeps its decoded size.
				val iconWidth = paramsObj.getNumber("iconWidth")
				val iconHeight = paramsObj.getNumber("iconHeight")
				console.log("转出来的base64是否为空:" + (bitmap == null))
				if (bitmap != null) {
					// set base64
					var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

					markerOptions.icon(descriptor)
					// This is a second runInMain call made from inside the outer one.
					runInMain(fun() {
						addIconFun()
					})
				} else if (iconPath != null) {
					// 1. 网络图片
					if (iconPath.startsWith("http")) {
						// The download runs on the "io" dispatcher. If it yields no bitmap, no
						// marker is added, nothing is cached and no animation starts.
						io.dcloud.uts.UTSAndroid.getDispatcher("io").async(fun(param: Any?) {
							powuts.urlToBitmap(iconPath, fun(bitmap: Bitmap?) {
								if (bitmap != null) {
									// With both sizes given, the icon is scaled to exactly that
									// many pixels with filtering. For example, 40 and 60 give a
									// 40x60 icon whatever the source's proportions.
									var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
									// 指定了宽高时按宽高缩放图标
									if (iconWidth != null && iconHeight != null) {
										descriptor = BitmapDescriptorFactory.fromBitmap(
											Bitmap.createScaledBitmap(
												bitmap,
												iconWidth.toInt(),
												iconHeight.toInt(),
												true
											)
										)
									}

									markerOptions.icon(descriptor)
									runInMain(fun() {
										addIconFun()
									})
								}
							}, null)
						}, null)

					} else {
						// A local icon path is not loaded; the marker keeps the default icon.
						runInMain(fun() {
							addIconFun()
						})
					}
				} else {
					// set icon
					runInMain(fun() {
						addIconFun()
					})
				}
			} else {
				// 2. 在缓存中找到，开始移动
				// A marker cached by addMarkers gets its MovingPointOverlay when first animated.
				var smoothMarker = find["smooth"] as MovingPointOverlay?
				if (smoothMarker == null) {
					// setPoints replaces the overlay's path, so animating a cached marker again
					// starts a new route from latLngs[0].
					smoothMarker = MovingPointOverlay(this.`$el`!!.getMap(), find["marker"] as Marker)
					find.set("smooth", smoothMarker)
				}
				// 开始移动
				startMoveAnimation(smoothMarker)
			}
		})
	}

	/**
	 * 设置地图图层类型
	 */
	@JSMethod(uiThread = false)
	open fun setMapType(params: String) {
		console.log("设置地图图层类型：", params)
		// Accepts mapType case-insensitively as normal, navi, satellite, night, bus or navinight;
		// any other value leaves the map type unchanged.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，setMapType方法需要参数")
			return
		}
		val mapType = paramsObj.getString("mapType")
		if (mapType == null) {
			console.log("错误，setMapType方法需要参数mapType")
			return
		}
		val aMap = (`$el` as MapView).getMap()
		// The value is lowercased at each comparison, so "Satellite" and "NIGHT" match too.
		if (mapType.toLowerCase() == "normal") {
			aMap.setMapType(AMap.MAP_TYPE_NORMAL)
		} else if (mapType.toLowerCase() == "navi") {
			aMap.setMapType(AMap.MAP_TYPE_NAVI)
		} else if (mapType.toLowerCase() == "satellite") {
			aMap.setMapType(AMap.MAP_TYPE_SATELLITE)
		} else if (mapType.toLowerCase() == "night") {
			aMap.setMapType(AMap.MAP_TYPE_NIGHT)
		} else if (mapType.toLowerCase() == "bus") {
			aMap.setMapType(AMap.MAP_TYPE_BUS)
		} else if (mapType.toLowerCase() == "navinight") {
			aMap.setMapType(6)
		}
	}

	/** * 展示比例尺 * @param show 是否展示比例尺 * @return void */
	@JSMethod(uiThread = false)
	open fun showScaleSize(show: Boolean) {
		console.log("设置是否展示比例尺：" + show);
		// Only the scale control visibility changes; other UiSettings are left alone.
		runInMain({
			val aMap = (`$el` as MapView).getMap()
			aMap.getUiSettings().setScaleControlsEnabled(show);
		})
	}

	/** * 缩放地图 * @param params 缩放参数 * @return void */
	@JSMethod(uiThread = false)
	open fun setVisibleIncludeMarkers(params: String) {
		// Reads markers as [{id}], optional paddings and animated, then fits the camera around the
		// cached markers whose ids are listed.
		console.log("缩放地图范围")
		val paramsObj = JSON.parseObject(params);
		if (paramsObj == null) {
			console.log("错误，setVisibleIncludeMarkers方法需要参数");
			return;
		}

		console.log("读取参数");

		var paddingLeft: Number? = paramsObj.getNumber("paddingLeft")
		var paddingRight: Number? = paramsObj.getNumber("paddingRight")
		var paddingTop: Number? = paramsObj.getNumber("paddingTop")
		var paddingBottom: Number? = paramsObj.getNumber("paddingBottom")

		// The cast requires "markers" to be present; its elements are read as JSON objects.
		val markers = paramsObj.getArray("markers") as UTSArray<UTSJSONObject>

		var animated = paramsObj.getBoolean("animated")
		if (animated == null) {
			animated = false
		}

		console.log("读取到edge，开始读取markers")

		// 设置范围
		val builder = LatLngBounds.Builder()
		// Requested ids with no cached marker add nothing to the bounds, and an element without an
		// id is skipped.
		for (i in 0 until markers.length.toInt()) {
			val markerObj = markers[i]
			val id = markerObj.getString("id")

			// Each requested id includes at most one cached marker's position in the bounds, matched
			// by the caller's id cached under "id".
			this.markersCache.some(fun(markerItem: Map<String, Any>, index: Number): Boolean {
				// 先判断是否给了id
				if (id == null) {
					return false
				}

				val marker = markerItem["marker"] as Marker?
				if (marker == null) {
					return false
				}
				if (markerItem["id"] == id) {
					console.log("找到id是" + id + "的marker")
					val position = marker.getPosition()
					val newLatlng = LatLng(marker.getPosition().latitude, marker.getPosition().longitude, false)
					console.log("获取position", JSON.stringify(position))
					builder.include(newLatlng)
					return true
				}
				return false
			})
		}
		// Missing paddings count as 0. For example, only paddingTop 80 gives left 0, right 0, top
		// 80, bottom 0, in the order newLatLngBoundsRect takes them.
		if (paddingLeft == null) {
			paddingLeft = 0
		}
		if (paddingRight == null) {
			paddingRight = 0
		}
		if (paddingTop == null) {
			paddingTop = 0
		}
		if (paddingBottom == null) {
			paddingBottom = 0
		}

		// The bounds are built inside runInMain from the positions collected above, at the time of
		// this call.
		runInMain(fun() {
			// 改变地图的显示范围
			val cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(builder.build(), paddingLeft.toInt(), paddingRight.toInt(), paddingTop.toInt(),
				paddingBottom.toInt())
			// Only an explicit true animates; a missing value was already set to false.
			if (animated == true) {
				(`$el` as MapView).getMap()?.animateCamera(cameraUpdate)
			} else {
				(`$el` as MapView).getMap()?.moveCamera(cameraUpdate)
			}
		})
	}

	// 绘制圆形
	@JSMethod(uiThread = false)
	open fun drawCircle(params: String) {
		console.log("绘制圆")
		// Requires id, lat, lng and radius in meters; lineWidth, fillColor and strokeColor are
		// optional. Colors are parsed by Color.parseColor, so "#RRGGBB" or "#AARRGGBB" text such
		// as "#80FF0000" (half-transparent red) is expected.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，drawCircle方法需要circle参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，drawCircle方法需要id参数")
			return;
		}
		console.log("id 不为空，插件层添加圆形:" + params);

		// 纬度
		val lat = paramsObj.getNumber("lat")
		// 经度
		val lng = paramsObj.getNumber("lng")
		// 半径
		val circleRadius = paramsObj.getNumber("radius")
		if (lat == null || lng == null || circleRadius == null) {
			console.log("错误，drawCircle需要传入lat, lng, radius参数");
			return;
		}

		val circleOptions = CircleOptions()

		// 设置圆的中心点
		val latLng = LatLng(lat.toDouble(), lng.toDouble())
		circleOptions.center(latLng)

		// 设置圆半径(单位是米)
		circleOptions.radius(circleRadius.toDouble())

		// 设置边框的宽度
		val lineWidth = paramsObj.getNumber("lineWidth")
		if (lineWidth != null) {
			circleOptions.strokeWidth(lineWidth.toFloat());
		}

		// 设置圆的填充颜色
		val fillColor = paramsObj.getString("fillColor")
		if (fillColor != null) {
			circleOptions.fillColor(Color.parseColor(fillColor));
		}

		// 设置边框颜色
		val strokeColor = paramsObj.getString("strokeColor")
		if (strokeColor != null) {
			circleOptions.strokeColor(Color.parseColor(strokeColor));
		}
		// The options are built on the calling thread; only addCircle and the cache push run in
		// runInMain, so the entry exists only after this block runs.
		runInMain(fun() {
			val aMap = (`$el` as MapView).getMap()
			// 添加圆
			aMap.addCircle(circleOptions).let {
				val info = Map<String, Any>()
				info.set("id", id)
				info.set("circle", it)
				info.set("info", paramsObj)
				this.circlesCache.push(info);
			}
		})
	}

	// 删除圆形
	@JSMethod(uiThread = false)
	open fun removeCircle(params: String) {
		console.log("删除圆")
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，removeCircle方法需要参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，removeCircle方法需要id参数")
			return;
		}
		// Removes only the first circle whose id matches. An unknown id does nothing. The splice
		// waits until after the loop, so the loop's indexes stay valid.
		runInMain(fun() {
			// 在circlesCache中查找是否有id相同的圆形，删除并移出缓存
			var index: Number = -1
			for (i in 0 until this.circlesCache.length.toInt()) {
				val item = this.circlesCache.get(i)
				// Cached ids are always strings, because drawCircle returns early when id is null.
				val circleId = item["id"] as String
				if (circleId == id) {
					console.log("找到并删除指定id的圆：" + id)
					val circle = item["circle"] as Circle

					// 移除圆形
					circle.remove();
					index = i
					break
				}
			}
			if (!numberEquals(index, -1)) {
				this.circlesCache.splice(index, 1)
			}
		})
	}

	// 删除所有圆形
	@JSMethod(uiThread = false)
	open fun removeAllCircles() {
		console.log("删除所有圆")
		// Removes every cached circle from the map, then empties the cache in the same runInMain
		// block.
		runInMain(fun() {
			// 遍历circlesCache中的所有圆形，并删除
			for (c: Any in this.circlesCache) {
				val circle = (c as Map<String, Any>)["circle"] as Circle
				circle.remove();
			}
			this.circlesCache.clear()
		})
	}

	// 绘制多边形
	@JSMethod(uiThread = false)
	open fun drawPolygon(params: String) {
		console.log("绘制多边形")
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，drawPolygon方法需要参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，drawPolygon方法需要id参数")
			return;
		}
		console.log("插件层添加多边形:" + params);

		// 多边形
		val polygonPoints = paramsObj.getArray("points") as UTSArray<String>
		// 需要封装点
		val points: UTSArray<LatLng> = UTSArray()
		for (i in 0 until polygonPoints.length.toInt()) {
			val str = polygonPoints.get(i)
			// 计算经度
			val lng = parseFloat(str.split(",").get(0)).toDouble()
			// 计算纬度
			val lat = parseFloat(str.split(",").get(1)).toDouble()
			// LatLng takes latitude first, so the parsed pair is swapped here. For example,
			// "120.1,30.2" becomes LatLng(30.2, 120.1).
			points.push(LatLng(lat, lng))
			console.log("添加多边形边界点：(" + lng + "," + lat + ")")
		}

		// 实例化一个PolygonOptions对象
		var polygonOptions: PolygonOptions = PolygonOptions()

		// 设置多边形的边界点
		polygonOptions.addAll(points)

		// 设置多边形的边框粗细
		val lineWidth = paramsObj.getNumber("lineWidth")
		if (lineWidth != null) {
			polygonOptions.strokeWidth(lineWidth.toFloat())
			console.log("设置线宽：" + lineWidth.toString(10))
		}

		// 设置多边形的边框颜色
		val strokeColor = paramsObj.getString("strokeColor")
		if (strokeColor != null) {
			polygonOptions.strokeColor(Color.parseColor(strokeColor))
		}

		// 设置多边形的填充颜色
		val fillColor = paramsObj.getString("fillColor")
		if (fillColor != null) {
			polygonOptions.fillColor(Color.parseColor(fillColor))
		}
		// The polygon is added and cached in one runInMain block, after the options are fully
		// built.
		runInMain(fun() {
			// 在地图上添加一个多边形
			val aMap = (`$el` as MapView).getMap()
			aMap.addPolygon(polygonOptions).let {
				val info = Map<String, Any>()
				info.set("id", id)
				info.set("polygon", it)
				info.set("info", paramsObj)
				this.polygonsCache.push(info);
			}
		})
	}

	// 删除指定多边形
	@JSMethod(uiThread = false)
	open fun removePolygon(params: String) {
		console.log("删除多边形")
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，removePolygon方法需要参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，removePolygon方法需要id参数")
			return;
		}
		// Like removeCircle, this removes only the first polygon with a matching id and splices it
		// out after the loop.
		runInMain(fun() {
			// 在polygonsCache中查找是否有id相同的多边形，删除并移出缓存
			var index: Number = -1
			for (i in 0 until this.polygonsCache.length.toInt()) {
				val item = this.polygonsCache.get(i)
				val polygonId = item["id"] as String
				if (polygonId == id) {
					console.log("找到并删除指定id的多边形：" + id)
					val polygon = item["polygon"] as Polygon

					// 移除多边形
					polygon.remove();
					index = i
					break
				}
			}
			if (!numberEquals(index, -1)) {
				this.polygonsCache.splice(index, 1)
			}
		})
	}

	// 删除所有多边形
	@JSMethod(uiThread = false)
	open fun removeAllPolygons() {
		console.log("删除所有多边形")
		// Removes each cached polygon from the map, then clears the cache.
		runInMain(fun() {
			// 遍历polygonsCache中的所有多边形，并删除
			for (p: Any in this.polygonsCache) {
				val polygon = (p as Map<String, Any>)["polygon"] as Polygon
				polygon.remove();
			}
			this.polygonsCache.clear()
		})
	}

	// 删除所有折线
	@JSMethod(uiThread = false)
	open fun removeAllPolylines() {
		console.log("删除所有折线")
		// Removes each cached polyline from the map, then clears the cache.
		runInMain(fun() {
			// 遍历polylinesCache中的所有折线，并删除
			for (c: Any in this.polylinesCache) {
				val polyline = (c as Map<String, Any>)["polyline"] as Polyline
				polyline.remove();
			}
			this.polylinesCache.clear()
		})
	}

	// 删除折线
	@JSMethod(uiThread = false)
	open fun removePolyline(params: String) {
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，removePolyline方法需要line参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，removePolyline方法需要id参数")
			return;
		}
		// Removes the first polyline with a matching id from the map and from the cache; an
		// unknown id changes nothing.
		runInMain(fun() {
			// 在polylinesCache中查找是否有id相同的折线，删除并移出缓存
			var index: Number = -1
			for (i in 0 until this.polylinesCache.length.toInt()) {
				val item = this.polylinesCache.get(i)
				val polylineId = item["id"] as String
				if (polylineId == id) {
					console.log("找到并删除指定id的折线：" + id)
					val polyline = item["polyline"] as Polyline

					// 移除折线
					polyline.remove();
					index = i
					break
				}
			}
			if (!numberEquals(index, -1)) {
				this.polylinesCache.splice(index, 1)
			}
		})
	}

	// 绘制折线
	@JSMethod(uiThread = false)
	open fun drawPolyline(params: String) {
		// Polylines read "width" and "color", not the "lineWidth" and "strokeColor" keys used by
		// circles and polygons; points use the same "lng,lat" format.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，drawPolyline方法需要line参数");
			return;
		}
		// id 必须要有
		val id = paramsObj.getString("id")
		if (id == null) {
			console.log("错误，drawPolyline方法需要id参数")
			return;
		}
		console.log("插件层添加折线:" + params);

		// 折线点
		val linePoints = paramsObj.getArray("points") as UTSArray<String>
		// 需要封装点
		val points: UTSArray<LatLng> = UTSArray()
		for (i in 0 until linePoints.length.toInt()) {
			val str = linePoints.get(i)
			// 计算经度
			val lng = parseFloat(str.split(",").get(0)).toDouble()
			// 计算纬度
			val lat = parseFloat(str.split(",").get(1)).toDouble()
			points.push(LatLng(lat, lng))
			console.log("添加折线点：(" + lng + "," + lat + ")")
		}

		// 实例化一个PolylineOptions对象
		var polylineOptions: PolylineOptions = PolylineOptions()

		// 添加多个点
		polylineOptions.addAll(points)

		// 设置折线宽度
		val lineWidth = paramsObj.getNumber("width")
		if (lineWidth != null) {
			polylineOptions.width(lineWidth.toFloat())
			console.log("设置线宽：" + lineWidth.toString(10))
		}
		// 设置折线颜色
		val strokeColor = paramsObj.getString("color")
		if (strokeColor != null) {
			polylineOptions.color(Color.parseColor(strokeColor))
		}

		// The dotted setting is applied only when isDottedLine is given, so otherwise the option's
		// default stays.
		val isDottedLine = paramsObj.getBoolean("isDottedLine")
		if (isDottedLine != null) {
			polylineOptions.setDottedLine(isDottedLine);
		}
		runInMain(fun() {
			// 在地图上添加一条折线
			val aMap = (`$el` as MapView).getMap()
			aMap.addPolyline(polylineOptions).let {
				val info = Map<String, Any>()
				info.set("id", id)
				info.set("polyline", it)
				info.set("info", paramsObj)
				this.polylinesCache.push(info);
			}
		})
	}

	@JSMethod(uiThread = false)
	open fun setMinAndZoomLevel(params: String) {
		// Either bound may be given alone, and the other zoom limit is then left unchanged.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，setMinAndZoomLevel方法需要min或者max参数");
			return;
		}

		// 最小
		val min = paramsObj.getNumber("min")
		// 最大
		val max = paramsObj.getNumber("max")
		if (max == null && min == null) {
			console.log("错误，setMinAndZoomLevel方法需要min或者max参数");
			return;
		}

		// A missing side prints as null. For example, only max 18 logs "...null-18.0".
		val zoomTips = "插件层设置允许缩放的范围：" + min?.toFloat() + "-" + max?.toFloat()
		console.log(zoomTips);
		runInMain(fun() {
			val aMap = (`$el` as MapView).getMap()
			if (min != null) {
				aMap.setMinZoomLevel(min.toFloat())
			}
			if (max != null) {
				aMap.setMaxZoomLevel(max.toFloat())
			}
		})

	}

	@JSMethod(uiThread = false)
	open fun removeSomeMarkers(params: String) {
		// Expects a JSON array of objects with an id; ids are processed in order, each inside one
		// runInMain block.
		val paramsObjArray = JSON.parseArray(params)
		if (paramsObjArray == null) {
			console.log("错误，removeMarkers方法需要markers参数");
			return;
		}
		console.log("插件层删除marker:" + params)
		runInMain(fun() {
			for (i in 0 until paramsObjArray.length.toInt()) {
				// 删除指定id的marker
				val paramsObj = (paramsObjArray.get(i) as UTSJSONObject)
				// 1. 在markersCache中找到id相同的marker
				var index: Number = -1
				// The callback always returns false, so some visits every entry. Every entry with
				// a matching id has its marker removed from the map, and index ends up at the last
				// matching position, which is the one spliced out.
				this.markersCache.some(fun(markerItem: Map<String, Any>, itemIndex: Number): Boolean {
					val markerId = markerItem["id"]
					// A request without an id gives null, and no cached id is null, so it removes
					// nothing and index stays -1.
					if (markerId == paramsObj.getString("id")) {
						val marker = markerItem["marker"] as Marker
						// 删除标记点
						marker.remove();
						index = itemIndex;
					}
					return false;
				})

				console.log("删除index是" + index.toString(10) + "的marker")
				if (!numberEquals(index, -1)) {
					// 删除数据
					this.markersCache.splice(index, 1)
				}
			}
		})
	}

	@JSMethod(uiThread = false)
	open fun removeAllMarkers() {
		console.log("删除所有markers")
		// Removes each cached Marker from the map and empties the cache; any "smooth" overlays are
		// dropped together with their entries.
		runInMain(fun() {
			// 删除地图上的所有标记点
			for (i in 0 until this.markersCache.length.toInt()) {
				val marker = this.markersCache.get(i).get("marker") as Marker
				marker.remove();
			}
			// 清空
			this.markersCache.clear()
		})
	}

	@JSMethod(uiThread = false)
	open fun addMarkers(params: String) {
		// Each array element needs title, lat, lng and id. subtitle, anchor, icon and iconBase64
		// are optional.
		val paramsArr = JSON.parseArray(params)
		if (paramsArr == null) {
			console.log("错误，addMarkers方法需要markers参数");
			return;
		}
		console.log("插件层添加marker:" + params)

		// 循环遍历
		for (i in 0 until paramsArr.length.toInt()) {
			// A failed check returns from the whole method, not just this element. For example,
			// with three items where the second has no title, only the first is added.
			val markerObj = paramsArr.get(i) as UTSJSONObject?
			if (markerObj == null) {
				console.log("错误，addMarker方法需要marker参数");
				return;
			}

			// 标题
			val title = markerObj.getString("title")
			// 副标题
			val subtitle = markerObj.getString("subtitle")
			// 纬度
			val lat = markerObj.getNumber("lat")
			// 经度
			val lng = markerObj.getNumber("lng")
			// id
			val id = markerObj.getString("id")
			// 锚点
			var anchor = markerObj.getString("anchor")

			if (title == null) {
				console.log("错误，addMarker方法需要title参数");
				return;
			}
			if (lat == null) {
				console.log("错误，addMarker方法需要lat参数，数字类型");
				return;
			}
			if (lng == null) {
				console.log("错误，addMarker方法需要lng参数，数字类型");
				return;
			}
			if (id == null) {
				console.log("错误，addMarker方法需要id参数");
				return;
			}
			var subtitleVal = subtitle;
			if (subtitleVal == null) {
				subtitleVal = ""
			}

			// A missing anchor becomes "center"; an unrecognized value falls to the else branch
			// below, which is bottom-center.
			if (anchor == null) {
				anchor = "center"
			}

			val latlng = LatLng(lat.toDouble(), lng.toDouble())

			var markerOptions = MarkerOptions().position(latlng)
				.title(title)
				.snippet(subtitleVal)

			// set icon
			val aMap = `$el`!!.getMap()

			// 如果没有图标给一个默认的
			var iconResourcePath = markerObj.getString("icon")

			// An absent icon, or any value not starting with "http", is replaced by the default
			// marker image URL, so the URL branch always has a path to fetch.
			if (iconResourcePath == null || !iconResourcePath.startsWith("http")) {
				// set default icon
				iconResourcePath = "https://a.amap.com/jsapi_demos/static/demo-center/icons/poi-marker-default.png";
			}

			val base64Str = markerObj.getString("iconBase64")
			var bitmap: Bitmap? = null
			// Base64 is decoded on the calling thread before dispatch and takes precedence over
			// the URL when it decodes to a bitmap.
			if (base64Str != null) {
				// set base64
				bitmap = powuts.base64ToBitmap(base64Str)
			}
			console.log("转出来的base64是否为空:" + (bitmap == null))
			// The URL branch dispatches to "io" a second time from inside this task before
			// downloading.
			io.dcloud.uts.UTSAndroid.getDispatcher("io").async(fun(param: Any?) {
				if (bitmap != null) {
					// set base64
					var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

					markerOptions.icon(descriptor)
					runInMain(fun() {
						// 在地图上添加一个标记点
						val marker = aMap.addMarker(markerOptions)
						// 设置anchor
						if (anchor == "bottom") {
							marker.setAnchor(0.5f, 1.0f);
						} else if (anchor == "left") {
							marker.setAnchor(1.0f, 0.5f);
						} else if (anchor == "center") {
							marker.setAnchor(0.5f, 0.5f);
						} else if (anchor == "right") {
							marker.setAnchor(0.0f, 0.5f);
						} else if (anchor == "top") {
							marker.setAnchor(0.5f, 0.0f);
						} else {
							marker.setAnchor(0.5f, 1.0f);
						}

						// 在markersCache中查找是否有id相同的点
						val find = this.markersCache.find(fun(item: Map<String, Any>): Boolean {
							// 先判断是否给了id
							if (id == null) {
								return false
							}
							if (item["id"] == id) {
								return true
							}
							return false
						})

						// When the id is already cached, the new marker is taken off the map again
						// and the cached one stays.
						if (find == null) {
							// 添加到缓存
							val info = Map<String, Any>()
							info.set("id", id)
							info.set("marker", marker)
							info.set("info", markerObj)
							this.markersCache.push(info);

						} else {
							marker.remove()
							UTSAndroid.consoleDebugError("找到了当前的点");
						}
					})

				} else {
					io.dcloud.uts.UTSAndroid.getDispatcher("io").async(fun(innerParam: Any?) {
						powuts.urlToBitmap(iconResourcePath, fun(bitmap: Bitmap?) {
							// When the download gives no bitmap, no marker is added and nothing is
							// cached for this element.
							if (bitmap != null) {
								var descriptor = BitmapDescriptorFactory.fromBitmap(bitmap)

								markerOptions?.icon(descriptor)
								runInMain(fun() {
									// 在地图上添加一个标记点
									val marker = aMap.addMarker(markerOptions)
									// 设置anchor
									if (anchor == "bottom") {
										marker.setAnchor(0.5f, 1.0f);
									} else if (anchor == "left") {
										marker.setAnchor(1.0f, 0.5f);
									} else if (anchor == "center") {
										marker.setAnchor(0.5f, 0.5f);
									} else if (anchor == "right") {
										marker.setAnchor(0.0f, 0.5f);
									} else if (anchor == "top") {
										marker.setAnchor(0.5f, 0.0f);
									} else {
										marker.setAnchor(0.5f, 1.0f);
									}

									// 在markersCache中查找是否有id相同的点
									val find = this.markersCache.find(fun(item: Map<String, Any>): Boolean {
										if (item["id"] == id) {
											return true
										}
										return false
									})
									// The URL path handles a duplicate id differently: it removes
									// the old marker and caches the new one in its place.
									if (find == null) {
										// 添加到缓存
										val info = Map<String, Any>()
										info.set("id", id)
										info.set("marker", marker)
										info.set("info", markerObj)
										this.markersCache.push(info);
									} else {
										// 如果已经存在则修改图标
										(find["marker"] as Marker).remove()
										// The new marker takes the place of the old one in the
										// existing entry; that entry's "info" and any "smooth"
										// value are left as they were.
										find.set("marker", marker)
									}
								})
							}
						}, null)
					}, null)
				}
			}, null)

		}
	}


	@JSMethod(uiThread = false)
	open fun zoomTo(params: String) {
		// Requires zoomLevel; the camera jumps to it without animation, and its center stays where
		// it was.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，zoomTo方法需要zoomLevel参数");
			return;
		}
		val zoomLevel = paramsObj.getNumber("zoomLevel")
		if (zoomLevel == null) {
			console.log("错误，zoomTo方法需要zoomLevel参数");
			return;
		}

		console.log("插件层缩放地图到" + zoomLevel.toString(10) + "级")

		// 改变地图的显示范围
		runInMain(fun() {
			(`$el` as MapView).getMap()?.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel.toFloat()))
		})
	}

	@JSMethod(uiThread = false)
	open fun moveTo(params: String) {
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，moveTo方法需要参数");
			return;
		}
		// {lng: 116.666632, lat: 39.910445, animate:true}
		// 当前位置
		val latitude = paramsObj.getNumber("lat")
		val longitude = paramsObj.getNumber("lng")
		val animate = paramsObj.getBoolean("animate")
		if (longitude == null) {
			console.log("错误，moveTo方法需要lng参数");
			return;
		}
		if (latitude == null) {
			console.log("错误，moveTo方法需要lat参数");
			return;
		}
		console.log("插件层移动地图到: " + JSON.stringify(paramsObj));
		// newLatLng changes only the center, so zoom, tilt and bearing stay as they were; only an
		// explicit animate true animates.
		val latlng = LatLng(latitude.toDouble(), longitude.toDouble());
		runInMain(fun() {
			// animate 为 true 时展示移动地图的过程
			val cameraUpdate = CameraUpdateFactory.newLatLng(latlng)
			if (animate == true) {
				(`$el` as MapView).getMap().animateCamera(cameraUpdate)
			} else {
				(`$el` as MapView).getMap().moveCamera(cameraUpdate)
			}
		})
	}

	@JSMethod(uiThread = false)
	open fun getCameraInfo(): UTSJSONObject {
		// Reads the camera directly, not through runInMain, and returns a snapshot of target
		// latitude and longitude, zoom, tilt and bearing taken at call time.
		val aMap = (`$el` as MapView).getMap()
		val cameraPosition = aMap.getCameraPosition()
		val target = cameraPosition.target;
		val res = object : UTSJSONObject() {
			var latitude = target.latitude
			var longitude = target.longitude
			var zoom = cameraPosition.zoom
			var tilt = cameraPosition.tilt
			var bearing = cameraPosition.bearing
		}
		console.log("插件层获取地图当前视角信息:"+JSON.stringify(res))
		return res
	}

	@JSMethod(uiThread = false)
	open fun enableRotateGesture(enable:Boolean) {
		console.log("设置是否开启旋转手势："+enable)
		// Each of the four gesture methods forwards its flag to the matching UiSettings setter
		// inside runInMain.
		runInMain(fun() {
			(`$el` as MapView).getMap().getUiSettings().setRotateGesturesEnabled(enable)
		})
	}

	@JSMethod(uiThread = false)
	open fun enableTiltGesture(enable:Boolean) {
		console.log("设置是否开启倾斜手势："+enable)
		runInMain(fun() {
			(`$el` as MapView).getMap().getUiSettings().setTiltGesturesEnabled(enable)
		})
	}

	@JSMethod(uiThread = false)
	open fun enableScrollGesture(enable:Boolean) {
		console.log("设置是否开启拖拽手势："+enable)
		runInMain(fun() {
			(`$el` as MapView).getMap().getUiSettings().setScrollGesturesEnabled(enable)

		})
	}

	@JSMethod(uiThread = false)
	open fun enableZoomGesture(enable:Boolean) {
		console.log("设置是否开启缩放手势："+enable)
		runInMain(fun() {
			(`$el` as MapView).getMap().getUiSettings().setZoomGesturesEnabled(enable)

		})
	}

	@JSMethod(uiThread = false)
	open fun showZoomBtn(show:Boolean) {
		console.log("设置是否展示缩放按钮："+show)
		// The three button methods use safe calls on getMap and getUiSettings and change one
		// control each.
		runInMain(fun() {
			(`$el` as MapView).getMap()?.getUiSettings()?.setZoomControlsEnabled(show);
		})
	}

	@JSMethod(uiThread = false)
	open fun showCompassBtn(show:Boolean) {
		console.log("设置是否展示指南针按钮："+show)
		runInMain(fun() {
			(`$el` as MapView).getMap()?.getUiSettings()?.setCompassEnabled(show);
		})
	}

	@JSMethod(uiThread = false)
	open fun showMyLocationBtn(show:Boolean) {
		console.log("设置是否展示定位按钮："+show)
		runInMain(fun() {
			(`$el` as MapView).getMap()?.getUiSettings()?.setMyLocationButtonEnabled(show);
		})
	}

	@JSMethod(uiThread = false)
	open fun showMyLocation(params:String) {
		console.log("设置是否展示自身位置："+params)
		// Requires "show". When it is false, location display is only switched off and the style
		// set earlier is left in place.
		val paramsObj = JSON.parseObject(params)
		if (paramsObj == null) {
			console.log("错误，showMyLocation方法需要参数");
			return;
		}
		val show = paramsObj.getBoolean("show")
		if (show == null) {
			console.log("错误，showMyLocation方法需要参数show");
			return;
		}
		val updatingMapCenter = paramsObj.getBoolean("updatingMapCenter")
		runInMain(fun() {
			val aMap = (`$el` as MapView).getMap()
			if (show) {
				val myLocationStyle = MyLocationStyle()
				myLocationStyle.interval(2000) //设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
				// Only an explicit true for updatingMapCenter moves the map to the location, and
				// anything else leaves the center. The 2000 ms interval applies only in continuous
				// location mode.
				if (updatingMapCenter == true) {
					// 定位点随设备方向旋转，并移动到地图中心
					myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE)
				} else {
					// 定位点随设备方向旋转，不移动到地图中心
					myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER)
				}
				aMap.setMyLocationStyle(myLocationStyle)
				aMap.setMyLocationEnabled(true); //① 蓝点展示
			} else {
				// 关闭定位
				aMap.setMyLocationEnabled(false);
			}
		})
	}

	@JSMethod(uiThread = false)
	open fun showTraffic(show:Boolean) {
		console.log("设置是否展示路况信息："+show)
		// Turns the traffic layer on or off from the boolean, inside runInMain.
		runInMain(fun() {
			val aMap = (`$el` as MapView).getMap()
			aMap.setTrafficEnabled(show);
		})
	}
}

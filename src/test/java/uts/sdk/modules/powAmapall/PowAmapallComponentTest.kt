/*
 * Drives PowAmapallComponent through its public JSON-string methods on a Robolectric activity and
 * checks the map objects, caches and events that result. Private caches and listeners are read by
 * reflection through field, ids and first. Every emitted event lands in events as "name detail".
 * Work the component posts to the main looper or does elsewhere is run by idle and awaited by
 * waitFor. spyMap puts a Mockito spy in front of the map so calls can be verified and what it adds
 * is collected. load runs before each test on a fresh instance.
 */
package uts.sdk.modules.powAmapall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polygon
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.TileOverlay
import com.sun.net.httpserver.HttpServer
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.spy
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val ICON = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR42mO4o6HxHx9mGBkKAIMRisFYjZnyAAAAAElFTkSuQmCC"

@RunWith(RobolectricTestRunner::class)
class PowAmapallComponentTest {
	/**
	 * A created, started and resumed activity gives the component its context.
	 */
	private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	private val comp = PowAmapallComponent(UniSDKInstance(activity), AbsVContainer<Any>(), AbsComponentData<Any>())
	/**
	 * Copy-on-write, so waitFor can read the list while events are appended from any thread.
	 */
	private val events = CopyOnWriteArrayList<String>()
	private val added = ArrayList<Any>()
	/**
	 * Private fields that load is expected to fill and unload to set back to null.
	 */
	private val listeners = listOf("markerClickListener", "cameraListener", "amapClickListener", "screenshotListener")

	@Before
	fun load() {
		// Set before load so nothing emitted during load is missed. Each entry is the event name,
		// a space, and the detail as text.
		comp.emitListener = { name, detail -> events.add("$name $detail") }
		comp.load()
	}

	/**
	 * Runs every task posted to the main looper so far. Robolectric holds posted work until the
	 * looper is idled, so results of posted calls only show after this.
	 */
	private fun idle() = shadowOf(Looper.getMainLooper()).idle()

	private fun waitFor(check: () -> Boolean) {
		// At most 400 rounds of idle, check and a 10 ms sleep, roughly four seconds, before the
		// test fails.
		repeat(400) {
			idle()
			if (check()) return
			Thread.sleep(10)
		}
		fail("timed out")
	}

	@Suppress("UNCHECKED_CAST")
	private fun <T> field(name: String): T = PowAmapallComponent::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(comp) as T }

	/**
	 * Each cache entry is a string-keyed Map, and this lists the "id" of every entry in cache
	 * order.
	 */
	private fun ids(cache: String) = field<UTSArray<Map<String, Any>>>(cache).map { it["id"] }

	/**
	 * Throws if the cache is empty or the first entry lacks the key.
	 */
	private fun first(cache: String, key: String): Any = field<UTSArray<Map<String, Any>>>(cache)[0][key]!!

	/**
	 * Null when no cached entry has that id or the entry holds no marker.
	 */
	private fun marker(id: String) = comp.markersCache.find { it["id"] == id }?.get("marker") as Marker?

	private fun markers(json: String) = comp.addMarkers("[" + json.split("|").joinToString(",") { """{"title":"T","lat":39.1,"lng":116.1,$it}""" } + "]")

	/** The map, spied, so that calls only the renderer would answer can be checked; what it adds is kept. */
	private fun spyMap(): AMap {
		// A Mockito spy copies the real map's state, so settings read back later reflect calls
		// made on the spy.
		val map = spy(comp.`$el`!!.getMap())
		// Each tile overlay is itself spied before it is recorded, so a test can verify remove on
		// it.
		doAnswer { spy(it.callRealMethod()).also { added.add(it) } }.`when`(map).addTileOverlay(any())
		doAnswer { it.callRealMethod().also { added.add(it) } }.`when`(map).addMarker(any())
		// From here the component reaches the spy through $el, so verify sees only calls made
		// after this swap.
		comp.`$el` = object : MapView(activity) {
			override fun getMap() = map
		}
		return map
	}

	private fun <T> withServer(body: (String) -> T): T {
		val png = Base64.getDecoder().decode(ICON)
		// Port 0 lets the system choose a free port, which is read back through server.address.
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		// Serves the decoded ICON bytes with status 200 and their exact length.
		server.createContext("/icon.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
		server.start()
		try {
			return body("http://127.0.0.1:${server.address.port}/icon.png")
		} finally {
			// Stopped in finally so the port is freed even when the body throws or an assertion
			// fails.
			server.stop(0)
		}
	}

	@Test
	fun loadAndUnloadReleaseEverything() {
		listeners.forEach { assertNotNull(field<Any?>(it)) }
		markers(""""id":"a","iconBase64":"$ICON"""")
		comp.drawCircle("""{"id":"c","lat":1,"lng":2,"radius":10}""")
		waitFor { marker("a") != null }
		val a = marker("a")!!
		// After unload and an idle, the marker is off the map, the circle cache is empty and every
		// listener field is null.
		comp.unload()
		idle()
		assertTrue(a.isRemoved())
		assertTrue(ids("circlesCache").isEmpty())
		listeners.forEach { assertNull(field<Any?>(it)) }
	}

	@Test
	fun markersAddRemoveAndClick() {
		// Both plain base64 and a data:image/png;base64, prefix are accepted. Entry b repeats
		// "title", with the helper's "T" before its own "B", and the click event below expects
		// "B".
		markers(""""id":"a","iconBase64":"$ICON"|"id":"b","title":"B","iconBase64":"data:image/png;base64,$ICON"|"id":"c","iconBase64":"$ICON"""")
		waitFor { comp.markersCache.size == 3 }
		val b = marker("b")!!
		// The click listener returns true for a cached marker and emits exactly one markerClick
		// event carrying that marker's data.
		assertTrue(field<PowMarkerClickListener>("markerClickListener").onMarkerClick(b))
		assertTrue(events.single().startsWith("markerClick {") && events.single().contains(""""title":"B""""))
		// Only the listed id goes, so a and c stay in the cache.
		comp.removeSomeMarkers("""[{"id":"b"}]""")
		idle()
		assertTrue(b.isRemoved())
		assertEquals(setOf("a", "c"), ids("markersCache").toSet())
		comp.removeAllMarkers()
		idle()
		assertTrue(comp.markersCache.isEmpty())
	}

	@Test
	fun iconsFromUrl() = withServer { url ->
		markers(""""id":"u","anchor":"top","icon":"$url"""")
		// The icon is fetched from the URL, so the marker appears later and is polled for. Anchor
		// "top" gives v = 0.
		waitFor { marker("u") != null }
		assertEquals(0f, marker("u")!!.getAnchorV())
		comp.showMyLocation("""{"show":true}""")
		idle()
		comp.setMyLocationIcon("""{"icon":"$url"}""")
		// The my-location icon from a URL also arrives later, hence the poll rather than a single
		// idle.
		waitFor { comp.`$el`!!.getMap().getMyLocationStyle().getMyLocationIcon() != null }
	}

	@Test
	fun markerAnchors() {
		// Maps each anchor name to its expected (u, v). "left" gives u = 1, "right" gives u = 0,
		// and an unknown name such as "x" falls back to bottom, (0.5, 1).
		val anchors = listOf("bottom" to (0.5f to 1f), "left" to (1f to 0.5f), "right" to (0f to 0.5f), "top" to (0.5f to 0f), "center" to (0.5f to 0.5f), "x" to (0.5f to 1f))
		markers(anchors.joinToString("|") { """"id":"${it.first}","anchor":"${it.first}","iconBase64":"$ICON"""" } + """|"id":"none","iconBase64":"$ICON"""")
		waitFor { comp.markersCache.size == 7 }
		// A marker with no anchor at all gets the centre, (0.5, 0.5), not the bottom used for
		// unknown names.
		for ((id, uv) in anchors + ("none" to (0.5f to 0.5f))) {
			assertEquals(id, uv, marker(id)!!.getAnchorU() to marker(id)!!.getAnchorV())
		}
	}

	@Test
	fun overlaysDrawAndRemoveById() {
		// The first of each kind carries style options and the second only the required ones.
		// Points are "lng,lat" strings.
		comp.drawPolyline("""{"id":"l1","points":["116.1,39.1","116.2,39.2"],"width":6,"color":"#FF0000","isDottedLine":true}""")
		comp.drawPolyline("""{"id":"l2","points":["116.3,39.3","116.4,39.4"]}""")
		comp.drawCircle("""{"id":"c1","lat":39,"lng":116,"radius":500,"lineWidth":2,"fillColor":"#4400FF00","strokeColor":"#00AA00"}""")
		comp.drawCircle("""{"id":"c2","lat":38,"lng":115,"radius":50}""")
		comp.drawPolygon("""{"id":"p1","points":["116,39","116.1,39","116.1,39.1"],"lineWidth":3,"fillColor":"#22FF0000"}""")
		comp.drawPolygon("""{"id":"p2","points":["117,39","117.1,39","117.1,39.1"]}""")
		idle()
		val line = first("polylinesCache", "polyline") as Polyline
		// "116.1,39.1" gives latitude 39.1, so the first number is the longitude.
		assertEquals(39.1, line.getPoints()[0].latitude, 0.0)
		// Width 6, dotted, and "#FF0000" parsed to Color.RED.
		assertTrue(line.isDottedLine() && line.getWidth() == 6f && line.getColor() == Color.RED)
		assertEquals(500.0, (first("circlesCache", "circle") as Circle).getRadius(), 0.0)
		assertEquals(116.1, (first("polygonsCache", "polygon") as Polygon).getPoints()[1].longitude, 0.0)
		comp.removePolyline("""{"id":"l1"}""")
		comp.removeCircle("""{"id":"c2"}""")
		comp.removePolygon("""{"id":"p1"}""")
		idle()
		// Removing by id leaves the other entry of each kind, in the order l2, c1, p2.
		assertEquals(listOf("l2", "c1", "p2"), ids("polylinesCache") + ids("circlesCache") + ids("polygonsCache"))
		comp.removeAllPolylines()
		comp.removeAllCircles()
		comp.removeAllPolygons()
		idle()
		assertEquals(listOf<Any>(), ids("polylinesCache") + ids("circlesCache") + ids("polygonsCache"))
	}

	@Test
	fun heatMapShowsAndRemoves() {
		spyMap()
		val heat = """{"points":[{"lat":39.9,"lng":116.4,"intensity":3},{"lat":39.91}],"gradient":{"colors":["#00FF00","#FF0000"],"startPoints":[0.2,1.0]}}"""
		// With "0.2," cut out, two colours face one start point, and this must add no overlay. The
		// second point, which lacks lng, does not stop the full call that follows.
		comp.showHeatMap(heat.replace("0.2,", ""))
		assertTrue(added.isEmpty())
		comp.showHeatMap(heat)
		comp.removeHeatMap()
		// The overlay was spied when added, so its remove can be verified. heatMapLayer is then
		// null.
		verify(added.single() as TileOverlay).remove()
		assertNull(field("heatMapLayer"))
	}

	@Test
	fun cameraCallsAndRegionEvents() {
		val map = spyMap()
		// With animate true the move goes through animateCamera. zoomTo, which carries no animate,
		// goes through moveCamera.
		comp.moveTo("""{"lat":39.9,"lng":116.4,"animate":true}""")
		comp.zoomTo("""{"zoomLevel":14}""")
		comp.setMinAndZoomLevel("""{"min":4,"max":18}""")
		idle()
		val update = ArgumentCaptor.forClass(CameraUpdate::class.java)
		verify(map).animateCamera(update.capture())
		assertEquals(39.9, update.value.getCameraUpdateFactoryDelegate().cameraPosition.target.latitude, 0.0)
		verify(map).moveCamera(update.capture())
		assertEquals(14f, update.value.getCameraUpdateFactoryDelegate().zoom)
		assertEquals(4f to 18f, map.getMinZoomLevel() to map.getMaxZoomLevel())
		// getCameraInfo is stringified and parsed back, so its latitude is compared as a JSON
		// number.
		val info = JSON.parseObject(JSON.stringify(comp.getCameraInfo()))!!
		assertEquals(map.getCameraPosition().target.latitude, info.getNumber("latitude")!!.toDouble(), 1e-9)
		assertNotNull(info["zoom"] ?: info["tilt"] ?: info["bearing"])

		val camera = field<PowCameraChangeListener>("cameraListener")
		// A first change emits regionWillChange, and a repeated change adds nothing. A finish
		// emits regionDidChange and lets the next change emit regionWillChange again, so five
		// callbacks give four events.
		val position = CameraPosition(LatLng(1.0, 2.0), 10f, 0f, 0f)
		camera.onCameraChange(position)
		camera.onCameraChange(position)
		camera.onCameraChangeFinish(position)
		camera.onCameraChange(position)
		camera.onCameraChangeFinish(position)
		assertEquals(listOf("regionWillChange", "regionDidChange", "regionWillChange", "regionDidChange"), events.map { it.substringBefore(" ") })
		// The finish event carries the position as centerLon 2.0, centerLat 1.0 and zoom 10.0.
		assertEquals("""regionDidChange {"centerLon":2.0,"centerLat":1.0,"zoom":10.0}""", events.last())
	}

	@Test
	fun settingsReachTheMap() {
		val map = spyMap()
		// "中" selects AMap.CHINESE and "en" selects AMap.ENGLISH.
		comp.changeLanguage("""{"switchToLanguage":"中"}""")
		comp.changeLanguage("""{"switchToLanguage":"en"}""")
		comp.showTraffic(true)
		comp.showScaleSize(true)
		comp.showZoomBtn(false)
		comp.showCompassBtn(true)
		comp.showMyLocationBtn(true)
		comp.enableRotateGesture(false)
		comp.enableTiltGesture(false)
		comp.enableScrollGesture(false)
		comp.enableZoomGesture(false)
		idle()
		verify(map).setMapLanguage(AMap.CHINESE)
		verify(map).setMapLanguage(AMap.ENGLISH)
		verify(map).setTrafficEnabled(true)
		// The UI settings are read back from the spied map to check that each switch took effect.
		val ui = map.getUiSettings()
		assertTrue(ui.isScaleControlsEnabled() && !ui.isZoomControlsEnabled() && ui.isCompassEnabled() && ui.isMyLocationButtonEnabled())
		assertFalse(ui.isRotateGesturesEnabled() || ui.isTiltGesturesEnabled() || ui.isScrollGesturesEnabled() || ui.isZoomGesturesEnabled())
	}

	@Test
	fun mapTypeNames() {
		val map = spyMap()
		// Names match regardless of case, as "SATELLITE" and "Navi" show. "navinight" is expected
		// to pass the raw value 6.
		val types = listOf("normal" to AMap.MAP_TYPE_NORMAL, "SATELLITE" to AMap.MAP_TYPE_SATELLITE, "night" to AMap.MAP_TYPE_NIGHT, "Navi" to AMap.MAP_TYPE_NAVI, "bus" to AMap.MAP_TYPE_BUS, "navinight" to 6)
		for ((name, type) in types + ("unknown" to 0)) {
			comp.setMapType("""{"mapType":"$name"}""")
		}
		types.forEach { verify(map).setMapType(it.second) }
		// Only six calls for seven names, because "unknown" sets no map type.
		verify(map, times(6)).setMapType(anyInt())
	}

	@Test
	fun myLocationStyleAndIcon() {
		val map = comp.`$el`!!.getMap()
		// With updatingMapCenter the style type is expected to be 4. Without it, after an icon is
		// set, the type is 5.
		comp.showMyLocation("""{"show":true,"updatingMapCenter":true}""")
		idle()
		assertTrue(map.isMyLocationEnabled())
		assertEquals(4, map.getMyLocationStyle().getMyLocationType())
		comp.showMyLocation("""{"show":true}""")
		idle()
		comp.setMyLocationIcon("""{"iconBase64":"$ICON"}""")
		idle()
		assertNotNull(map.getMyLocationStyle().getMyLocationIcon())
		assertEquals(5, map.getMyLocationStyle().getMyLocationType())
		// An object without an icon clears it at once, with no idle needed.
		comp.setMyLocationIcon("{}")
		assertNull(map.getMyLocationStyle().getMyLocationIcon())
		comp.showMyLocation("""{"show":false}""")
		idle()
		assertFalse(map.isMyLocationEnabled())
	}

	@Test
	fun moveAnimationEndsThroughOverlayCallback() {
		// Anchor "top" gives v = 0. removeMarkerWhenFinish takes the marker off the map and out of
		// the cache once the finish event is emitted.
		comp.addMoveAnimation("""{"id":"m","points":["116.1,39.1","116.2,39.2"],"duration":1,"anchor":"top","removeMarkerWhenFinish":true,"iconBase64":"$ICON"}""")
		waitFor { marker("m") != null }
		val m = marker("m")!!
		assertEquals(0f, m.getAnchorV())
		waitFor { events.isNotEmpty() }
		// The finish event echoes the id and the first and last point strings.
		assertEquals("""moveAnimationFinish {"id":"m","startPoint":"116.1,39.1","endPoint":"116.2,39.2"}""", events.single())
		assertTrue(m.isRemoved() && comp.markersCache.isEmpty())
	}

	@Test
	fun twoMovesAtOnceFinishWithTheirOwnIds() {
		// The path /sdcard/a.png is never created by the test, yet a marker is still expected.
		comp.addMoveAnimation("""{"id":"a","points":["116.1,39.1","116.2,39.2"],"duration":1,"removeMarkerWhenFinish":true,"icon":"/sdcard/a.png"}""")
		waitFor { marker("a") != null }
		// b runs longer (2 against 1) and is kept when done. When a's finish arrives first, only b
		// is left in the cache.
		comp.addMoveAnimation("""{"id":"b","points":["116.3,39.3","116.4,39.4"],"duration":2,"iconBase64":"$ICON"}""")
		waitFor { events.isNotEmpty() }
		assertEquals("""moveAnimationFinish {"id":"a","startPoint":"116.1,39.1","endPoint":"116.2,39.2"}""", events[0])
		assertEquals(listOf("b"), ids("markersCache"))
	}

	@Test
	fun screenshotIsWrittenAndReported() {
		val map = spyMap()
		comp.mapScreenshot()
		val listener = field<PowOnMapScreenShotListener>("screenshotListener")
		verify(map).getMapScreenShot(listener)
		listener.onMapScreenShot(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0)
		// The detail is JSON carrying hasGrid and a file path. Bytes 1 to 3 of a PNG file read
		// "PNG".
		val res = JSON.parseObject(events.single().substringAfter("mapScreenshotRes "))!!
		assertEquals(true, res.getBoolean("hasGrid"))
		assertEquals("PNG", String(File(res.getString("path")!!).readBytes(), 1, 3))
	}

	@Test
	fun mapClickEmitsThePoint() {
		field<PowAmapClickListener>("amapClickListener").onMapClick(LatLng(39.5, 116.5))
		assertEquals("""mapClick {"lat":39.5,"lng":116.5}""", events.single())
	}

	@Test
	fun locationListenerHandsOnEveryField() {
		val results = ArrayList<UTSJSONObject>()
		val listener = PowLocationListener()
		listener.cb = { results.add(it) }
		// Only a few fields are set and the rest keep AMapLocation defaults, yet all 28 keys are
		// expected.
		val fix = AMapLocation("gps")
		fix.setLatitude(39.9)
		fix.setLongitude(116.4)
		fix.setTime(1000)
		fix.setAddress("A street")
		fix.setSatellites(7)
		listener.onLocationChanged(fix)
		val res = results.single()
		assertEquals(28, res.toMap().size)
		// timestamp stays a Long, and errorCode is 0 for a fix that set none.
		assertEquals(listOf(39.9, 116.4, 1000L, "A street", 7, "gps", 0), listOf("lat", "lon", "timestamp", "address", "satellites", "provider", "errorCode").map { res[it] })
	}

	@Test
	fun missingParametersChangeNothing() {
		val map = spyMap()
		// Each call lacks a required part or gets text that is not JSON. The four markers each
		// miss one of title, lat, lng and id, the circles miss radius or id, and the animations
		// miss id, points or duration.
		val calls = listOf(
			"addMarkers" to """[{"lat":1,"lng":2,"id":"x"},{"title":"T","lng":2,"id":"x"},{"title":"T","lat":1,"id":"x"},{"title":"T","lat":1,"lng":2}]""",
			"addMarkers" to "oops", "removeSomeMarkers" to "{}", "drawCircle" to """{"id":"c","lat":1,"lng":2}""", "drawCircle" to """{"lat":1,"lng":2,"radius":3}""",
			"drawPolyline" to """{"points":[]}""", "drawPolygon" to """{"points":[]}""", "removeCircle" to "{}", "removePolygon" to "{}", "removePolyline" to "{}",
			"showHeatMap" to """{"gradient":{}}""", "showHeatMap" to """{"points":[]}""", "showHeatMap" to """{"points":[],"gradient":{"colors":[]}}""",
			"addMoveAnimation" to """{"points":[],"duration":1}""", "addMoveAnimation" to """{"id":"m","duration":1}""", "addMoveAnimation" to """{"id":"m","points":[]}""",
			"moveTo" to """{"lat":1}""", "moveTo" to """{"lng":1}""", "zoomTo" to "{}", "setMinAndZoomLevel" to "{}", "setMapType" to "{}",
			"changeLanguage" to "{}", "showMyLocation" to "{}", "setVisibleIncludeMarkers" to "oops", "setMyLocationIcon" to "oops")
		for ((method, json) in calls) {
			// getMethod finds only public methods taking a single String, so each name must match
			// such a method.
			PowAmapallComponent::class.java.getMethod(method, String::class.java).invoke(comp, json)
		}
		// Gives background work started by these calls time to finish before the main looper is
		// drained.
		Thread.sleep(200)
		idle()
		assertEquals(listOf<Any>(), ids("markersCache") + ids("circlesCache") + ids("polylinesCache") + ids("polygonsCache") + added)
		assertNull(field("heatMapLayer"))
		verify(map, times(0)).moveCamera(any())
		verify(map, times(0)).setMapType(anyInt())
		verify(map, times(0)).setMyLocationEnabled(true)
	}

	// The slips mended in place: each of these failed before.

	@Test
	fun moveAnimationMovesTheCachedMarker() {
		markers(""""id":"a","iconBase64":"$ICON"""")
		waitFor { marker("a") != null }
		val a = marker("a")!!
		comp.addMoveAnimation("""{"id":"a","points":["116.1,39.1","116.2,39.2"],"duration":1}""")
		waitFor { events.isNotEmpty() }
		// The cached marker is reused rather than a new one added. It gains a "smooth" entry and
		// ends at the last point's latitude, 39.2.
		assertEquals(listOf(a), comp.markersCache.map { it["marker"] })
		assertNotNull(comp.markersCache[0]["smooth"])
		assertEquals(39.2, a.getPosition().latitude, 1e-6)
	}

	@Test
	fun visibleRegionIncludesTheCachedMarkers() {
		markers(""""id":"a","iconBase64":"$ICON"|"id":"b","lat":40.5,"lng":117.5,"iconBase64":"$ICON"""")
		waitFor { comp.markersCache.size == 2 }
		// Spied after both markers exist, so verify sees only the camera move made by
		// setVisibleIncludeMarkers.
		val map = spyMap()
		comp.setVisibleIncludeMarkers("""{"markers":[{"id":"a"},{"id":"b"}],"paddingLeft":10}""")
		idle()
		val update = ArgumentCaptor.forClass(CameraUpdate::class.java)
		verify(map).moveCamera(update.capture())
		val bounds = update.value.getCameraUpdateFactoryDelegate().bounds
		// a sits at the helper's 39.1, 116.1 and b at 40.5, 117.5, and the bounds must hold both.
		assertTrue(bounds.contains(LatLng(39.1, 116.1)) && bounds.contains(LatLng(40.5, 117.5)))
	}

	@Test
	fun markerWithACachedIdFromUrlReplacesTheCachedOne() = withServer { url ->
		markers(""""id":"u","icon":"$url"""")
		waitFor { marker("u") != null }
		val old = marker("u")!!
		markers(""""id":"u","icon":"$url"""")
		// Adding the same id again with a URL icon removes the old marker and leaves one live
		// cache entry.
		waitFor { old.isRemoved() }
		assertFalse(marker("u")!!.isRemoved())
		assertEquals(1, comp.markersCache.size)
	}

	@Test
	fun markerWithACachedIdFromBase64LeavesTheMap() {
		val map = spyMap()
		markers(""""id":"a","iconBase64":"$ICON"""")
		waitFor { added.size == 1 }
		markers(""""id":"a","iconBase64":"$ICON"""")
		waitFor { added.size == 2 }
		// With a base64 icon the second marker is added and then taken off, while the cache keeps
		// the first.
		assertTrue((added[1] as Marker).isRemoved())
		assertSame(added[0], marker("a"))
		verify(map, times(2)).addMarker(any())
	}

	@Test
	fun heatMapReplacesThePreviousLayer() {
		spyMap()
		val heat = """{"points":[{"lat":39.9,"lng":116.4}],"gradient":{"colors":["#FF0000"],"startPoints":[1.0]}}"""
		comp.showHeatMap(heat)
		comp.showHeatMap(heat)
		// A second showHeatMap removes the first overlay and keeps the new one in heatMapLayer.
		verify(added[0] as TileOverlay).remove()
		assertSame(added[1], field("heatMapLayer"))
	}

	@Test
	fun startLocationHandsFixesOnUntilStopped() {
		// The SDK's privacy show and agree flags are set first, because the location client checks
		// them when it is created.
		AMapLocationClient.updatePrivacyShow(activity, true, true)
		AMapLocationClient.updatePrivacyAgree(activity, true)
		// locationClient is a top-level property of the module's Index file. It is held in a
		// static field of IndexKt, so get(null) reads it.
		val client = Class.forName("uts.sdk.modules.powAmapall.IndexKt").getDeclaredField("locationClient").also { it.isAccessible = true }
		startLocation { }
		waitFor { (client.get(null) as AMapLocationClient).isStarted() }
		// stopLocation sets the shared client back to null.
		stopLocation()
		assertNull(client.get(null))

		val results = ArrayList<UTSJSONObject>()
		val listener = PowLocationListener()
		listener.cb = { results.add(it) }
		val error = AMapLocation("lbs")
		// A failed fix still reaches the callback, with errorCode 12 for the permission failure
		// and the errorInfo the fix reports.
		error.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION)
		error.setErrorInfo("no permission")
		listener.onLocationChanged(error)
		assertEquals(listOf(12, error.getErrorInfo()), listOf(results[0]["errorCode"], results[0]["errorInfo"]))
	}
}

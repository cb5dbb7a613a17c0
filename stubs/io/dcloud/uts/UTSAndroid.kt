// Stand-in for the UTS runtime: the app's activity, its lifecycle hooks, and the dispatchers.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object UTSAndroid {
	private var activity: Activity? = null
	private val hooks = HashMap<String, () -> Unit>()
	private val io = Executors.newCachedThreadPool { Thread(it, "uts-io").apply { isDaemon = true } }

	class Dispatcher(private val executor: Executor) {
		fun async(action: (Any?) -> Unit, param: Any?) {
			executor.execute { action(param) }
		}
	}

	/** Called by the runtime when a page's component is made: its activity becomes the app's. */
	fun attach(activity: Activity) {
		if (this.activity === activity) {
			return
		}
		this.activity = activity
		activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
			override fun onActivityCreated(a: Activity, state: Bundle?) {}
			override fun onActivityStarted(a: Activity) {}
			override fun onActivityResumed(a: Activity) = run("resume", a)
			override fun onActivityPaused(a: Activity) = run("pause", a)
			override fun onActivityStopped(a: Activity) {}
			override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
			override fun onActivityDestroyed(a: Activity) = run("destroy", a)
			private fun run(hook: String, a: Activity) {
				if (a === activity) hooks[hook]?.invoke()
			}
		})
	}

	fun getUniActivity(): Activity? = activity

	/**
	 * Any name gives the same daemon pool here, so even "main" work runs off the main thread. The
	 * UTS runtime runs "main" work on the UI thread.
	 */
	fun getDispatcher(name: String): Dispatcher = Dispatcher(io)

	fun onAppActivityPause(callback: () -> Unit) {
		hooks["pause"] = callback
	}

	fun onAppActivityResume(callback: () -> Unit) {
		hooks["resume"] = callback
	}

	fun onAppActivityDestroy(callback: () -> Unit) {
		hooks["destroy"] = callback
	}

	fun offAppActivityPause() {
		hooks.remove("pause")
	}

	fun offAppActivityResume() {
		hooks.remove("resume")
	}

	fun offAppActivityDestroy() {
		hooks.remove("destroy")
	}

	fun consoleDebugError(vararg args: Any?) {
		println("error: " + args.joinToString(" "))
	}
}

// Stand-in for the UTS runtime: the base of a native component that uni-app places in a page.
package io.dcloud.uts.component

import android.app.Activity
import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.uts.UTSAndroid

abstract class UTSComponent<T : View>(instance: UniSDKInstance, parent: AbsVContainer<out Any>, componentData: AbsComponentData<out Any>) {
	var `$el`: T? = null
	var `$androidContext`: Context? = instance.getContext()

	/** Where the host page receives the component's events. */
	var emitListener: ((String, Any?) -> Unit)? = null

	init {
		(instance.getContext() as? Activity)?.let { UTSAndroid.attach(it) }
	}

	fun `$emit`(event: String, detail: Any?) {
		emitListener?.invoke(event, detail)
	}

	/** What uni-app does to show the component: created, then its view loaded into $el and laid out. */
	fun load() {
		created()
		NVBeforeLoad()
		`$el` = NVLoad()
		NVLoaded()
		NVLayouted()
	}

	/** What uni-app does when the page goes away. */
	fun unload() {
		NVBeforeUnload()
		unmounted()
		NVUnloaded()
	}

	abstract fun NVLoad(): T
	open fun NVBeforeLoad() {}
	open fun NVLoaded() {}
	open fun NVLayouted() {}
	open fun NVBeforeUnload() {}
	open fun NVUnloaded() {}
	open fun NVMeasure(size: UTSSize): UTSSize = size
	open fun created() {}
	open fun unmounted() {}
}

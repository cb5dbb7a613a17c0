// Stand-in for the UTS runtime: JS's console, printed where the developer sees it.
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) {
		println("console: " + args.joinToString(" "))
	}
}

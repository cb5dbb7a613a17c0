// Stand-in for the UTS runtime: JS's Date, the moment it was made.
package io.dcloud.uts

open class Date {
	private val time = System.currentTimeMillis()

	fun valueOf(): Number = time
}

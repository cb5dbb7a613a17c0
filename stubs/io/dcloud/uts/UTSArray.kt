// Stand-in for the UTS runtime: a JS array.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	operator fun get(index: Number): E = get(index.toInt())

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	fun find(predicate: (E) -> Boolean): E? = firstOrNull(predicate)

	fun some(predicate: (E, Number) -> Boolean): Boolean = indices.any { predicate(get(it), it) }

	/**
	 * Past the end this throws, where JS splice stops there.
	 */
	fun splice(start: Number, deleteCount: Number): UTSArray<E> {
		val removed = UTSArray<E>()
		repeat(deleteCount.toInt()) { removed.add(removeAt(start.toInt())) }
		return removed
	}
}

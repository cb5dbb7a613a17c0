// Stand-in for the UTS runtime: JS's global functions and the number and string operations that
// compiled UTS code imports.
package io.dcloud.uts

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/**
 * "Infinity" gives NaN here, unlike JS parseFloat, which returns Infinity.
 */
fun parseFloat(text: String): Number = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text.trim())?.value?.toDouble() ?: Double.NaN

fun Number.toString(radix: Int): String = if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toString()

fun String.split(separator: String): UTSArray<String> = UTSArray<String>().also { it.addAll(Regex.fromLiteral(separator).split(this)) }

fun String.toLowerCase(): String = lowercase()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

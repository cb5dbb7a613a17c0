// Stand-in for the UTS runtime: a JS object. Its fields are the keys set on it and the properties that
// a subclass declares (object : UTSJSONObject() { var x = 1 }).
package io.dcloud.uts

import java.lang.reflect.Modifier

open class UTSJSONObject {
	private val values = LinkedHashMap<String, Any?>()

	operator fun get(key: String): Any? = toMap()[key]

	operator fun set(key: String, value: Any?) {
		values[key] = value
	}

	fun getString(key: String): String? = get(key) as? String

	fun getNumber(key: String): Number? = get(key) as? Number

	fun getBoolean(key: String): Boolean? = get(key) as? Boolean

	@Suppress("UNCHECKED_CAST")
	fun getArray(key: String): UTSArray<Any?>? = get(key) as? UTSArray<Any?>

	fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject

	/** The set keys and the declared properties, in that order. */
	fun toMap(): kotlin.collections.Map<String, Any?> {
		val all = LinkedHashMap(values)
		var type: Class<*> = javaClass
		while (type != UTSJSONObject::class.java) {
			for (field in type.declaredFields) {
				if (!field.isSynthetic && !field.name.startsWith("$") && !Modifier.isStatic(field.modifiers)) {
					field.isAccessible = true
					all[field.name] = field.get(this)
				}
			}
			type = type.superclass
		}
		return all
	}
}

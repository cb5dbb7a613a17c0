// Stand-in for the UTS runtime: JS's JSON, with the parsing and writing handed to fastjson. Objects
// become UTSJSONObject and arrays UTSArray; what does not parse gives null.
package io.dcloud.uts

import com.alibaba.fastjson.parser.Feature

object JSON {
	private val features = com.alibaba.fastjson.JSON.DEFAULT_PARSER_FEATURE and Feature.UseBigDecimal.mask.inv()

	fun parseObject(text: String): UTSJSONObject? = parse(text) as? UTSJSONObject

	@Suppress("UNCHECKED_CAST")
	fun parseArray(text: String): UTSArray<Any?>? = parse(text) as? UTSArray<Any?>

	fun parse(text: String): Any? = try {
		wrap(com.alibaba.fastjson.JSON.parse(text, features))
	} catch (e: RuntimeException) {
		null
	}

	fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(plain(value))

	private fun wrap(value: Any?): Any? = when (value) {
		is kotlin.collections.Map<*, *> -> UTSJSONObject().also { o -> value.forEach { (k, v) -> o[k.toString()] = wrap(v) } }
		is List<*> -> UTSArray<Any?>().also { a -> value.forEach { a.add(wrap(it)) } }
		else -> value
	}

	private fun plain(value: Any?): Any? = when (value) {
		is UTSJSONObject -> value.toMap().mapValues { plain(it.value) }
		is kotlin.collections.Map<*, *> -> value.entries.associate { it.key.toString() to plain(it.value) }
		is List<*> -> value.map { plain(it) }
		else -> value
	}
}

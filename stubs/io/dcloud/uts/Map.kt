// Stand-in for the UTS runtime: a JS Map.
package io.dcloud.uts

open class Map<K, V> : LinkedHashMap<K, V>()

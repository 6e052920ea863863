// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
// As in Bukkit, a '.' in a path steps into a section, and a map given to set() stays a plain value:
// only createSection() and loading make sections. SnakeYAML reads and writes the files.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class YamlConfiguration {
    private val map = LinkedHashMap<String, Any?>()

    // A copy, so keys may be set while they are iterated.
    fun getKeys(deep: Boolean): Set<String> = map.flatMapTo(LinkedHashSet()) { (key, value) ->
        listOf(key) + if (deep && value is YamlConfiguration) value.getKeys(true).map { "$key.$it" } else emptyList()
    }

    private fun get(path: String) = path.split('.').fold<String, Any?>(this) { at, key -> (at as? YamlConfiguration)?.map?.get(key) }

    fun getConfigurationSection(path: String) = get(path) as? YamlConfiguration

    fun getString(path: String) = get(path) as? String

    fun getDouble(path: String) = (get(path) as? Number)?.toDouble() ?: 0.0

    fun set(path: String, value: Any?) {
        val key = path.substringBefore('.')
        if (key == path) {
            if (value == null) map.remove(key) else map[key] = value
        } else {
            val section = map[key] as? YamlConfiguration ?: if (value == null) return else YamlConfiguration().also { map[key] = it }
            section.set(path.substringAfter('.'), value)
        }
    }

    fun createSection(path: String, values: Map<*, *>) = of(values).also { set(path, it) }

    private fun plain(): Map<String, Any?> = map.mapValues { (_, value) -> (value as? YamlConfiguration)?.plain() ?: value }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(yaml.dump(plain()))
    }

    companion object {
        private val yaml = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

        private fun of(values: Map<*, *>): YamlConfiguration = YamlConfiguration().apply {
            for ((key, value) in values) set(key.toString(), if (value is Map<*, *>) of(value) else value)
        }

        fun loadConfiguration(file: File) = of(file.takeIf { it.exists() }?.reader()?.use { yaml.load<Map<*, *>?>(it) } ?: emptyMap<Any, Any>())
    }
}

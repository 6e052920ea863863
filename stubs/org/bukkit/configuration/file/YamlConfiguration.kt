// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
// Keys are taken whole (no dotted paths); SnakeYAML reads and writes the files.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class YamlConfiguration(private val map: MutableMap<String, Any?> = LinkedHashMap()) {
    // A copy, so keys may be set while they are iterated.
    fun getKeys(deep: Boolean): Set<String> = LinkedHashSet(map.keys)

    fun getConfigurationSection(path: String) = (map[path] as? Map<*, *>)?.let(::of)

    fun getString(path: String) = map[path] as? String

    fun getDouble(path: String) = (map[path] as? Number)?.toDouble() ?: 0.0

    fun set(path: String, value: Any?) {
        if (value == null) map.remove(path) else map[path] = value
    }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        file.writeText(yaml.dump(map))
    }

    companion object {
        private val yaml = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

        private fun of(map: Map<*, *>) = YamlConfiguration(map.entries.associateTo(LinkedHashMap()) { it.key.toString() to it.value })

        fun loadConfiguration(file: File) =
            of(if (file.exists()) file.reader().use { yaml.load<Map<*, *>?>(it) } ?: emptyMap<Any, Any>() else emptyMap<Any, Any>())
    }
}

// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit

import java.util.function.Consumer
import org.bukkit.entity.Entity

object Bukkit {
    lateinit var server: Server

    fun getScheduler() = server

    /**
     * Bukkit also sends this to online players; this stub only writes it to the server output.
     */
    fun broadcastMessage(message: String) = server.out(message)

    fun getOfflinePlayer(name: String) = OfflinePlayer(name)
}

enum class Material { PLAYER_HEAD, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS }

class OfflinePlayer(val name: String)

data class Location(var world: World?, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f) {
    fun clone() = copy()
}

class World(val name: String) {
    val entities = mutableListOf<Entity>()

    fun <T : Entity> spawn(location: Location, clazz: Class<T>, function: Consumer<T>): T =
        clazz.getConstructor(Location::class.java).newInstance(location.clone()).also {
            function.accept(it)
            entities += it
        }
}

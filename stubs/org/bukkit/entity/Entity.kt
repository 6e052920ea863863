// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.entity

import java.util.UUID
import net.md_5.bungee.api.chat.BaseComponent
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.inventory.EntityEquipment

open class Entity(var location: Location) {
    var customName: String? = null
}

class ArmorStand(location: Location) : Entity(location) {
    var isCustomNameVisible = false
    var isInvisible = false
    var isInvulnerable = false
    var isSmall = false
    var hasGravity = true
    var hasArms = false
    var hasBasePlate = true
    val equipment: EntityEquipment? = EntityEquipment()

    fun setGravity(gravity: Boolean) { hasGravity = gravity }

    fun setArms(arms: Boolean) { hasArms = arms }

    fun setBasePlate(basePlate: Boolean) { hasBasePlate = basePlate }
}

class Player(val name: String, private val server: Server, location: Location) : Entity(location), CommandSender {
    override var isOp = false
    val uniqueId: UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    val messages = mutableListOf<String>()
    val components = mutableListOf<BaseComponent>()

    override fun sendMessage(message: String) {
        messages += message
        server.out("[$name] $message")
    }

    fun performCommand(command: String) = server.dispatch(this, command)

    fun spigot() = Spigot()

    inner class Spigot {
        fun sendMessage(component: BaseComponent) {
            components += component
            // Spigot sends only the component; this stub also stores and prints its legacy text as
            // a plain message.
            sendMessage(component.toLegacyText())
        }
    }
}

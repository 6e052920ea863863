// Stand-in for a Bukkit server, which can't be had here: it loads the plug-in through plugin.yml,
// hands it commands and events from typed lines, and runs queued tasks one tick after each line.
package org.bukkit

import java.io.File
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml

class Server(private val pluginsFolder: File, val out: (String) -> Unit = ::println) {
    val world = World("world")
    private val players = mutableMapOf<String, Player>()
    private val listeners = mutableListOf<Listener>()
    private val tasks = ArrayDeque<Runnable>()
    private val commands = mutableSetOf<String>()
    private lateinit var plugin: JavaPlugin
    val pluginManager get() = this
    val console = object : CommandSender {
        override val isOp = true
        override fun sendMessage(message: String) = out(message)
    }

    fun start() {
        Bukkit.server = this
        val description = Yaml().load<Map<String, Any?>>(javaClass.getResourceAsStream("/plugin.yml"))
        commands += (description["commands"] as Map<*, *>).keys.map { it.toString() }
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.dataFolder = File(pluginsFolder, description["name"] as String)
        plugin.onEnable()
    }

    fun stop() = plugin.onDisable()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) { listeners += listener }

    fun runTask(plugin: JavaPlugin, task: Runnable) { tasks += task }

    fun callEvent(event: Any) {
        for (listener in listeners) {
            for (method in listener.javaClass.methods) {
                if (method.isAnnotationPresent(EventHandler::class.java) && method.parameterTypes.singleOrNull()?.isInstance(event) == true) {
                    method.invoke(listener, event)
                }
            }
        }
    }

    /**
     * Bukkit sends the command's plugin.yml usage when onCommand returns false; this stub ignores
     * that result.
     */
    fun dispatch(sender: CommandSender, line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val name = commands.firstOrNull { it.equals(words[0], ignoreCase = true) }
        if (name == null) sender.sendMessage("Unknown command: ${words[0]}")
        else plugin.onCommand(sender, Command(name), words[0], words.drop(1).toTypedArray())
    }

    // Where a player joins, and where an unknown player looks from.
    private fun spawnPoint() = Location(world, 0.0, 64.0, 0.0)

    fun player(name: String) = players.getOrPut(name) { Player(name, this, spawnPoint()) }

    // One typed line is one tick: the tasks it queued run right after it.
    fun type(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when {
            line.isBlank() -> {}
            words[0] == "op" && words.size == 2 -> player(words[1]).isOp = true
            words[0] == "tp" && words.size > 1 -> {
                val numbers = words.drop(2).map { it.toDoubleOrNull() }
                if (numbers.size != 3 || null in numbers) return out("Usage: tp <player> <x> <y> <z>")
                player(words[1]).location = Location(world, numbers[0]!!, numbers[1]!!, numbers[2]!!)
            }
            words[0] == "click" && words.size == 3 -> {
                val stand = nearestStand(words[1], words[2]) ?: return out("No armor stand named ${words[2]}")
                callEvent(PlayerInteractAtEntityEvent(player(words[1]), stand))
            }
            // A hit breaks an armor stand at once, as a creative player's does, without taking health.
            words[0] == "hit" && words.size == 3 -> {
                val stand = nearestStand(words[1], words[2]) ?: return out("No armor stand named ${words[2]}")
                callEvent(EntityDamageByEntityEvent(player(words[1]), stand))
                world.entities -= stand
            }
            ": /" in line -> dispatch(player(line.substringBefore(": /").trim()), line.substringAfter(": /"))
            else -> dispatch(console, line)
        }
        repeat(tasks.size) { tasks.removeFirst().run() }
    }

    private fun nearestStand(playerName: String, npcName: String): ArmorStand? {
        val at = players[playerName]?.location ?: spawnPoint()
        return world.entities.filterIsInstance<ArmorStand>().filter { it.customName == npcName }.minByOrNull {
            val l = it.location
            (l.x - at.x) * (l.x - at.x) + (l.y - at.y) * (l.y - at.y) + (l.z - at.z) * (l.z - at.z)
        }
    }
}

fun main() {
    val server = Server(File("plugins"))
    server.start()
    generateSequence(::readLine).takeWhile { it.trim() != "stop" }.forEach(server::type)
    server.stop()
}

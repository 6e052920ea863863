/*
 * Spawns named armor-stand NPCs through operator commands, records each spawn in npcs.yml, and
 * links NPC names to commands kept in commands.yml that run when a player right-clicks a stand
 * with that name. The npcCommands map is filled from disk on enable and written back whenever it
 * changes and on disable. NPC entries are never cached; every lookup reads npcsConfig and every
 * change saves the file at once. Damaging a named stand finds its entry by name, world and
 * position, and a task on the next tick deletes that entry and, if no other NPC shares the name,
 * its command as well.
 */
package me.belvotra.npcs

import java.io.File
import java.util.UUID
import kotlin.math.abs
import net.md_5.bungee.api.chat.ClickEvent
import net.md_5.bungee.api.chat.ComponentBuilder
import net.md_5.bungee.api.chat.HoverEvent
import net.md_5.bungee.api.chat.TextComponent
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.plugin.java.JavaPlugin

class loading : JavaPlugin(), Listener {

    /**
     * One command per name, so every stand showing the same custom name runs the same command.
     */
    private val npcCommands = mutableMapOf<String, String>()
    /**
     * Held in memory only, so edit mode ends for everyone when the plugin is reloaded or the
     * server restarts.
     */
    private val editMode = mutableSetOf<UUID>()
    private val commandsFile by lazy { File(dataFolder, "commands.yml") }
    /**
     * Loaded on first use, so loadNpcCommands only touches it once the file is known to exist.
     */
    private val commandsConfig by lazy { YamlConfiguration.loadConfiguration(commandsFile) }
    private val npcsFile by lazy { File(dataFolder, "npcs.yml") }
    private val npcsConfig by lazy { YamlConfiguration.loadConfiguration(npcsFile) }

    data class NpcEntry(val name: String, val world: String, val x: Double, val y: Double, val z: Double) {
        /**
         * All five fields go into the key, so two NPCs with the same name at different positions
         * get separate entries. Dots become commas, since a dot in a key would nest the entry.
         */
        fun toKey(): String = "$name|$world|$x|$y|$z".replace('.', ',')
    }

    private fun saveNpcEntry(entry: NpcEntry) {
        // createSection replaces any section under the same key, so a second NPC with the same
        // name at the very same coordinates overwrites the first entry instead of adding another.
        npcsConfig.createSection(entry.toKey(), mapOf("name" to entry.name, "world" to entry.world, "x" to entry.x, "y" to entry.y, "z" to entry.z))
        npcsConfig.save(npcsFile)
    }

    private fun removeNpcEntry(entry: NpcEntry) {
        // Setting null deletes the section, and this only works when the key rebuilt from the
        // entry's stored values matches exactly.
        npcsConfig.set(entry.toKey(), null)
        npcsConfig.save(npcsFile)
    }

    private fun getAllNpcEntries(): List<NpcEntry> {
        // Only top-level keys are read, one per NPC. Sections lacking a name or world are skipped,
        // and missing coordinates come back as 0.0.
        return npcsConfig.getKeys(false).mapNotNull { key ->
            val sec = npcsConfig.getConfigurationSection(key) ?: return@mapNotNull null
            NpcEntry(
                sec.getString("name") ?: return@mapNotNull null,
                sec.getString("world") ?: return@mapNotNull null,
                sec.getDouble("x"),
                sec.getDouble("y"),
                sec.getDouble("z")
            )
        }
    }

    private fun hasOtherNpcWithName(name: String, except: NpcEntry): Boolean {
        // Uses data-class equality, so a same-named entry in another world or at any other
        // position counts. With two "Guard" stands, removing one returns true and keeps the
        // command.
        return getAllNpcEntries().any { it.name == name && it != except }
    }


    override fun onEnable() {
        server.pluginManager.registerEvents(this, this)
        loadNpcCommands()
    }

    override fun onDisable() {
        saveNpcCommands()
        // Cleared only after the save, so the file holds every command that was set before
        // shutdown.
        npcCommands.clear()
    }

    private fun loadNpcCommands() {
        if (commandsFile.exists()) {
            // Deep keys, since a dot in an NPC name nests its command in sections.
            for (key in commandsConfig.getKeys(true)) {
                val cmd = commandsConfig.getString(key)
                // Section keys return null from getString and are skipped, so a name like "a.b" is
                // restored under its full path "a.b" rather than as section "a".
                if (cmd != null) npcCommands[key] = cmd
            }
        }
    }
    private fun saveNpcCommands() {
        // Clearing all top-level keys first makes names dropped from the map disappear from the
        // file; a dotted name is written as nested sections again.
        for (key in commandsConfig.getKeys(false)) commandsConfig.set(key, null)
        for ((k, v) in npcCommands) commandsConfig.set(k, v)
        commandsConfig.save(commandsFile)
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        when {
            command.name.equals("npc", ignoreCase = true) -> {
                if (sender is Player && sender.isOp) {
                    if (args.size == 1) {
                        val npcName = args[0]
                        val loc = sender.location.clone()
                        // The stand ends up facing the same direction as the player.
                        loc.yaw = sender.location.yaw
                        loc.pitch = sender.location.pitch
                        val world = loc.world
                        if (world != null) {
                            // The consumer dresses and configures the stand before it joins the
                            // world, so it never appears bare or vulnerable.
                            world.spawn(loc, ArmorStand::class.java) { armor: ArmorStand ->
                                armor.isCustomNameVisible = true
                                armor.customName = npcName
                                armor.isInvisible = false
                                // Keeps survival hits from killing it, which is why removal is
                                // handled in onArmorStandBreak.
                                armor.isInvulnerable = true
                                armor.isSmall = false
                                armor.setGravity(false)
                                armor.setArms(true)
                                armor.setBasePlate(false)

                                // Steve head as helmet
                                val skull = ItemStack(Material.PLAYER_HEAD)
                                val skullMeta = skull.itemMeta as SkullMeta
                                skullMeta.owningPlayer = Bukkit.getOfflinePlayer("MHF_Steve")
                                skull.itemMeta = skullMeta

                                armor.equipment?.helmet = skull

                                // Leather armour for the body
                                armor.equipment?.chestplate = ItemStack(Material.LEATHER_CHESTPLATE)
                                armor.equipment?.leggings = ItemStack(Material.LEATHER_LEGGINGS)
                                armor.equipment?.boots = ItemStack(Material.LEATHER_BOOTS)
                            }

                            // The player's exact coordinates are saved, and findNpcEntryNear later
                            // matches the stand's position within 0.3 on each axis.
                            saveNpcEntry(NpcEntry(npcName, world.name, loc.x, loc.y, loc.z))
                            sender.sendMessage("NPC '$npcName' created!")
                        } else {
                            sender.sendMessage("Error: World not found!")
                        }
                    } else {
                        sender.sendMessage("Usage: /npc <name>")
                    }
                } else {
                    sender.sendMessage("Only operators can use this command.")
                }
                return true
            }
            command.name.equals("onnpcinteraction", ignoreCase = true) -> {
                // There is no Player check here, so the console can set commands too. Because the
                // name is the first argument alone, names containing spaces cannot be targeted,
                // and nothing checks that such an NPC exists.
                if (sender.isOp) {
                    if (args.size >= 2) {
                        val npcName = args[0]
                        // Everything after the name is joined with single spaces. For example,
                        // "/onnpcinteraction Guard warp spawn" stores "warp spawn" under "Guard"
                        // and replaces any earlier command.
                        val cmd = args.drop(1).joinToString(" ")
                        npcCommands[npcName] = cmd
                        saveNpcCommands()
                        sender.sendMessage("Command for NPC '$npcName' set: $cmd")
                    } else {
                        sender.sendMessage("Usage: /onnpcinteraction <npcname> <command>")
                    }
                } else {
                    sender.sendMessage("Only operators can use this command.")
                }
                return true
            }
            command.name.equals("editnpc", ignoreCase = true) -> {
                if (sender is Player && sender.isOp) {
                    // "on" and "off" are matched case-insensitively; any other argument prints the
                    // usage line.
                    if (args.size == 1 && (args[0].equals("on", true) || args[0].equals("off", true))) {
                        if (args[0].equals("on", true)) {
                            editMode.add(sender.uniqueId)
                            sender.sendMessage("§aEdit mode enabled! You can now dress NPCs.")
                            val msg = TextComponent("§eGet cool heads with my Heads-Plugin: ")
                            val link = TextComponent("§b[Click here]")
                            link.clickEvent = ClickEvent(
                                ClickEvent.Action.OPEN_URL,
                                "https://downloads.example/heads-plugin"
                            )
                            link.hoverEvent = HoverEvent(
                                HoverEvent.Action.SHOW_TEXT,
                                ComponentBuilder("Click for the Heads-Plugin!").create()
                            )
                            msg.addExtra(link)
                            sender.spigot().sendMessage(msg)
                        } else {
                            editMode.remove(sender.uniqueId)
                            sender.sendMessage("§cEdit mode disabled!")
                        }
                    } else {
                        sender.sendMessage("Usage: /editnpc <on|off>")
                    }
                } else {
                    sender.sendMessage("Only operators can use this command.")
                }
                return true
            }
            // There is no operator check, so any sender can list entries.
            command.name.equals("listnpcs", ignoreCase = true) -> {
                // The sort is stable, so entries with the same name stay in their file order.
                val entries = getAllNpcEntries().sortedBy { it.name }
                if (entries.isEmpty()) {
                    sender.sendMessage("No NPCs saved.")
                } else {
                    sender.sendMessage("Saved NPCs:")
                    for (entry in entries) {
                        sender.sendMessage("- ${entry.name} @ ${entry.world} [${entry.x}, ${entry.y}, ${entry.z}]")
                    }
                }
                return true
            }
            else -> return false
        }
    }

    @EventHandler
    fun onNpcInteract(event: PlayerInteractAtEntityEvent) {
        val entity = event.rightClicked
        val player = event.player
        if (entity is ArmorStand && entity.customName != null) {
            // Returns before the event is cancelled, so the click still acts on the stand
            // normally, letting the operator change its gear.
            if (player.isOp && editMode.contains(player.uniqueId)) {
                return
            }
            val npcName = entity.customName!!
            val cmd = npcCommands[npcName]
            if (cmd != null) {
                // Cancelled only when a command exists; stands without one are left to normal
                // handling.
                event.isCancelled = true
                // Runs as the clicking player, under that player's own permissions.
                player.performCommand(cmd)
            }
        }
    }

    private fun findNpcEntryNear(name: String, world: String, x: Double, y: Double, z: Double, tolerance: Double = 0.3): NpcEntry? {
        // The first match in file order wins. Each axis is checked separately with a strict bound,
        // so stored x 10.0 matches a stand at 10.25 but not one at 10.3.
        return getAllNpcEntries().firstOrNull {
            it.name == name && it.world == world &&
            abs(it.x - x) < tolerance &&
            abs(it.y - y) < tolerance &&
            abs(it.z - z) < tolerance
        }
    }

    @EventHandler
    fun onArmorStandBreak(event: EntityDamageByEntityEvent) {
        val entity = event.entity
        // An NPC stand is invulnerable, so only a creative player's hit reaches it, and that hit
        // breaks it at once without taking its health.
        if (entity is ArmorStand && entity.customName != null) {
            val npcName = entity.customName!!
            val loc = entity.location
            val worldName = loc.world!!.name
            // Fires for any armor stand with a custom name, including ones this plugin did not
            // spawn; those reach the message branch below.
            val foundEntry = findNpcEntryNear(npcName, worldName, loc.x, loc.y, loc.z)
            if (foundEntry != null) {
                // The entry is found now, but deleting it and saving both files happen in a task
                // on the next server tick.
                Bukkit.getScheduler().runTask(this, Runnable {
                    removeNpcEntry(foundEntry)
                    // The short-circuit leaves the command map untouched while another stand still
                    // has this name. The broadcast only goes out when a command was actually
                    // removed, so an NPC without a command disappears silently.
                    if (!hasOtherNpcWithName(npcName, foundEntry) && npcCommands.remove(npcName) != null) {
                        saveNpcCommands()
                        Bukkit.broadcastMessage("NPC '$npcName' removed from storage.")
                    }
                })
            } else if (event.damager is Player) {
                (event.damager as Player).sendMessage("§cNo matching NPC entry found in npcs.yml for '$npcName' at [${loc.x}, ${loc.y}, ${loc.z}]!")
            }
        }
    }
}

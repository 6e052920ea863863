/*
 * Drives the NPC plug-in end to end through the stub server. Each test starts the server on a
 * JUnit temporary folder and types console and player lines into it. It then checks the world's
 * armor stands, the players' messages, the output log and the YAML files in the NPCs data folder.
 * The helpers share one server field, so start must come first. A test that restarts calls stop,
 * so onDisable runs before the next server loads the same folder.
 */
package me.belvotra.npcs

import java.io.File
import net.md_5.bungee.api.chat.TextComponent
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.entity.ArmorStand
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.inventory.meta.SkullMeta
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LoadingTest {
    @TempDir lateinit var dir: File
    private val log = mutableListOf<String>()
    private var server = Server(File("unused"))

    // Starts the plug-in as the start does, on the same data folder each time.
    private fun start(vararg lines: String) {
        // Player messages also reach this log, prefixed with '[name] ', while console replies
        // arrive unprefixed.
        server = Server(dir) { log += it }.apply { start() }
        // Each line is one tick: tasks the plug-in queues during a line run before the next line
        // is typed.
        lines.forEach(server::type)
    }

    private fun file(name: String) = File(dir, "NPCs/$name").readText()
    private fun stands() = server.world.entities.filterIsInstance<ArmorStand>()
    private fun said(player: String) = server.player(player).messages
    /**
     * Always clicks the first armor stand in the world, and returns the event so a test can check
     * isCancelled.
     */
    private fun click(player: String) = PlayerInteractAtEntityEvent(server.player(player), stands().first()).also(server::callEvent)
    /**
     * Unlike the typed 'hit' line, this neither removes the stand from the world nor runs queued
     * tasks; the next server.type call runs them.
     */
    private fun hit(stand: ArmorStand) = server.callEvent(EntityDamageByEntityEvent(server.player("Alex"), stand))

    @Test
    fun `npc spawns a dressed stand where the operator stands and saves it`() {
        start("op Steve", "tp Steve 10.5 64 -3", "Steve: /npc Bob")
        val stand = stands().single()
        assertEquals(listOf(10.5, 64.0, -3.0), stand.location.run { listOf(x, y, z) })
        assertTrue(stand.isCustomNameVisible && stand.customName == "Bob" && !stand.hasGravity)
        val gear = stand.equipment!!.run { listOf(helmet!!, chestplate!!, leggings!!, boots!!) }
        assertEquals(listOf(Material.PLAYER_HEAD, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS), gear.map { it.type })
        assertEquals("MHF_Steve", (gear[0].itemMeta as SkullMeta).owningPlayer!!.name)
        assertEquals(listOf("NPC 'Bob' created!"), said("Steve"))
        // The key joins name, world and coordinates with '|' and writes numbers with a comma
        // decimal mark, so 10.5 is saved as 10,5.
        assertTrue("Bob|world|10,5|64,0|-3,0:" in file("npcs.yml"))
    }

    @Test
    fun `onnpcinteraction joins the command words and saves them at once`() {
        // Server.type splits on runs of whitespace, so the plug-in gets the arguments Bob, say,
        // hello, world and the extra spaces are gone.
        start("onnpcinteraction Bob say  hello   world")
        assertEquals("Command for NPC 'Bob' set: say hello world", log.single())
        assertEquals("Bob: say hello world\n", file("commands.yml"))
    }

    @Test
    fun `editnpc sends the link and lets an operator in edit mode click without the command`() {
        start("op Steve", "Steve: /npc Bob", "onnpcinteraction Bob listnpcs", "Steve: /editnpc on")
        val link = server.player("Steve").components.single().extra.single() as TextComponent
        assertEquals("https://downloads.example/heads-plugin", link.clickEvent.value)
        assertFalse(click("Steve").isCancelled)
        server.type("Steve: /editnpc off")
        assertTrue(click("Steve").isCancelled)
        // The last three messages are the disable notice, then the list header and Bob's line from
        // the second click's listnpcs; dropping the last leaves the two checked.
        assertEquals(listOf("§cEdit mode disabled!", "Saved NPCs:"), said("Steve").takeLast(3).dropLast(1))
    }

    @Test
    fun `listnpcs shows anyone the NPCs sorted by name`() {
        start("op Steve", "Steve: /npc Zed", "tp Steve 1 2 3", "Steve: /npc Bob", "Alex: /listnpcs")
        // Zed stays at the spawn point 0, 64, 0 because Steve had not moved yet; Bob comes first
        // although it was made second.
        assertEquals(listOf("Saved NPCs:", "- Bob @ world [1.0, 2.0, 3.0]", "- Zed @ world [0.0, 64.0, 0.0]"), said("Alex"))
    }

    @Test
    fun `right-click runs the command as the clicking player and cancels the event`() {
        start("op Steve", "Steve: /npc Bob", "onnpcinteraction Bob listnpcs")
        assertTrue(click("Alex").isCancelled)
        assertEquals("Saved NPCs:", said("Alex").first())
    }

    @Test
    fun `a hit removes the entry on the next tick and drops the command`() {
        start("op Steve", "Steve: /npc Bob", "onnpcinteraction Bob listnpcs")
        hit(stands().single())
        // The hit only queued the removal, so the entry is still on disk until a blank line runs
        // the queued task.
        assertTrue("Bob" in file("npcs.yml"))
        server.type("")
        assertEquals("{}\n", file("npcs.yml"))
        assertEquals("{}\n", file("commands.yml"))
        assertEquals("NPC 'Bob' removed from storage.", log.last())
    }

    @Test
    fun `commands survive a restart`() {
        start("onnpcinteraction Bob listnpcs")
        server.stop()
        // The command was bound before any NPC existed, so it must have been loaded back from
        // commands.yml on the second start.
        start("op Steve", "Steve: /npc Bob", "click Alex Bob")
        assertEquals("Saved NPCs:", said("Alex").first())
    }

    @Test
    fun `only operators create, bind and edit, and the console neither creates nor edits`() {
        start("Alex: /npc Bob", "Alex: /onnpcinteraction Bob listnpcs", "Alex: /editnpc on", "npc Bob", "editnpc on")
        assertEquals(List(3) { "Only operators can use this command." }, said("Alex"))
        assertEquals(List(2) { "Only operators can use this command." }, log.takeLast(2))
        assertTrue(stands().isEmpty())
    }

    @Test
    fun `wrong arguments get the usage and an empty store says so`() {
        start("op Steve", "Steve: /npc", "Steve: /npc a b", "Steve: /onnpcinteraction Bob", "Steve: /editnpc maybe", "listnpcs")
        val usage = listOf("Usage: /npc <name>", "Usage: /npc <name>", "Usage: /onnpcinteraction <npcname> <command>", "Usage: /editnpc <on|off>")
        assertEquals(usage, said("Steve"))
        assertEquals("No NPCs saved.", log.last())
    }

    @Test
    fun `a click on a stand without a command leaves the event alone`() {
        start("op Steve", "Steve: /npc Bob")
        assertFalse(click("Alex").isCancelled)
        assertTrue(said("Alex").isEmpty())
    }

    @Test
    fun `breaking one of two NPCs of a name keeps the command for the other`() {
        // The first Bob stands at the spawn point and the second at x 5. Alex also counts as at
        // the spawn point, so the hit takes the first Bob. The typed hit then runs the removal at
        // once.
        start("op Steve", "Steve: /npc Bob", "tp Steve 5 64 0", "Steve: /npc Bob", "onnpcinteraction Bob listnpcs", "hit Alex Bob")
        assertEquals("Bob: listnpcs\n", file("commands.yml"))
        assertTrue("Bob|world|5,0" in file("npcs.yml") && "Bob|world|0,0" !in file("npcs.yml"))
    }

    @Test
    fun `the position lookup matches only strictly within 0_3`() {
        start("op Steve", "Steve: /npc Bob")
        val stand = stands().single()
        // The entry was saved at x 0.0, so a difference of exactly 0.3 is not strictly within
        // range and the lookup fails; 0.29 then matches.
        stand.location.x = 0.3
        hit(stand)
        assertEquals("§cNo matching NPC entry found in npcs.yml for 'Bob' at [0.3, 64.0, 0.0]!", said("Alex").single())
        stand.location.x = 0.29
        hit(stand)
        server.type("")
        assertEquals("{}\n", file("npcs.yml"))
    }

    @Test
    fun `commands yml values that are not strings are skipped on load`() {
        File(dir, "NPCs").mkdirs()
        File(dir, "NPCs/commands.yml").writeText("Bob: 5\nZed: listnpcs\n")
        start()
        server.stop()
        // Only Zed is left after stop, so the integer entry was not kept.
        assertEquals("Zed: listnpcs\n", file("commands.yml"))
    }
}

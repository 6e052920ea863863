// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender

abstract class JavaPlugin {
    // Handed in by the server before onEnable.
    lateinit var server: Server
    lateinit var dataFolder: File

    open fun onEnable() {}

    open fun onDisable() {}

    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>) = false
}

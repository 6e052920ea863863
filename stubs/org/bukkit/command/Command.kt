// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.command

class Command(val name: String)

interface CommandSender {
    val isOp: Boolean

    fun sendMessage(message: String)
}

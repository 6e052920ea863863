// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class PlayerInteractAtEntityEvent(val player: Player, val rightClicked: Entity) {
    var isCancelled = false
}

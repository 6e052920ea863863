// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.inventory.meta

import org.bukkit.OfflinePlayer

open class ItemMeta

class SkullMeta : ItemMeta() {
    var owningPlayer: OfflinePlayer? = null
}

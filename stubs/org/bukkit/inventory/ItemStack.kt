// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta

class ItemStack(val type: Material) {
    var itemMeta: ItemMeta? = if (type == Material.PLAYER_HEAD) SkullMeta() else ItemMeta()
}

class EntityEquipment {
    var helmet: ItemStack? = null
    var chestplate: ItemStack? = null
    var leggings: ItemStack? = null
    var boots: ItemStack? = null
}

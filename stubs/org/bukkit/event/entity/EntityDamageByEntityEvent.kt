// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in calls.
package org.bukkit.event.entity

import org.bukkit.entity.Entity

class EntityDamageByEntityEvent(val damager: Entity, val entity: Entity)

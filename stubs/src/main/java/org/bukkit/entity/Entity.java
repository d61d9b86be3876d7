// Stand-in for the Bukkit API: an entity, such as a player, that a mob can target.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {

	UUID getUniqueId();
}

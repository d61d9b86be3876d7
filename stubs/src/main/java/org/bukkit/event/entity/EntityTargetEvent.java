// Stand-in for the Bukkit API: a mob targets an entity, unless a handler cancels it.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent implements Cancellable {

	private final Entity target;
	private boolean cancelled;

	public EntityTargetEvent(Entity target) {
		this.target = target;
	}

	public Entity getTarget() {
		return target;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}

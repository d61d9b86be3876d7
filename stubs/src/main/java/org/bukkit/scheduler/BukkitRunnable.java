// Stand-in for the Bukkit API: a task that the server's ticks run after a delay and then every period.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	private Plugin plugin;
	private long wait;
	private long period;
	private boolean cancelled;

	public void runTaskTimer(Plugin plugin, long delay, long period) {
		this.plugin = plugin;
		this.wait = delay;
		this.period = period;
		plugin.getServer().schedule(this);
	}

	public void cancel() {
		cancelled = true;
	}

	/** Called by the server each tick; false once the task is cancelled or its plug-in disabled. */
	public boolean tick(Plugin enabled) {
		if (!cancelled && plugin == enabled && --wait <= 0) {
			wait = period;
			run();
		}
		return !cancelled && plugin == enabled;
	}
}

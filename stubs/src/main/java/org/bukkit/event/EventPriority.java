// Stand-in for the Bukkit API: the event priority the plug-in names.
package org.bukkit.event;

public enum EventPriority {
	NORMAL
}

// Stand-in for the Bukkit API: a plug-in, which knows the server that runs it.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {

	Server getServer();
}

// Stand-in for the Bukkit API: the base of a plug-in's main class, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private File configFile;
	private FileConfiguration config;
	private Logger logger;

	/** Called by the server before onEnable, with the plug-in's data folder plugins/NAME/. */
	public void init(Server server, String name, File dataFolder, PrintStream out) {
		this.server = server;
		this.configFile = new File(dataFolder, "config.yml");
		this.logger = new Logger(name, null) {
			@Override
			public void info(String message) {
				out.println("[" + name + "] " + message);
			}
		};
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public PluginCommand getCommand(String name) {
		return server.getPluginCommand(name);
	}

	public Logger getLogger() {
		return logger;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			try {
				config = FileConfiguration.load(configFile);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(configFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

/*
 * Sets up the plugin on enable: it binds the two command executors, creates the event listener,
 * then reapplies the stored vanish flags to every player already online. Each online player gets
 * default config entries and is then hidden from or shown to every observer without provanish.see,
 * depending on its vanished flag.
 */
package zuve.provanish.main;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import zuve.provanish.commands.ProVanishCommand;
import zuve.provanish.commands.ProVanishSightCommand;

public class ProVanishMain extends JavaPlugin {
	
	private ProVanishMain plugin;

		public void onEnable() {
			plugin = this;
			// Fetched once before the loop; the defaults and reads below all go through this
			// object.
			FileConfiguration config = plugin.getConfig();
			
			plugin.getCommand("provanish").setExecutor(new ProVanishCommand(plugin));
			plugin.getCommand("provanishsight").setExecutor(new ProVanishSightCommand(plugin));
			
			new ProVanishListener(plugin);
			
			/** Re-applies the stored vanish state to every player already online: vanished players are hidden from,
			 * and other players shown to, everyone without see vanished permission (provanish.see).
			 */
			   
			for (Player player : getServer().getOnlinePlayers()) 
			{
				String playerID = player.getUniqueId().toString();
				String playerName = player.getName();

		    	
		    	config.addDefault("users." + playerID + ".name", playerName);
		    	config.addDefault("users." + playerID + ".vanished", false);
				config.addDefault("users." + playerID + ".sight", false);
				// Copies the defaults into the config so saveConfig writes them; keys that already
				// hold a value keep it, so a stored vanished true survives.
				config.options().copyDefaults(true);
				saveConfig();
		    	
		    	boolean isVanished = config.getBoolean("users." + playerID + ".vanished");

		    	if (isVanished) 
		    	{	
		    		for (Player observer : getServer().getOnlinePlayers()) 
		    		{	
		    			if (!observer.equals(player)) 
		    			{
		    				if (!observer.hasPermission("provanish.see")) 
		    				{
		    					observer.hidePlayer(plugin, player);
		    				}
		    			}
		    		}
		    	} 
		    	else 
		    	{
		    		// Non-vanished players are shown explicitly, so every observer without
		    		// provanish.see can see them after enable.
		    		for (Player observer : getServer().getOnlinePlayers()) 
		        	{
		        		if(!observer.equals(player)) 
		        		{
		        			if (!observer.hasPermission("provanish.see")) 
		        			{
		        				observer.showPlayer(plugin, player);
		        			}
		        		}
		        	}
		    	}
			}
			getLogger().info("ProVanish Enabled");
		}
	
	
	 
		public void onDisable() {
			getLogger().info("ProVanish Disabled");
		}
	}

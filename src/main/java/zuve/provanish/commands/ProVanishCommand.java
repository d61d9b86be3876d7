/*
 * Toggles a player's vanish state for the provanish command, using two per-player flags,
 * users.<uuid>.vanished and users.<uuid>.sight, in the plugin's config. onCommand checks
 * permissions and resolves the target (the sender with no arguments, or a named online player with
 * one) and hands off to proVanish. proVanish reads both flags, picks one of three transitions,
 * messages every online player and saves the config. Observers with provanish.see get blue status
 * notices and keep seeing the target, while all others get yellow join or leave messages and have
 * the target shown or hidden.
 */
package zuve.provanish.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

import zuve.provanish.main.ProVanishMain;

public class ProVanishCommand implements CommandExecutor {
	
private ProVanishMain plugin;
/**
 * Fetched once in the constructor; every flag change below is written to disk only by the
 * following plugin.saveConfig() call.
 */
private FileConfiguration config;
	
	public ProVanishCommand(ProVanishMain plugin) {
		this.plugin = plugin;
		this.config = plugin.getConfig();
	}

	/* Reveals a player vanished without sight, takes sight away from a player vanished with sight,
	 * and vanishes anyone else. */
	public void proVanish(Player target, String targetName, String targetID) {
		
		// Missing keys read as false, so a player with no entry yet takes the final branch and is
		// vanished.
		boolean isVanished = config.getBoolean("users." + targetID + ".vanished");
		boolean hasSight = config.getBoolean("users." + targetID + ".sight");
		
		if (isVanished == true && hasSight == false) {
			for (Player observer : plugin.getServer().getOnlinePlayers())
			{
				if (!observer.equals(target)) 
				{	
					
					if (!observer.hasPermission("provanish.see"))
					{
						observer.showPlayer(plugin, target);
						observer.sendMessage(ChatColor.YELLOW + "" + targetName + " joined the game");
					}
					else
					{
						observer.sendMessage(ChatColor.BLUE + targetName + " has been revealed");
					}
				}
				else
				{
					target.sendMessage(ChatColor.BLUE + "You have been revealed");	
				}
			}
			config.set("users." + targetID + ".vanished", false);
			plugin.saveConfig();
			return;
		}
		// Only sight is cleared and vanished stays true, so the player stays hidden from non-see
		// observers; the next call then takes the reveal branch above.
		if (isVanished == true && hasSight == true) 
		{
			for (Player observer : plugin.getServer().getOnlinePlayers())
			{
				if (!observer.equals(target)) 
				{	
					if (observer.hasPermission("provanish.see"))
					{
						observer.sendMessage(ChatColor.BLUE + targetName + " has lost sight, but is still vanished");
					}
					

				}
				else
				{
					target.removePotionEffect(PotionEffectType.NIGHT_VISION);
					target.sendMessage(ChatColor.BLUE + "You have lost sight, but are still vanished");	
				}
			}
			config.set("users." + targetID + ".sight", false);
			plugin.saveConfig();
			return;
		}
		else {
			// Reached whenever vanished is false, whatever sight holds; only vanished is set, so
			// sight keeps its stored value.
			for (Player observer : plugin.getServer().getOnlinePlayers())
			{
				if (!observer.equals(target)) 
				{	
					{
						if (!observer.hasPermission("provanish.see"))
						{
							observer.hidePlayer(plugin, target);
							observer.sendMessage(ChatColor.YELLOW + targetName + " left the game");						
						}
						else
						{
							observer.sendMessage(ChatColor.BLUE + targetName + " has been vanished");
						}
					}
				}
				else
				{
					target.sendMessage(ChatColor.BLUE + "You have been vanished");	
				}
			}
			config.set("users." + targetID + ".vanished", true);
			plugin.saveConfig();	
			return;
		}
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if (cmd.getName().equalsIgnoreCase("provanish"))
		{
			
			if (args.length == 0)
			{
				
				if (sender.hasPermission("provanish.use") == true)
				{
					if (sender instanceof Player)
					{
						Player target = (Player) sender;
						String targetName = target.getName();
						String targetID = target.getUniqueId().toString();

						proVanish(target, targetName, targetID);
						
						return true;
					}
					else
					{
						// Returning false makes Bukkit print the command's usage, so a console
						// running the bare command gets usage text and nothing is changed.
						return false;
					}
				}
				else
				{
					sender.sendMessage(ChatColor.DARK_RED + "You do not have permission to use that command");	
					return true;
				}
			}
			else if (args.length == 1)
			{
				
				if (sender.hasPermission("provanish.use.others") == true)
				{
					// Only online players can be targeted; an unknown or offline name gets the
					// not-found message and leaves the config untouched.
					if (plugin.getServer().getPlayerExact(args[0]) != null)
					{
						Player target = plugin.getServer().getPlayer(args[0]);
						String targetName = target.getName();
						String targetID = target.getUniqueId().toString();
						
						proVanish(target, targetName, targetID);
						
						return true;	
					}
					else 
					{
						sender.sendMessage(ChatColor.DARK_RED + "That player cannot be found");	
						return true;
					}
						
				}
				else 
				{
					sender.sendMessage(ChatColor.DARK_RED + "You do not have permission to use that command");	
					return true;
				}
			}
			else
			{
				// Two or more arguments also return false, so Bukkit prints the usage.
				return false;
			}
		}
		
		else
		{
			return false;
		}
	}
}

/*
 * Toggles vanish-with-sight for the provanishsight command, using the same users.<uuid>.vanished
 * and users.<uuid>.sight config flags as the plain vanish command. onCommand checks the sight
 * permissions, resolves the sender or a named online player, and calls proVanishSight.
 * proVanishSight picks one of three transitions from the two flags, notifies online players and
 * saves. Gaining sight gives the target a night-vision effect and starts a ProVanishSightScheduler
 * with the config and target, while losing sight through this command also reveals the player.
 */
package zuve.provanish.commands;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import zuve.provanish.main.ProVanishMain;
import zuve.provanish.main.ProVanishSightScheduler;

public class ProVanishSightCommand implements CommandExecutor {
	
private ProVanishMain plugin;
private FileConfiguration config;
	
	public ProVanishSightCommand(ProVanishMain plugin) {
		this.plugin = plugin;
		this.config = plugin.getConfig();
	}

	public void proVanishSight(Player target, String targetName, String targetID) {
		
		// Absent keys read as false, so a new player goes to the final branch and is vanished with
		// sight in one step.
		boolean hasSight = config.getBoolean("users." + targetID + ".sight");
		boolean isVanished = config.getBoolean("users." + targetID + ".vanished");
		
		// Sight plus vanish is the full mode, so this call turns both off: night vision is
		// removed, non-see observers see the player rejoin, and both flags become false.
		if (hasSight == true && isVanished == true) 
		{
			target.removePotionEffect(PotionEffectType.NIGHT_VISION);
			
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
						observer.sendMessage(ChatColor.BLUE + targetName + " has been revealed and lost sight");
					}
				}
				else
				{
					target.sendMessage(ChatColor.BLUE + "You have been revealed and lost sight");	
				}
			}
			config.set("users." + targetID + ".sight", false);
			config.set("users." + targetID + ".vanished", false);
			plugin.saveConfig();
			return;
		}
		// A player already vanished by the plain command stays hidden; only sight is added, so
		// observers without provanish.see get no message.
		if (hasSight == false && isVanished == true) 
		{
			for (Player observer : plugin.getServer().getOnlinePlayers())
			{
				if (!observer.equals(target)) 
				{	
					if (observer.hasPermission("provanish.see"))
					{
						observer.sendMessage(ChatColor.BLUE + targetName + " has gained sight");
					}
				}
				else
				{
					target.sendMessage(ChatColor.BLUE + "You have gained sight");	
				}
			}
			config.set("users." + targetID + ".sight", true);
			plugin.saveConfig();
			
			if (config.getBoolean("users." + target.getUniqueId().toString() + ".sight") == true)
			{
				// Lasts Integer.MAX_VALUE ticks at amplifier 0, with the ambient and particle
				// flags false; passing true to addPotionEffect replaces any night vision already
				// active.
				PotionEffect vision = new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false);
				target.addPotionEffect(vision, true);
				// Starts the task at once and repeats it every 20 ticks, one second at the normal
				// tick rate; each gain of sight starts a new task.
				new ProVanishSightScheduler(config, target).runTaskTimer(plugin, 0, 20);
			}
			return;
		}
		else 
		{
			// Reached whenever vanished is false; both flags are set, so a visible player with a
			// leftover sight flag is vanished too.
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
							observer.sendMessage(ChatColor.BLUE + targetName + " has been vanished with sight");
						}
					}
				}
				else
				{
					target.sendMessage(ChatColor.BLUE + "You have been vanished with sight");	
				}
			}
			config.set("users." + targetID + ".sight", true);
			config.set("users." + targetID + ".vanished", true);
			plugin.saveConfig();	
			
			if (config.getBoolean("users." + target.getUniqueId().toString() + ".sight") == true)
			{
				PotionEffect vision = new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false);
				target.addPotionEffect(vision, true);
				new ProVanishSightScheduler(config, target).runTaskTimer(plugin, 0, 20);
			}
		}
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if (cmd.getName().equalsIgnoreCase("provanishsight"))
		{
			
			if (args.length == 0)
			{
				
				if (sender.hasPermission("provanish.use.sight") == true)
				{
					// A console sender with no argument falls through to return false, which makes
					// Bukkit print the usage.
					if (sender instanceof Player)
					{
						Player target = (Player) sender;
						String targetName = target.getName();
						String targetID = target.getUniqueId().toString();

						proVanishSight(target, targetName, targetID);
						
						return true;
					}
					else
						return false;
				}
				else
				{
					sender.sendMessage(ChatColor.DARK_RED + "You do not have permission to use that command");	
					return true;
				}
			}
			else if (args.length == 1)
			{

				
				if (sender.hasPermission("provanish.use.sight.others") == true)
				{
					// Only online players resolve; an unknown name leaves the config unchanged.
					if (plugin.getServer().getPlayerExact(args[0]) != null)
					{
						Player target = plugin.getServer().getPlayer(args[0]);
						String targetName = target.getName();
						String targetID = target.getUniqueId().toString();
						
						proVanishSight(target, targetName, targetID);
						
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
				return false;
			}
		}
		
		else
		{
			return false;
		}
	}
}

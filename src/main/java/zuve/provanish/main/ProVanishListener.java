package zuve.provanish.main;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Keeps vanished players hidden across joins, chat and mob targeting, using the same users.<uuid>
 * keys as the commands.
 */
public class ProVanishListener implements Listener{
	
	private ProVanishMain plugin;
	private FileConfiguration config;
	
	public ProVanishListener(ProVanishMain plugin) {
		// Registers itself on construction, so one instance created in onEnable is enough. A
		// second instance would handle every event twice.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		this.plugin = plugin;
		this.config= plugin.getConfig(); 
	}
	
	/** EventHandler onPlayerJoinEvent. Upon joining the game, we add the player to the config if they don't exist, and then 
	* check if they are set to be vanished. If they are, we remove the join message and make them invisible to everyone who doesn't have
	* see vanished permission (provanish.see). We then tell everyone who has see permission that they joined in yellow, and that 
	* they are vanished in blue.
	* 
	*  A player with sight additionally gets night vision and is kept vanished with sight.
	*  
	*  Finally, other vanished players are hidden from the joining player unless they have see permission (provanish.see),
	*  in which case they are told in blue who is vanished.
	**/
    
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	public void onPlayerJoinEvent(PlayerJoinEvent e)
	{

		Player player = e.getPlayer();
		String playerName = player.getName();
		String playerID = player.getUniqueId().toString();
    	         
		// addDefault with copyDefaults fills only missing keys. A returning player keeps their
		// stored state, while a new player starts visible and without sight.
		config.addDefault("users." + playerID + ".name", playerName);
		config.addDefault("users." + playerID + ".vanished", false);
		config.addDefault("users." + playerID + ".sight", false);
		
		config.options().copyDefaults(true);
		plugin.saveConfig();
		
		boolean isVanished = config.getBoolean("users." + playerID + ".vanished");
		boolean hasSight = config.getBoolean("users." + playerID + ".sight");
		
		if (isVanished == true && hasSight == false)
		{
			// A null join message removes the broadcast for everyone. Holders of provanish.see get
			// replacement lines below.
			e.setJoinMessage(null);
			player.sendMessage(ChatColor.BLUE + "You are vanished");
			
	    	for (Player observer : plugin.getServer().getOnlinePlayers()) 
	    	{	
	    		if (!observer.equals(player)) 
	    		{
	    			if (!observer.hasPermission("provanish.see")) 
	    			{
	    				observer.hidePlayer(plugin, player);
	    			} 
	    			else 
	    			{
	        			observer.sendMessage(ChatColor.YELLOW + playerName + " has joined the game");
	        			observer.sendMessage(ChatColor.BLUE + playerName + " is vanished");
	    			}
	    		
	    		}
	    	}
		}
		
		// This runs whether or not vanished was set. A player with sight is always vanished on
		// join, and the vanished flag is rewritten to true.
		if (hasSight == true) {
			
            if (config.getBoolean("users." + player.getUniqueId().toString() + ".sight") == true)
			{
				PotionEffect vision = new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false);
				player.addPotionEffect(vision, true);
				new ProVanishSightScheduler(config, player).runTaskTimer(plugin, 0, 20);
			}
			e.setJoinMessage(null);
			player.sendMessage(ChatColor.BLUE + "You are vanished with sight");
	    	config.set("users." + playerID + ".vanished", true);
			config.set("users." + playerID + ".sight", true);
			plugin.saveConfig();
			
	    	for (Player observer : plugin.getServer().getOnlinePlayers()) {
	    		if(!observer.equals(player)) {
	    			if(!observer.hasPermission("provanish.see")) {
	    				observer.hidePlayer(plugin, player);
	    				
	    			}
	    			else {
	        			observer.sendMessage(ChatColor.YELLOW + playerName + " has joined the game");
	        			
	        			observer.sendMessage(ChatColor.BLUE + playerName + " is vanished with sight");
	    			}
	    		
	    		}
	    	}
		}
	           
	            

		
	    	// Hides players who are already vanished from the newcomer. It skips the joining
	    	// player, whose own state was handled above.
	    	for (Player other : plugin.getServer().getOnlinePlayers()) {	
	    		String otherName = other.getName();
	    		String otherID = other.getUniqueId().toString();
	    		boolean otherIsVanished = config.getBoolean("users." + otherID + ".vanished");
	    		
	    		if (!other.equals(player)) {
	    			if (otherIsVanished) {
	    				if (!player.hasPermission("provanish.see")) {
	    					player.hidePlayer(plugin, other);
	    				} 
	    				else {
	        				// Holders of provanish.see keep seeing vanished players and are only
	        				// told who is vanished.
	        				player.sendMessage(ChatColor.BLUE + otherName + " is vanished");
	    			}
	    			
	    		}
	    	}
	    }
	}
	
	/** EventHandler onPlayerQuitEvent. On quit, we are only concerned with checking if the player is vanished. 
	 * If they are, the quit message is removed, and everyone with see vanished permission (provanish.see) is told in yellow 
	 * that the player has left the game (so that normal functionality is kept), and that they were vanished in blue. 
	 */
	
	@EventHandler
	public void onPlayerQuitEvent(PlayerQuitEvent e) {
		
		Player player = e.getPlayer();
		String playerName = player.getName();
		String playerID = player.getUniqueId().toString();
		boolean isVanished = config.getBoolean("users." + playerID + ".vanished");
		
		if (isVanished == true) {
			
			// Only the broadcast is dropped. Holders of provanish.see still get a yellow line, so
			// their view matches a normal quit.
			e.setQuitMessage(null);
			
	    	for (Player observer : plugin.getServer().getOnlinePlayers()) {	
	    		if(!observer.equals(player)) 
	    		{
	    			if(observer.hasPermission("provanish.see"))
	    			{
	        			observer.sendMessage(ChatColor.YELLOW + playerName + " has left the game");
	        			observer.sendMessage(ChatColor.BLUE + playerName + " was vanished");
	    			}
	    		}
	    	}
		}
	}
	
	/** EventHandler onPlayerChatEvent. When a player chats, we check if the person chatting is vanished, and if so, 
	 * any observer who doesn't have permission to see vanished players gets removed from the recipients list so that
	 * they can't see the players message. 
	 */
	
	@EventHandler
	public void onPlayerChatEvent(AsyncPlayerChatEvent e) {
		
		Player player = e.getPlayer();
		String playerID = player.getUniqueId().toString();
		boolean isVanished = config.getBoolean("users." + playerID + ".vanished");
		
		if (isVanished == true) {
			
	    	// The recipients set is edited in place. Only the sender and observers with
	    	// provanish.see receive a vanished player's message.
	    	for (Player observer : plugin.getServer().getOnlinePlayers()) {	
	    		if(!observer.equals(player)) 
	    		{
	    			if(!observer.hasPermission("provanish.see"))
	    			{
	    				e.getRecipients().remove(observer);
	    			}
	    		}
	    	}
		}

	}
	
	/** EventHandler onEntityTargetEvent. When an entity targets a player, we check if the player being targeted is vanished, 
	 * and if so, the event is cancelled. 
	 */
	
	@EventHandler
	public void onEntityTargetEvent(EntityTargetEvent e) {
		
		Entity target = e.getTarget();
		
		// Non-player targets, including null when a mob drops its target, fail instanceof and are
		// left alone.
		if (target instanceof Player == true) {
			 
			String playerID = target.getUniqueId().toString();
			boolean isVanished = config.getBoolean("users." + playerID + ".vanished");
			 
			if (isVanished == true) {
				
				// Stops mobs from targeting a vanished player. Only the vanished flag decides
				// this, and sight is not checked.
				e.setCancelled(true);
			}
		}
	}
}

/*
 * Each run reapplies a one-minute night-vision effect to one player while that player's "sight"
 * flag in the config is true, and cancels the task once the flag is false.
 */
package zuve.provanish.main;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ProVanishSightScheduler extends BukkitRunnable {

    private final Player player;
    protected FileConfiguration config;

    public ProVanishSightScheduler(FileConfiguration config, Player player){
        this.config = config;
        this.player = player;
    }

    @Override
    public void run() {
        // The flag is read fresh on every run, so a config change applies on the next run; a
        // missing key reads as false.
        if(this.config.getBoolean("users." + player.getUniqueId().toString() + ".sight")){
            PotionEffect vision = new PotionEffect(PotionEffectType.NIGHT_VISION, 1200, 0, false, false);
            this.player.addPotionEffect(vision, true);
        } else {
            // Cancelling stops a scheduled task from running again.
            this.cancel();
        }
    }
}

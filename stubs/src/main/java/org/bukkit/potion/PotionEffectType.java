// Stand-in for the Bukkit API: the potion effect the plug-in gives.
package org.bukkit.potion;

public enum PotionEffectType {
	NIGHT_VISION
}

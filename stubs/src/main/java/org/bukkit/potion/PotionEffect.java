// Stand-in for the Bukkit API: a potion effect of a type that lasts a number of ticks.
package org.bukkit.potion;

public class PotionEffect {

	private final PotionEffectType type;
	private final int duration;

	public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
		this.type = type;
		this.duration = duration;
	}

	public PotionEffectType getType() {
		return type;
	}

	public int getDuration() {
		return duration;
	}
}

// Stand-in for the Bukkit API: an online player of the stand-in server, who prints what they get.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements Entity, CommandSender {

	private final String name;
	private final UUID id;
	private final List<String> permissions;
	private final PrintStream out;
	private final Set<Player> hidden = new HashSet<>();
	private final Map<PotionEffectType, Integer> effects = new EnumMap<>(PotionEffectType.class);

	public Player(String name, List<String> permissions, PrintStream out) {
		this.name = name;
		// As on a server in offline mode, the UUID comes from the name, so it is the same at every join.
		this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.permissions = permissions;
		this.out = out;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return id;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	public void hidePlayer(Plugin plugin, Player player) {
		if (hidden.add(player))
			out.println("[" + name + "] can no longer see " + player.getName());
	}

	public void showPlayer(Plugin plugin, Player player) {
		if (hidden.remove(player))
			out.println("[" + name + "] can see " + player.getName());
	}

	public boolean canSee(Player player) {
		return !hidden.contains(player);
	}

	public void addPotionEffect(PotionEffect effect, boolean force) {
		if (effects.put(effect.getType(), effect.getDuration()) == null)
			out.println("[" + name + "] gains " + effect.getType());
	}

	public void removePotionEffect(PotionEffectType type) {
		if (effects.remove(type) != null)
			out.println("[" + name + "] loses " + type);
	}

	public boolean hasPotionEffect(PotionEffectType type) {
		return effects.containsKey(type);
	}

	/** Drinking milk clears every effect. */
	public void clearPotionEffects() {
		for (PotionEffectType type : List.copyOf(effects.keySet()))
			removePotionEffect(type);
	}

	/** Counts each effect down by one tick and ends those that run out. */
	public void tick() {
		for (PotionEffectType type : List.copyOf(effects.keySet()))
			if (effects.merge(type, -1, Integer::sum) <= 0)
				removePotionEffect(type);
	}
}

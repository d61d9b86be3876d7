// Stand-in for the Bukkit API: the chat colours the plug-in uses.
package org.bukkit;

public enum ChatColor {
	YELLOW('e'), BLUE('9'), DARK_RED('4');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}

// Stand-in for a Minecraft server and the Bukkit Server: it loads one plug-in from its plugin.yml and
// plays the joins, quits, chat, mob targeting, commands and ticks typed at its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File folder;
	private final PrintStream out;
	private final ClassLoader loader;
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final List<BukkitRunnable> tasks = new ArrayList<>();
	private final PluginManager pluginManager = new PluginManager();
	private JavaPlugin plugin;

	/** The console holds every permission and is no Player. */
	private final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			out.println("[console] " + message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	/** A server in folder whose plug-in's plugin.yml and classes come from loader. */
	public Server(File folder, PrintStream out, ClassLoader loader) {
		this.folder = folder;
		this.out = out;
		this.loader = loader;
	}

	/** java -jar JAR path/to/plugin.jar: runs the server in the current folder on console lines. */
	public static void main(String[] args) throws Exception {
		URL jar = new File(args[0]).toURI().toURL();
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
		Server server = new Server(new File("."), out, new URLClassLoader(new URL[] { jar }, Server.class.getClassLoader()));
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.input(line);
			} catch (RuntimeException e) {
				server.console.sendMessage("Error: " + e);
			}
		}
		server.disable();
	}

	/** Reads plugin.yml, creates its main class and enables it. */
	@SuppressWarnings("unchecked")
	public void enable() throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		commands.clear();
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		declared.forEach((command, keys) -> commands.put(command, new PluginCommand(command, (String) keys.get("usage"))));
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins/" + name), out);
		plugin.onEnable();
	}

	public void disable() {
		plugin.onDisable();
		pluginManager.unregisterEvents(plugin);
	}

	/** Plays one console line; the README lists them. */
	public void input(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].startsWith("/")) {
			dispatch(console, line.trim());
			return;
		}
		if (words.length > 1 && words[1].startsWith("/")) {
			dispatch(getPlayerExact(words[0]), line.trim().substring(words[0].length()).trim());
			return;
		}
		switch (words[0]) {
		case "join" -> join(words[1], Arrays.copyOfRange(words, 2, words.length));
		case "quit" -> quit(getPlayerExact(words[1]));
		case "chat" -> chat(getPlayerExact(words[1]), line.trim().split("\\s+", 3)[2]);
		case "target" -> target(getPlayerExact(words[1]));
		case "milk" -> getPlayerExact(words[1]).clearPotionEffects();
		case "tick" -> tick(Integer.parseInt(words[1]));
		case "reload" -> {
			disable();
			enable();
		}
		default -> console.sendMessage("Unknown line: " + line);
		}
	}

	public void join(String name, String... permissions) {
		Player player = new Player(name, List.of(permissions), out);
		players.put(name.toLowerCase(), player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
		pluginManager.callEvent(event);
		broadcast(event.getJoinMessage());
	}

	public void quit(Player player) {
		PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
		pluginManager.callEvent(event);
		players.remove(player.getName().toLowerCase());
		broadcast(event.getQuitMessage());
	}

	private void broadcast(String message) {
		if (message != null)
			for (Player player : players.values())
				player.sendMessage(message);
	}

	public void chat(Player player, String text) {
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, new LinkedHashSet<>(players.values()));
		pluginManager.callEvent(event);
		for (Player recipient : event.getRecipients())
			recipient.sendMessage("<" + player.getName() + "> " + text);
	}

	/** A mob targets the player; true when no handler cancelled it. */
	public boolean target(Player player) {
		EntityTargetEvent event = new EntityTargetEvent(player);
		pluginManager.callEvent(event);
		out.println("A mob targets " + player.getName() + (event.isCancelled() ? ": cancelled" : ""));
		return !event.isCancelled();
	}

	/** Runs "/COMMAND ARGS" for the sender; an executor's false sends the command's usage. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.substring(1).split("\\s+");
		PluginCommand command = commands.get(words[0].toLowerCase());
		// On a false result the usage text is sent exactly as plugin.yml gives it, unlike Bukkit,
		// which replaces <command> with the label and sends each line separately.
		if (command == null)
			sender.sendMessage("Unknown command: " + words[0]);
		else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage(command.getUsage());
	}

	public void tick(int count) {
		for (int i = 0; i < count; i++) {
			tasks.removeIf(task -> !task.tick(plugin));
			for (Player player : players.values())
				player.tick();
		}
	}

	public void schedule(BukkitRunnable task) {
		tasks.add(task);
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<>(players.values());
	}

	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	public Player getPlayer(String name) {
		// Unlike Bukkit, whose getPlayer falls back to matching a name prefix, this stub finds
		// only the exact name, ignoring case.
		return getPlayerExact(name);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name);
	}
}

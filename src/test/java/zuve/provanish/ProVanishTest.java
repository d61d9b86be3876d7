/*
 * Drives the ProVanish plug-in through the org.bukkit Server class in the stubs folder, which
 * loads it from its plugin.yml. Each test types console lines: joins with permissions, player
 * commands, chat, milk, mob targeting and ticks. It then checks three kinds of result: the printed
 * text, who can see whom and who has night vision, and the users section written to config.yml. A
 * new server is built and enabled in a fresh temporary folder before each test. Within a test, the
 * server's players and the config file carry state from one type call to the next, so later steps
 * depend on earlier joins and commands.
 */
package zuve.provanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.potion.PotionEffectType;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

/**
 * Plays each job at the stand-in server's console, with the plug-in loaded from its own plugin.yml.
 * Alice may use both commands on herself, Bob is a plain player and Carol holds provanish.see.
 */
public class ProVanishTest {

	/**
	 * Each entry is a whole join line: the player's name, then the permissions they hold. Typing
	 * all three joins Alice, Bob and Carol in that order, and most tests start this way.
	 */
	private static final String[] PLAYERS = { "join Alice provanish.use provanish.use.sight", "join Bob", "join Carol provanish.see" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The server, every player it creates and the plug-in's logger all print to this one stream,
	 * so it holds the whole transcript that the assertions search.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private Server server;

	@Before
	public void start() throws Exception {
		// Autoflush makes each println reach output at once. Rooting the server in the temporary
		// folder puts the config under plugins/ProVanish there. The test class loader supplies
		// plugin.yml and the plug-in's classes.
		server = new Server(folder.getRoot(), new PrintStream(output, true, StandardCharsets.UTF_8), getClass().getClassLoader());
		server.enable();
	}

	/** Types the lines at the console and returns what they printed, without colour codes. */
	private String type(String... lines) throws Exception {
		// Clearing first means the returned text holds only what these lines printed, not the
		// output of earlier steps in the same test.
		output.reset();
		for (String line : lines)
			server.input(line);
		// A section sign plus the next character is a colour code, as ChatColor.toString builds
		// it. For example, "§eAlice joined the game" becomes "Alice joined the game", so checks
		// can use plain text.
		return output.toString(StandardCharsets.UTF_8).replaceAll("\u00a7.", "");
	}

	private boolean sees(String observer, String target) {
		return server.getPlayerExact(observer).canSee(server.getPlayerExact(target));
	}

	private boolean nightVision(String name) {
		return server.getPlayerExact(name).hasPotionEffect(PotionEffectType.NIGHT_VISION);
	}

	private File config() {
		return new File(folder.getRoot(), "plugins/ProVanish/config.yml");
	}

	private String path(String name, String key) {
		// Builds the dotted path FileConfiguration uses, for example users.<uuid>.vanished. The
		// Player stub derives the UUID from the name alone, so the path stays the same across
		// quits, rejoins and restarts.
		return "users." + server.getPlayerExact(name).getUniqueId() + "." + key;
	}

	/** The player's entry under users in config.yml. */
	private Map<?, ?> stored(String name) throws IOException {
		try (Reader in = Files.newBufferedReader(config().toPath())) {
			// Reads the file with SnakeYAML rather than FileConfiguration, so the check covers the
			// nested layout actually on disk. A file without a users section makes the next line
			// fail with a NullPointerException.
			Map<?, ?> users = (Map<?, ?>) ((Map<?, ?>) new Yaml().load(in)).get("users");
			return (Map<?, ?>) users.get(server.getPlayerExact(name).getUniqueId().toString());
		}
	}

	private Map<String, Object> entry(String name, boolean vanished, boolean sight) {
		// Map equality compares content, not order, so the loaded LinkedHashMap matches as long as
		// it has exactly these three keys and values.
		return Map.of("name", name, "vanished", vanished, "sight", sight);
	}

	@Test
	public void startRegistersCommandsAndListenerAndStopLogs() throws Exception {
		// The enable message was printed inside start, before any call to type could reset output,
		// so it is read straight from the stream.
		assertTrue(output.toString(StandardCharsets.UTF_8).contains("[ProVanish] ProVanish Enabled"));
		String out = type(PLAYERS[0], "Alice /provanish", "Alice /provanishsight", "target Alice");
		assertTrue(out.contains("[Alice] You have been vanished"));
		assertTrue(out.contains("[Alice] You have gained sight"));
		// The cancelled suffix is printed only if a handler cancelled the event. This proves the
		// plug-in's listener was registered during enable.
		assertTrue(out.contains("A mob targets Alice: cancelled"));
		// Resetting here isolates the disable log from everything printed before it.
		output.reset();
		server.disable();
		assertTrue(output.toString(StandardCharsets.UTF_8).contains("[ProVanish] ProVanish Disabled"));
	}

	@Test
	public void provanishVanishesThenReveals() throws Exception {
		type(PLAYERS);
		String out = type("Alice /provanish");
		assertFalse(sees("Bob", "Alice"));
		assertTrue(sees("Carol", "Alice"));
		// Bob, who lacks provanish.see, is shown a fake quit line. Carol, who holds it, is told
		// the truth instead.
		assertTrue(out.contains("[Bob] Alice left the game"));
		assertTrue(out.contains("[Carol] Alice has been vanished"));
		assertTrue(out.contains("[Alice] You have been vanished"));
		// A plain vanish stores sight as false.
		assertEquals(entry("Alice", true, false), stored("Alice"));

		out = type("Alice /provanish");
		assertTrue(sees("Bob", "Alice"));
		assertTrue(out.contains("[Bob] Alice joined the game"));
		assertTrue(out.contains("[Carol] Alice has been revealed"));
		assertEquals(entry("Alice", false, false), stored("Alice"));
	}

	@Test
	public void provanishTakesSightAndKeepsVanished() throws Exception {
		type(PLAYERS);
		// Vanishing with sight and then using /provanish drops the sight only. The player stays
		// vanished rather than being revealed.
		String out = type("Alice /provanishsight", "Alice /provanish");
		assertFalse(nightVision("Alice"));
		assertFalse(sees("Bob", "Alice"));
		assertTrue(out.contains("[Carol] Alice has lost sight, but is still vanished"));
		assertEquals(entry("Alice", true, false), stored("Alice"));
	}

	@Test
	public void provanishOnAnotherPlayer() throws Exception {
		type(PLAYERS);
		// Dave holds only provanish.use.others. The lower-case alice still finds Alice because the
		// server looks players up by lower-cased name.
		String out = type("join Dave provanish.use.others", "Dave /provanish alice");
		assertFalse(sees("Bob", "Alice"));
		assertTrue(out.contains("[Alice] You have been vanished"));
		assertEquals(entry("Alice", true, false), stored("Alice"));
	}

	@Test
	public void commandErrors() throws Exception {
		type(PLAYERS);
		for (String command : new String[] { "/provanish", "/provanishsight" }) {
			// The same five failures are checked for both commands. An unknown target, Bob lacking
			// permission with or without a target, two arguments, and a bare command from the
			// console each give an error or the usage line.
			assertTrue(type(command + " Nobody").contains("[console] That player cannot be found"));
			assertTrue(type("Bob " + command).contains("[Bob] You do not have permission to use that command"));
			assertTrue(type("Bob " + command + " Alice").contains("[Bob] You do not have permission to use that command"));
			assertTrue(type(command + " Alice Bob").contains("[console] " + command + " [player]"));
			assertTrue(type(command).contains("[console] " + command + " [player]"));
		}
		// None of the failed commands may have vanished Alice as a side effect.
		assertTrue(sees("Bob", "Alice"));
	}

	@Test
	public void provanishsightCyclesVanishSightReveal() throws Exception {
		type(PLAYERS);
		// The first /provanishsight goes from visible to vanished with sight. The second reveals
		// Alice and removes her sight.
		String out = type("Alice /provanishsight");
		assertFalse(sees("Bob", "Alice"));
		assertTrue(nightVision("Alice"));
		assertTrue(out.contains("[Carol] Alice has been vanished with sight"));
		assertEquals(entry("Alice", true, true), stored("Alice"));

		out = type("Alice /provanishsight");
		assertTrue(sees("Bob", "Alice"));
		assertFalse(nightVision("Alice"));
		assertTrue(out.contains("[Alice] You have been revealed and lost sight"));
		assertEquals(entry("Alice", false, false), stored("Alice"));

		// Starting from a plain vanish, /provanishsight adds sight and leaves Alice vanished,
		// rather than revealing her.
		out = type("Alice /provanish", "Alice /provanishsight");
		assertTrue(nightVision("Alice"));
		assertTrue(out.contains("[Carol] Alice has gained sight"));
		assertEquals(entry("Alice", true, true), stored("Alice"));
	}

	@Test
	public void provanishsightOnAnotherPlayer() throws Exception {
		type(PLAYERS);
		type("join Dave provanish.use.sight.others", "Dave /provanishsight Alice");
		assertFalse(sees("Bob", "Alice"));
		assertTrue(nightVision("Alice"));
		assertEquals(entry("Alice", true, true), stored("Alice"));
	}

	@Test
	public void sightSchedulerRestoresNightVisionUntilSightIsLost() throws Exception {
		type(PLAYERS);
		// Milk clears the night vision. Twenty ticks are then enough for the plug-in's repeating
		// task to give it back while Alice has sight.
		type("Alice /provanishsight", "milk Alice", "tick 20");
		assertTrue(nightVision("Alice"));
		// Once /provanish has removed sight, 40 more ticks do not bring the effect back.
		type("Alice /provanish", "tick 40");
		assertFalse(nightVision("Alice"));
	}

	@Test
	public void vanishedPlayerJoinsHidden() throws Exception {
		type(PLAYERS);
		// The vanished flag stays in config.yml after the quit.
		type("Alice /provanish", "quit Alice");
		// Alice rejoins with no permissions at all, so her hidden state on join comes from the
		// stored flag, not from her permissions.
		String out = type("join Alice");
		assertFalse(out.contains("Alice joined the game"));
		assertFalse(sees("Bob", "Alice"));
		assertTrue(out.contains("[Carol] Alice has joined the game"));
		assertTrue(out.contains("[Carol] Alice is vanished"));
		assertTrue(out.contains("[Alice] You are vanished"));
	}

	@Test
	public void playerWithSightJoinsWithNightVision() throws Exception {
		type(PLAYERS);
		type("Alice /provanishsight", "quit Alice");
		// Milk and ticks after the rejoin show the repeating task also restores night vision for a
		// player whose sight was loaded from config.
		String out = type("join Alice", "milk Alice", "tick 20");
		assertFalse(sees("Bob", "Alice"));
		assertTrue(nightVision("Alice"));
		assertTrue(out.contains("[Alice] You are vanished with sight"));
		assertEquals(entry("Alice", true, true), stored("Alice"));
	}

	@Test
	public void newcomerDoesNotSeeVanishedPlayersUnlessSeeHolder() throws Exception {
		type(PLAYERS);
		type("Alice /provanish");
		// Dave, a plain newcomer, is hidden from Alice. Erin, holding provanish.see, is shown her
		// and told she is vanished.
		String out = type("join Dave", "join Erin provanish.see");
		assertFalse(sees("Dave", "Alice"));
		assertTrue(sees("Erin", "Alice"));
		assertTrue(out.contains("[Erin] Alice is vanished"));
		assertTrue(out.contains("[Alice] Dave joined the game"));
		// Joining stores an entry for a new player even though they never used a command.
		assertEquals(entry("Dave", false, false), stored("Dave"));
	}

	@Test
	public void vanishedQuitIsOnlyToldToSeeHolders() throws Exception {
		type(PLAYERS);
		type("Alice /provanish");
		String out = type("quit Alice");
		assertFalse(out.contains("[Bob] Alice left the game"));
		assertTrue(out.contains("[Carol] Alice has left the game"));
		assertTrue(out.contains("[Carol] Alice was vanished"));
		// A quit by a player who is not vanished is still broadcast normally.
		assertTrue(type("quit Bob").contains("[Carol] Bob left the game"));
	}

	@Test
	public void vanishedChatReachesOnlySeeHolders() throws Exception {
		type(PLAYERS);
		String out = type("Alice /provanish", "chat Alice hello");
		assertTrue(out.contains("[Alice] <Alice> hello"));
		assertTrue(out.contains("[Carol] <Alice> hello"));
		assertFalse(out.contains("[Bob] <Alice> hello"));
		// A vanished player still receives other players' chat.
		assertTrue(type("chat Bob hi").contains("[Alice] <Bob> hi"));
	}

	@Test
	public void mobsCannotTargetVanishedPlayers() throws Exception {
		type(PLAYERS);
		type("Alice /provanish");
		// target returns false when a handler cancelled the event.
		assertFalse(server.target(server.getPlayerExact("Alice")));
		assertTrue(server.target(server.getPlayerExact("Bob")));
	}

	@Test
	public void vanishSurvivesRestart() throws Exception {
		type(PLAYERS);
		type("Alice /provanish");
		// disable and start leave config.yml in the same temporary folder but create a server with
		// no players. Because Bob joins first, Alice's own join must hide her from a player
		// already online.
		server.disable();
		start();
		type("join Bob", "join Alice");
		assertFalse(sees("Bob", "Alice"));
	}

	@Test
	public void reloadAppliesStoredStateToOnlinePlayers() throws Exception {
		type(PLAYERS);
		type("Alice /provanish");
		// Edits the file behind the running plug-in. The reload line disables the plug-in and
		// enables a new instance, which must read these changed values.
		FileConfiguration config = FileConfiguration.load(config());
		config.set(path("Alice", "vanished"), false);
		config.set(path("Bob", "vanished"), true);
		config.save(config());
		type("reload");
		assertTrue(sees("Bob", "Alice"));
		// Alice holds provanish.use but not provanish.see, so Bob's stored vanish hides him from
		// her but not from Carol.
		assertFalse(sees("Alice", "Bob"));
		assertTrue(sees("Carol", "Bob"));
	}
}

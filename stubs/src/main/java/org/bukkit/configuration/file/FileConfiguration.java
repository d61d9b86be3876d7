// Stand-in for the Bukkit API: values under dotted paths, kept in a file as nested YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private final Options options = new Options();

	public static FileConfiguration load(File file) throws IOException {
		FileConfiguration config = new FileConfiguration();
		if (file.exists()) {
			try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
				config.read("", new Yaml().load(in));
			}
		}
		return config;
	}

	private void read(String prefix, Map<?, ?> section) {
		if (section != null) {
			for (Map.Entry<?, ?> entry : section.entrySet()) {
				if (entry.getValue() instanceof Map<?, ?> child)
					read(prefix + entry.getKey() + ".", child);
				else
					values.put(prefix + entry.getKey(), entry.getValue());
			}
		}
	}

	/** Writes the values, and with copyDefaults(true) the defaults never set, as nested YAML. */
	public void save(File file) throws IOException {
		Map<String, Object> tree = new LinkedHashMap<>();
		if (options.copyDefaults)
			defaults.forEach((path, value) -> put(tree, path, value));
		values.forEach((path, value) -> put(tree, path, value));
		file.getParentFile().mkdirs();
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(dumper).dump(tree, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static void put(Map<String, Object> tree, String path, Object value) {
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length - 1; i++)
			tree = (Map<String, Object>) tree.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		tree.put(keys[keys.length - 1], value);
	}

	/** A value that was never set reads as its default, and false where there is none. */
	public boolean getBoolean(String path) {
		// A set value that is not a Boolean gives false here, whereas Bukkit returns the default.
		return values.getOrDefault(path, defaults.get(path)) instanceof Boolean value && value;
	}

	public void set(String path, Object value) {
		// Setting null stores null here, unlike Bukkit, where it removes the path.
		values.put(path, value);
	}

	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	public Options options() {
		return options;
	}

	public static class Options {

		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}
}

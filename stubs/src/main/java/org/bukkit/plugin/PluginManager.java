// Stand-in for the Bukkit API: finds a listener's @EventHandler methods and hands events to them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private record Handler(Plugin plugin, Listener listener, Method method) {
	}

	private final List<Handler> handlers = new ArrayList<>();

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class))
				handlers.add(new Handler(plugin, listener, method));
	}

	/** Drops the handlers of a plug-in that is disabled. */
	public void unregisterEvents(Plugin plugin) {
		handlers.removeIf(handler -> handler.plugin() == plugin);
	}

	public void callEvent(Object event) {
		// Handlers run in registration order whatever their priority, and their exceptions are
		// rethrown; Bukkit sorts by priority and logs such exceptions.
		for (Handler handler : handlers) {
			boolean skip = handler.method().getAnnotation(EventHandler.class).ignoreCancelled()
					&& event instanceof Cancellable cancellable && cancellable.isCancelled();
			if (!skip && handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
	}
}

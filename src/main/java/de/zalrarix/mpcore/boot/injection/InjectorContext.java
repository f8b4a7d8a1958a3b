package de.zalrarix.mpcore.boot.injection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Holds one instance per type; callers may make contexts of their own beside the injector's root
 * context.
 */
public class InjectorContext {

	/** The instances by type. */
	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	/**
	 * Returns this context's instance of the type, made by the factory on the first call only, also
	 * when several threads ask at once.
	 */
	public <T> T get(Class<T> type, Supplier<? extends T> factory) {
		return type.cast(instances.computeIfAbsent(type, key -> factory.get()));
	}
}

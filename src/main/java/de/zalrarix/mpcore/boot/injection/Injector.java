package de.zalrarix.mpcore.boot.injection;

/**
 * The one injector of the process; it holds the root context.
 */
public final class Injector {

	/** The instance. */
	private static final Injector INSTANCE = new Injector();

	/** The root context. */
	private final InjectorContext rootContext = new InjectorContext();

	private Injector() {
	}

	public static Injector get() {
		return INSTANCE;
	}

	public InjectorContext rootContext() {
		return rootContext;
	}
}

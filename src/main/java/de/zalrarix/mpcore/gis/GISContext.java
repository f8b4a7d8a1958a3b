package de.zalrarix.mpcore.gis;

import de.zalrarix.mpcore.gis.proj.ProjectionFactory;

/**
 * The one GIS context of the process; it hands out the projection factory.
 */
public final class GISContext {

	/** The instance. */
	private static final GISContext INSTANCE = new GISContext();

	/** The projection factory. */
	private final ProjectionFactory projectionFactory = new ProjectionFactory();

	private GISContext() {
	}

	public static GISContext get() {
		return INSTANCE;
	}

	public ProjectionFactory getProjectionFactory() {
		return projectionFactory;
	}
}

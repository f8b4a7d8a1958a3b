package de.zalrarix.mpcore.gis.geo;

/**
 * The reference ellipsoids.
 */
public final class EllipsoidFactory {

	/** The WGS84 ellipsoid, semi-major axis 6378137 m. */
	private static final Ellipsoid WGS84 = new Ellipsoid(6378137.0d);

	private EllipsoidFactory() {
	}

	public static Ellipsoid WGS84() {
		return WGS84;
	}
}

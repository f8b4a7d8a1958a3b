package de.zalrarix.mpcore.gis.geo;

/**
 * A reference ellipsoid.
 */
public class Ellipsoid {

	/** The semi-major axis in metres. */
	private final double semiMajorAxis;

	Ellipsoid(double semiMajorAxis) {
		this.semiMajorAxis = semiMajorAxis;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}
}

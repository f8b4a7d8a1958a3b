package de.zalrarix.mpcore.gis.proj;

/**
 * A projection, known by the id of the CRS it was created for.
 */
public class Projection {

	/** The CRS id. */
	private final String crsId;

	Projection(String crsId) {
		this.crsId = crsId;
	}

	public String getCrsId() {
		return crsId;
	}
}

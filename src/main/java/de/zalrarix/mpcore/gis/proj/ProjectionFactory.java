package de.zalrarix.mpcore.gis.proj;

/**
 * Creates projections by CRS id.
 */
public class ProjectionFactory {

	/** The default CRS id, the pseudo-Mercator projection of web tiles. */
	private static final String DEFAULT_CRS_ID = "WGS84-PseudoMercator";

	public String getDefaultCRSID() {
		return DEFAULT_CRS_ID;
	}

	public Projection createProjection(String crsId) {
		return new Projection(crsId);
	}
}

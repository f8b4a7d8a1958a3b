package de.zalrarix.mpcore.gis.tiles;

/**
 * A tile pyramid over projected bounds, with the number of tiles at the top level, a zoom range and
 * rows counted from the bottom (TMS) or the top; only the zoom range is read, so only it is held.
 */
public class TileScheme {

	private final int minZoomLevel;
	private final int maxZoomLevel;

	public TileScheme(double minX, double maxX, double minY, double maxY, int rootTilesX, int rootTilesY, int minZoomLevel, int maxZoomLevel, boolean tms) {
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}
}

package de.zalrarix.mpcore.gis.tiles;

/**
 * A tile pyramid over projected bounds: the number of tiles at the top level, the zoom range and
 * whether rows count from the bottom (TMS).
 */
public class TileScheme {

	private final double minX;
	private final double maxX;
	private final double minY;
	private final double maxY;
	private final int rootTilesX;
	private final int rootTilesY;
	private final int minZoomLevel;
	private final int maxZoomLevel;
	private final boolean tms;

	public TileScheme(double minX, double maxX, double minY, double maxY, int rootTilesX, int rootTilesY, int minZoomLevel, int maxZoomLevel, boolean tms) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.rootTilesX = rootTilesX;
		this.rootTilesY = rootTilesY;
		this.minZoomLevel = minZoomLevel;
		this.maxZoomLevel = maxZoomLevel;
		this.tms = tms;
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}
}

package de.zalrarix.mpcore.maps.model.sources;

public interface WebMapTileSource extends MapTileSource<WebMapTileSource> {
    /**
     * Builds the remote URL of the tile at x, y and zoom.
     */
    String getWebTileUrl(int x, int y, int zoom);
}

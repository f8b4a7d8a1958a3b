package de.zalrarix.mpcore.maps.model.sources;

public interface WebMapTileSource extends MapTileSource<WebMapTileSource> {
    /**
     * Builds the remote URL of the tile at zoom, x and y.
     */
    String getWebTileUrl(int zoom, int x, int y);
}

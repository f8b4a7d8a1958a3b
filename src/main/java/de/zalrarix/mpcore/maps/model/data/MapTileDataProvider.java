/*
 * Delivers tile bytes for requested tile ids to a receiver and reports format, tile size, render
 * scale and zoom range.
 */
package de.zalrarix.mpcore.maps.model.data;

import de.zalrarix.mpcore.gis.tiles.TileID;

import java.util.Set;

public interface MapTileDataProvider {
    String getFormat();

    int getNominalTileSize();

    int getIntRenderScale();

    int getMinZoom();

    int getMaxZoom();

    void requestTileData(MapTileDataReceiver tileDataReceiver, long mapEpoch, Set<TileID> request);

    void dispose();
}

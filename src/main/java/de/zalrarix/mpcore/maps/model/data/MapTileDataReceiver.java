/*
 * Callback that takes one tile's bytes with its id and map epoch.
 */
package de.zalrarix.mpcore.maps.model.data;

import de.zalrarix.mpcore.gis.tiles.TileID;

@FunctionalInterface
public interface MapTileDataReceiver {
    void accept(TileID id, long mapEpoch, byte[] data);
}

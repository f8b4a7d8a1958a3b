/*
 * Turns a map tile source into the provider that supplies its tile data.
 */
package de.zalrarix.mpcore.maps.model;

import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider;
import de.zalrarix.mpcore.maps.model.sources.MapTileSource;

public interface MapTileDataProviderFactory {
    MapTileDataProvider getMapTileDataProvider(MapTileSource<?> mapTileSource);
}

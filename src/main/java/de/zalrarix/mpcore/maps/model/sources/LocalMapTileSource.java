/*
 * Tile source backed by local files, which it returns as a list.
 */
package de.zalrarix.mpcore.maps.model.sources;

import java.io.File;
import java.util.List;

public interface LocalMapTileSource extends MapTileSource<LocalMapTileSource> {
    List<File> getMapTileDataFiles();
}

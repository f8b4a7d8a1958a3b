/*
 * Config for a local tile source, whose files are named by relative paths.
 */
package de.zalrarix.mpcore.maps.model.configs;

public interface LocalMapTileSourceConfig extends MapTileSourceConfig {
    String[] getRelativeFilePaths();

    LocalMapTileSourceConfig with(String[] relativeFilePaths);
}

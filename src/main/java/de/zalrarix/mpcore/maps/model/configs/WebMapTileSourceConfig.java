/*
 * Adds web-only settings: tile URL template, subdomains and error tile URL.
 */
package de.zalrarix.mpcore.maps.model.configs;

import java.util.List;

public interface WebMapTileSourceConfig extends MapTileSourceConfig {
    String getWebUrlTemplate();

    List<String> getSubdomains();

    String getErrorTileUrl();
}

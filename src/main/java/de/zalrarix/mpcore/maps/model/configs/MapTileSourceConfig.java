/*
 * Read-only settings shared by the local and web tile source configs. They cover identity and
 * format, themes, tiling and zoom behaviour, an access token and free-form string properties.
 */
package de.zalrarix.mpcore.maps.model.configs;

import java.util.List;
import java.util.Map;

public interface MapTileSourceConfig {
    String getFormat();

    String getCrs();

    String getId();

    String getLocalUriTemplate();

    List<String> getThemes();

    String getDefaultTheme();

    String getAttribution();

    int getNominalTileSize();

    double getLevelSwitchFactor();

    int getMinZoom();

    int getMaxZoom();

    int getZoomOffset();

    boolean isTms();

    boolean isZoomReverse();

    boolean isDetectRetina();

    String getAccessToken();

    Map<String, String> getProperties();

}

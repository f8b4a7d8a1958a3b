/*
 * Describes one tile source: its format, id, themes, tiling scheme, projection and render
 * settings. The self-typed parameter T makes each with method return the concrete source type,
 * such as LocalMapTileSource or WebMapTileSource. This lets calls be chained without casts.
 */
package de.zalrarix.mpcore.maps.model.sources;

import de.zalrarix.mpcore.gis.proj.Projection;
import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.gis.tiles.TileScheme;

import java.util.List;
import java.util.Map;

public interface MapTileSource<T extends MapTileSource<?>> {
    String getFormat();

    String getId();

    List<String> getThemes();

    int getNominalTileSize();

    String getAttribution();

    TileScheme getTileScheme();

    Projection getTileProjection();

    int getIntRenderScale();

    double getLevelSwitchFactor();

    String getTheme();

    String getLocalTileUri(TileID tileID);

    Map<String, String> getProperties();

    boolean hasSameConfig(MapTileSource<?> other);

    T withRenderScale(double renderScale);

    T withLevelSwitchFactor(double levelSwitchFactor);

    T withTheme(String theme);

    T withAccessToken(String accessToken);

    T withProperty(String name, String value);

    T withProperties(Map<String, String> propertiesToAdd);

}

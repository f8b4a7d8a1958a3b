/*
 * Common state and URL templating for map tile sources, built from a configuration plus
 * overridable settings: tile scheme, projection, render scale, level switch factor, theme, access
 * token and properties. All are held in final fields, and subclasses change them by building
 * copies. processTemplate fills templates by substituting the fixed single-letter placeholders
 * first and the properties map after them. The file extension is fixed from the configured format
 * at construction.
 */
package de.zalrarix.mpcore.maps.internal.sources;

import de.zalrarix.mpcore.gis.GISContext;
import de.zalrarix.mpcore.gis.geo.EllipsoidFactory;
import de.zalrarix.mpcore.gis.proj.Projection;
import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.gis.tiles.TileScheme;
import de.zalrarix.mpcore.maps.model.configs.MapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.sources.MapTileSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMapTileSourceImpl {

	protected final MapTileSourceConfig config;
	protected final GISContext gisContext;

	protected final TileScheme tileScheme;
	protected final Projection projection;
	protected final int intRenderScale;
	protected final double levelSwitchFactor;

	protected final String theme;
	protected final String accessToken;
	protected final String extension;
	
	protected final Map<String, String> properties;

	
	/**
	 * Builds a square extent whose half-width is π times the WGS84 semi-major axis, about
	 * 20,037,508 m for 6,378,137 m. That is the extent of the pseudo-Mercator web tile grid.
	 * tmsTileScheme is passed straight through.
	 */
	protected static TileScheme createWebTileScheme(final int minZoomLevel, final int maxZoomLevel, final boolean tmsTileScheme) {
		double halfSize = Math.PI * EllipsoidFactory.WGS84().getSemiMajorAxis();
		double minX = -halfSize;
		double maxX = halfSize;
		double minY = -halfSize;
		double maxY = halfSize;
		return new TileScheme(minX, maxX, minY, maxY, 1, 1, minZoomLevel, maxZoomLevel, tmsTileScheme);
	}

	protected static Projection createWebTileProjection(GISContext gisContext) {
		return gisContext.getProjectionFactory().createProjection("WGS84-PseudoMercator");
	}

	
	/**
	 * Render scale starts at 1, and the properties are copied into a LinkedHashMap, so later with*
	 * calls never touch the config's map and substitution follows its iteration order.
	 */
	public AbstractMapTileSourceImpl(final MapTileSourceConfig config, final GISContext gisContext) {
		this(config, 
			 gisContext, 
			 createWebTileScheme(config.getMinZoom(), config.getMaxZoom(), config.isTms()),
			 createWebTileProjection(gisContext), 
			 1, 
			 config.getLevelSwitchFactor(),
			 config.getDefaultTheme(), 
			 config.getAccessToken(), 
			 new LinkedHashMap<>(config.getProperties()));
	}

	
	protected AbstractMapTileSourceImpl(final MapTileSourceConfig config,
										final GISContext gisContext,
			 							final TileScheme tileScheme, 
			 							final Projection projection, 
			 							final int intRenderScale, 
			 							final double levelSwitchFactor, 
			 							final String theme,
			 							final String accessToken,
			 							final Map<String, String> properties) 
	{
		this.config = config;
		this.gisContext = gisContext;
		this.tileScheme = tileScheme;
		this.projection = projection;
		this.intRenderScale = intRenderScale;
		this.levelSwitchFactor = levelSwitchFactor;
		this.theme = theme;
		// The access token may itself contain property placeholders; it is stored as given and
		// resolved against the current properties when a template is processed.
		this.accessToken = accessToken;
		this.properties = properties;

		// Throws for any format other than the three supported ones, so a source with an unknown
		// format cannot be constructed.
		this.extension = extensionForFormat(config.getFormat());
	}

	
	public String getFormat() {
		return config.getFormat();
	}

	public String getId() {
		return config.getId();
	}
	
	public List<String> getThemes() {
		return Collections.unmodifiableList(config.getThemes());
	}

	public int getNominalTileSize() {
		return config.getNominalTileSize();
	}

	public String getAttribution() {
		return config.getAttribution();
	}

	public TileScheme getTileScheme() {
		return tileScheme;
	}

	public Projection getTileProjection() {
		return projection;
	}

	public int getIntRenderScale() {
		return intRenderScale;
	}

	public double getLevelSwitchFactor() {
		return levelSwitchFactor;
	}

	public String getTheme() {
		return theme;
	}

	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}
	
	public String getLocalTileUri(TileID tileID) {
		return processTemplate(config.getLocalUriTemplate(), tileID.getZ(), tileID.getX(), tileID.getY());
	}

	/**
	 * Compares config references, not contents: copies made through with* share their original's
	 * config and so match. The argument must be an AbstractMapTileSourceImpl or the cast throws.
	 */
	public boolean hasSameConfig(MapTileSource<?> other) {
		return this.config == ((AbstractMapTileSourceImpl)other).config;
	}

	
	protected String extensionForFormat(final String format) {
		switch (format) {
			case "image/png": 
				return "png";
			case "image/jpeg": 
				return "jpeg";
			case "application/vnd.mapbox-vector-tile": 
				return "mvt";
			default: 
				throw new IllegalArgumentException("Unsupported format: " + format);
		}
	}
	
	
	/**
	 * Replaces the placeholders of the given template with the tile coordinates, the settings of this source
	 * and its properties.
	 */
	protected String processTemplate(final String template, final int zoom, final int xTileIndex, final int yTileIndex) {
		String result = template.replace("{i}", config.getId()).
				replace("{t}", theme).
				replace("{z}", String.valueOf(zoom)).
				replace("{x}", String.valueOf(xTileIndex)).
				replace("{y}", String.valueOf(yTileIndex)).
				replace("{r}", currentRetina()).
				replace("{k}", accessToken).
				replace("{e}", extension);
		
		result = processMapEntries(result, properties);
				
		return result;
	}
	

	/**
	 * Each entry replaces every {key} in turn, so a value holding a later key's placeholder is
	 * resolved too. With a="{b}" then b="x", "{a}" becomes "{b}" and then "x"; with the order
	 * reversed, "{b}" is left as is. The brace check looks only at the input, so a template
	 * without "{" comes back unchanged.
	 */
	protected String processMapEntries(final String template, final Map<String, String> map) {
		String result = template;
		if (template.contains("{")) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				result = result.replace("{" + entry.getKey() + "}", entry.getValue());
			}
		}
		return result;
	}
	
	
	protected String currentRetina() {
		return intRenderScale == 2 ? "@2x" : "";
	}

	
}

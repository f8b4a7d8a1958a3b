/*
 * Web tile source that builds tile URLs from the configured web URL template and adds subdomain
 * rotation on top of the shared placeholder substitution. Its with* methods mirror the local
 * source: each change yields a new instance with the other settings carried over, and that
 * instance starts its own rotation. Every URL built advances a counter shared by all callers of
 * the instance.
 */
package de.zalrarix.mpcore.maps.internal.sources;

import de.zalrarix.mpcore.gis.GISContext;
import de.zalrarix.mpcore.gis.proj.Projection;
import de.zalrarix.mpcore.gis.tiles.TileScheme;
import de.zalrarix.mpcore.maps.model.configs.MapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.configs.WebMapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebMapTileSourceImpl extends AbstractMapTileSourceImpl implements WebMapTileSource {

	/**
	 * Index of the subdomain handed out last; it is read and written only inside the synchronized
	 * currentSubdomain.
	 */
	protected int curentSubdomainIndex;

	public WebMapTileSourceImpl(WebMapTileSourceConfig config, GISContext gisContext) {
		super(config, gisContext);
	}
	
	private WebMapTileSourceImpl(final MapTileSourceConfig config, 
								 final GISContext gisContext,
								 final TileScheme tileScheme, 
								 final Projection projection, 
								 final int intRenderScale, 
								 final double levelSwitchFactor, 
								 final String theme,
								 final String accessToken, 
								 final Map<String, String> properties) 
	{
		super(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		// Derived copies restart the rotation rather than continuing from the original's position.
		this.curentSubdomainIndex = 0;
	}


	@Override
	public WebMapTileSourceImpl withRenderScale(double renderScale) {
		// Same clamping as the local source: floor, then limit to 1..2, so 1.5 becomes 1 and 3
		// becomes 2.
		int intRenderScale = Math.min(Math.max((int)Math.floor(renderScale), 1), 2);
		if (this.intRenderScale != intRenderScale) {
			return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public WebMapTileSourceImpl withLevelSwitchFactor(double levelSwitchFactor) {
		if (this.levelSwitchFactor != levelSwitchFactor) {
			return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public WebMapTileSourceImpl withTheme(String theme) {
		if (!this.theme.equals(theme)) {
			return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public WebMapTileSourceImpl withAccessToken(String accessToken) {
		if (!this.accessToken.equals(accessToken)) {
			return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public WebMapTileSourceImpl withProperty(String key, String value) {
		// An existing key keeps its place with the new value, and the original map is left alone.
		Map<String, String> newProperties = new LinkedHashMap<>(properties);
		newProperties.put(key, value);
		return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, newProperties);
	}
	
	@Override
	public WebMapTileSourceImpl withProperties(Map<String, String> properties) {
		Map<String, String> newProperties = new LinkedHashMap<>(this.properties);
		newProperties.putAll(properties);
		return new WebMapTileSourceImpl(config, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, newProperties);
	}
	
	@Override
	public String getWebTileUrl(int zoom, int xTileIndex, int yTileIndex) {
		// Every call moves the subdomain rotation forward, even when the same tile is requested
		// again.
		return processTemplate(((WebMapTileSourceConfig) config).getWebUrlTemplate(), zoom, xTileIndex, yTileIndex);
	}

	

	/**
	 * Additionally replaces the subdomain placeholder, rotating through the configured subdomains.
	 */
	@Override
	protected String processTemplate(final String template, final int zoom, final int xTileIndex, final int yTileIndex) {
		// The subdomain goes in before properties are applied, so a property cannot supply {s}.
		return super.processTemplate(template.replace("{s}", currentSubdomain()), zoom, xTileIndex, yTileIndex);
	}

	
	/**
	 * Increments before reading, so a fresh instance starts at the second subdomain: with [a, b,
	 * c], calls return b, c, a, b. A single subdomain always returns that entry, and an empty list
	 * yields "", so {s} simply disappears. Synchronized so concurrent URL builds on one instance
	 * do not race on the index.
	 */
	protected synchronized String currentSubdomain() {
		WebMapTileSourceConfig webConfig = (WebMapTileSourceConfig) config;
		if (webConfig.getSubdomains().isEmpty()) {
			return "";
		}
		curentSubdomainIndex++;
		if (curentSubdomainIndex >= webConfig.getSubdomains().size()) {
			curentSubdomainIndex = 0;
		}
		return webConfig.getSubdomains().get(curentSubdomainIndex);
	}
	

}

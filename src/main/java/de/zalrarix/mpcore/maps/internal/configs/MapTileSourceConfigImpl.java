/*
 * Holds the settings common to every map tile source and is filled by Jackson from the JSON
 * configuration file. The type property selects the concrete class, and any setting absent from
 * the JSON keeps the default given by its field initializer. Getters return the fields directly,
 * except properties, which is wrapped read-only.
 */
package de.zalrarix.mpcore.maps.internal.configs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.zalrarix.mpcore.gis.GISContext;
import de.zalrarix.mpcore.maps.model.configs.MapTileSourceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map tile source configuration.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		// A JSON entry with type "WebTileSource" becomes a WebMapTileSourceConfigImpl and
		// "LocalTileSource" becomes a LocalMapTileSourceConfigImpl; any other value fails
		// deserialization and with it the whole file load.
		@JsonSubTypes.Type(value = WebMapTileSourceConfigImpl.class, name = "WebTileSource"),
		@JsonSubTypes.Type(value = LocalMapTileSourceConfigImpl.class, name = "LocalTileSource")
})
public abstract class MapTileSourceConfigImpl implements MapTileSourceConfig, Cloneable {

	/** The format. */
	protected String format = "image/png";

	/** The id. */
	protected String id = "";

	/** The crs. */
	protected String crs = GISContext.get().getProjectionFactory().getDefaultCRSID();

	/** The local uri template. */
	protected String localUriTemplate = "{i}-{t}-{r}/{z}/{x}/{y}.{e}";

	/** The themes. */
	protected List<String> themes = new ArrayList<>();

	/** The default theme. */
	protected String defaultTheme = "";

	/** The attribution. */
	protected String attribution = "";

	/** The nominal tile size. */
	protected int nominalTileSize = 256;

	/** The factor for positive and negative level switch. */
	protected double levelSwitchFactor = 1.0d;

	/** The min zoom. */
	protected int minZoom = 0;

	/** The max zoom. */
	protected int maxZoom = 22;

	/** The zoom offset. */
	protected int zoomOffset = 0;

	/** The tms. */
	protected boolean tms = false;

	/** The zoom reverse. */
	protected boolean zoomReverse = false;

	/** The detect retina. */
	protected boolean detectRetina = false;

	/** The access token. */
	protected String accessToken = "";

	/** The properties. */
	protected Map<String, String> properties = new LinkedHashMap<>();

	@Override
	public String getFormat() {
		return format;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getCrs() {
		return crs;
	}

	@Override
	public String getLocalUriTemplate() {
		return localUriTemplate;
	}

	@Override
	public List<String> getThemes() {
		// Returns the live list, which the manager's sanity check reads to validate the default
		// theme.
		return themes;
	}

	@Override
	public String getDefaultTheme() {
		return defaultTheme;
	}

	@Override
	public String getAttribution() {
		return attribution;
	}

	@Override
	public int getNominalTileSize() {
		return nominalTileSize;
	}

	@Override
	public double getLevelSwitchFactor() {
		return levelSwitchFactor;
	}

	@Override
	public int getMinZoom() {
		return minZoom;
	}

	@Override
	public int getMaxZoom() {
		return maxZoom;
	}

	@Override
	public int getZoomOffset() {
		return zoomOffset;
	}

	@Override
	public boolean isTms() {
		// False by default here, while LocalMapTileSourceConfigImpl sets it to true in its
		// constructor.
		return tms;
	}

	@Override
	public boolean isZoomReverse() {
		return zoomReverse;
	}

	@Override
	public boolean isDetectRetina() {
		return detectRetina;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public Map<String, String> getProperties() {
		// Read-only view; the underlying map keeps the insertion order of its entries.
		return Collections.unmodifiableMap(properties);
	}
}

/*
 * Adds the web-specific settings, the URL template, subdomains and error tile URL, to the common
 * tile source configuration, chosen when the JSON type is WebTileSource.
 */
package de.zalrarix.mpcore.maps.internal.configs;

import de.zalrarix.mpcore.maps.model.configs.WebMapTileSourceConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The WebMapTileSourceConfigImpl.
 */
public class WebMapTileSourceConfigImpl extends MapTileSourceConfigImpl implements WebMapTileSourceConfig {

	/** The web url template. */
	private String webUrlTemplate = "";

	/** The subdomains. */
	private List<String> subdomains = Arrays.asList("a", "b", "c");

	/** The error tile url. */
	private String errorTileUrl = "";

	@Override
	public String getWebUrlTemplate() {
		return webUrlTemplate;
	}

	@Override
	public List<String> getSubdomains() {
		// Read-only view; without a subdomains entry in the JSON it holds a, b and c.
		return Collections.unmodifiableList(subdomains);
	}

	@Override
	public String getErrorTileUrl() {
		return errorTileUrl;
	}
}

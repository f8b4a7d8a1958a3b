/*
 * Local tile source whose tile data lives in files under a map directory, named by relative paths
 * in the config. Each with* method returns a new instance built through the private full
 * constructor, carrying all current settings with one changed. The scalar variants return this
 * when the value is already set, while property changes always produce a new instance. The file
 * list is resolved lazily and cached per instance.
 */
package de.zalrarix.mpcore.maps.internal.sources;

import de.zalrarix.mpcore.gis.GISContext;
import de.zalrarix.mpcore.gis.proj.Projection;
import de.zalrarix.mpcore.gis.tiles.TileScheme;
import de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.configs.MapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalMapTileSourceImpl extends AbstractMapTileSourceImpl implements LocalMapTileSource {

	protected final File mapDir;
	protected final List<File> mapTileDataFiles = new ArrayList<>();
	
	public LocalMapTileSourceImpl(LocalMapTileSourceConfig config, File mapDir, GISContext gisContext) {
		super(config, gisContext);
		this.mapDir = mapDir;
	}

	private LocalMapTileSourceImpl(final MapTileSourceConfig config, 
								   final File mapDir, 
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
		this.mapDir = mapDir;
	}
	
	
	/**
	 * Resolved on the first call against mapDir and cached; a copy made by a with* method starts
	 * with an empty list and resolves again. With no configured paths, the empty result is rebuilt
	 * on every call.
	 */
	@Override
	public List<File> getMapTileDataFiles() {
		if (mapTileDataFiles.isEmpty()) {
			String[] relativeFilePaths = ((LocalMapTileSourceConfig)config).getRelativeFilePaths();
			for (String relativeFilePath : relativeFilePaths) {
				mapTileDataFiles.add(new File(mapDir, relativeFilePath));
			}
		}
		return mapTileDataFiles;
	}

	@Override
	public LocalMapTileSourceImpl withRenderScale(double renderScale) {
		// Floors the scale and clamps it to 1..2: 0.5 gives 1, 1.9 gives 1, 2.0 gives 2 and 3.5
		// gives 2. An equal clamped value keeps this instance.
		int intRenderScale = Math.min(Math.max((int)Math.floor(renderScale), 1), 2);
		if (this.intRenderScale != intRenderScale) {
			return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public LocalMapTileSourceImpl withLevelSwitchFactor(double levelSwitchFactor) {
		// Exact double comparison, so any differing value, however close, yields a copy.
		if (this.levelSwitchFactor != levelSwitchFactor) {
			return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public LocalMapTileSourceImpl withTheme(String theme) {
		if (!this.theme.equals(theme)) {
			return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	@Override
	public LocalMapTileSourceImpl withAccessToken(String accessToken) {
		// Compares against the stored token, which keeps its property placeholders as given.
		if (!this.accessToken.equals(accessToken)) {
			return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, properties);
		} else {
			return this;
		}
	}

	
	@Override
	public LocalMapTileSourceImpl withProperty(String key, String value) {
		// Copies the map so this instance's properties stay unchanged; an existing key keeps its
		// position and takes the new value.
		Map<String, String> newProperties = new LinkedHashMap<>(properties);
		newProperties.put(key, value);
		return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, newProperties);
	}
	
	@Override
	public LocalMapTileSourceImpl withProperties(Map<String, String> properties) {
		// Entries from the argument override matching keys, and new keys are appended after the
		// existing ones, which sets their substitution order in processTemplate.
		Map<String, String> newProperties = new LinkedHashMap<>(this.properties);
		newProperties.putAll(properties);
		return new LocalMapTileSourceImpl(config, mapDir, gisContext, tileScheme, projection, intRenderScale, levelSwitchFactor, theme, accessToken, newProperties);
	}

	
}

/*
 * Shared base for tile data providers: it keeps the tile source it was built with and answers
 * format, nominal tile size and integer render scale by delegating to it, leaving tile fetching,
 * zoom limits and disposal to subclasses.
 */
package de.zalrarix.mpcore.maps.internal.data;

import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider;
import de.zalrarix.mpcore.maps.model.sources.MapTileSource;

public abstract class AbstractMapTileDataProvider implements MapTileDataProvider {

	protected final MapTileSource<?> tileSource;
	
	public AbstractMapTileDataProvider(MapTileSource<?> tileSource) {
		super();
		this.tileSource = tileSource;
	}

	@Override
	public String getFormat() {
		return tileSource.getFormat();
	}

	@Override
	public int getNominalTileSize() {
		return tileSource.getNominalTileSize();
	}
	
	@Override
	public int getIntRenderScale() {
		return tileSource.getIntRenderScale();
	}

}

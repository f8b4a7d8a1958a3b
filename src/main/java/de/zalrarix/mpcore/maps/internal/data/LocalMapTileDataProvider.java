/*
 * Serves tile bytes from local MBTiles files listed by a local tile source. The constructor opens
 * one reader per readable file, in the source's file order, and lookups, zoom limits and disposal
 * all walk that reader list. Tiles are answered synchronously, with one receiver call per
 * requested ID and null data when no file holds the tile.
 */
package de.zalrarix.mpcore.maps.internal.data;

import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver;
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource;
import de.zalrarix.mpcore.mbtiles.MBTile;
import de.zalrarix.mpcore.mbtiles.MBTilesReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMapTileDataProvider extends AbstractMapTileDataProvider {
	
	private static final Logger log = LoggerFactory.getLogger(LocalMapTileDataProvider.class);

	private final List<MBTilesReader> mbTilesReaders = new ArrayList<>();
	
	public LocalMapTileDataProvider(LocalMapTileSource tileSource) {
		super(tileSource);
		
		for (File file : tileSource.getMapTileDataFiles()) {
			// Unreadable files are skipped with a warning, so the provider can end up with no
			// readers and then answers every tile with null.
			if (file.canRead()) {
				mbTilesReaders.add(MBTilesReader.create(file));
			} else {
				log.warn("Cannot read file: " + file);
			}
		}
	}

	/**
	 * The first reader that holds the tile wins, so earlier files shadow later ones for the same
	 * z/x/y.
	 */
	private byte[] getTileData(final TileID tileID) {
		for (MBTilesReader mbTilesReader : mbTilesReaders) {
			Optional<MBTile> optional = mbTilesReader.getTile(tileID.getZ(), tileID.getX(), tileID.getY());
			if (optional.isPresent()) {
				return optional.get().getData();
			}
		}
		return null;
	}

	@Override
	public void dispose() {
		try {
			for (MBTilesReader mbTilesReader : mbTilesReaders) {
				mbTilesReader.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not close reader.", e);
		}
	}

	@Override
	public void requestTileData(final MapTileDataReceiver receiver, long requestID, final Set<TileID> tileIDs) {
		for (TileID tileID : tileIDs) {
			receiver.accept(tileID, requestID, getTileData(tileID));
		}
	}

	@Override
	public int getMinZoom() {
		// Narrows the scheme's range to what every file covers: a scheme of 0..20 with files at
		// 3..12 and 5..16 gives min 5 and max 12.
		int minZoom = tileSource.getTileScheme().getMinZoomLevel();
		for (MBTilesReader mbTilesReader : mbTilesReaders) {
			minZoom = Math.max(minZoom, mbTilesReader.getMinZoom());
		}
		return minZoom;
	}

	@Override
	public int getMaxZoom() {
		int maxZoom = tileSource.getTileScheme().getMaxZoomLevel();
		for (MBTilesReader mbTilesReader : mbTilesReaders) {
			maxZoom = Math.min(maxZoom, mbTilesReader.getMaxZoom());
		}
		return maxZoom;
	}	

}

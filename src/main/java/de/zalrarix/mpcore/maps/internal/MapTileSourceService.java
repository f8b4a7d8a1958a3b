package de.zalrarix.mpcore.maps.internal;

import de.zalrarix.mpcore.boot.injection.InjectorContext;
import de.zalrarix.mpcore.maps.model.MapTileSourceManager;
import de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase;

public class MapTileSourceService {

	/**
	 * Gets the map manager.
	 *
	 * @return the map manager
	 */
	public static MapTileSourceManager getMapManager(InjectorContext context) {
		// Passes MapTileSourceManagerImpl::new as the factory for the manager type.
		return context.get(MapTileSourceManager.class, MapTileSourceManagerImpl::new);
	}

	/**
	 * Gets the map database.
	 *
	 * @return the map database
	 */
	public static ReadOnlyMapTileSourceDatabase getMapDatabase(InjectorContext context) {
		// The same manager object, exposed only through its read-only interface.
		return getMapManager(context);
	}
}

/*
 * Looks up map tile sources by id, names a default id, and also acts as a data provider factory.
 * The static get methods resolve the instance through the internal tile source service, with the
 * no-argument form using the injector's root context.
 */
package de.zalrarix.mpcore.maps.model;

import de.zalrarix.mpcore.boot.injection.Injector;
import de.zalrarix.mpcore.boot.injection.InjectorContext;
import de.zalrarix.mpcore.maps.internal.MapTileSourceService;
import de.zalrarix.mpcore.maps.model.sources.MapTileSource;

import java.util.Set;

public interface ReadOnlyMapTileSourceDatabase extends MapTileDataProviderFactory {

    static ReadOnlyMapTileSourceDatabase get() {
        return get(Injector.get().rootContext());
    }

    static ReadOnlyMapTileSourceDatabase get(InjectorContext context) {
        return MapTileSourceService.getMapDatabase(context);
    }

    Set<String> getIds();

    String getDefaultId();

    MapTileSource<?> getMapTileSource(String id);

}

/*
 * Adds configuration, cache clearing, disposal and a shared HTTP client to the read-only tile
 * source database. Both static get methods ask the internal tile source service for the instance
 * belonging to an injector context; the no-argument form uses the injector's root context.
 */
package de.zalrarix.mpcore.maps.model;

import de.zalrarix.mpcore.boot.injection.Injector;
import de.zalrarix.mpcore.boot.injection.InjectorContext;
import de.zalrarix.mpcore.maps.internal.MapTileSourceService;

import java.io.File;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

public interface MapTileSourceManager extends ReadOnlyMapTileSourceDatabase {

    static MapTileSourceManager get() {
        return get(Injector.get().rootContext());
    }

    static MapTileSourceManager get(InjectorContext context) {
        return MapTileSourceService.getMapManager(context);
    }

    void configure(File configFile, int cacheSizeBytes, Map<String, String> auxProperties);

    File getConfigFile();

    LocalDate getLastUpdated();

    Set<String> getSupportedFormats();

    void clearCache();

    void dispose();

    OkHttpClient getSharedClient();
}

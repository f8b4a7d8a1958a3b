/*
 * Loads map tile source configurations lazily from a JSON file, drops invalid entries, and builds
 * tile sources and their data providers on request. configure must run first: it records the
 * config file, derives the maps and cache directories next to it, and creates one HTTP client and
 * user agent that every web data provider shares. Each lookup calls init, which parses the file on
 * first use and keeps the result until dispose clears it, so the next lookup parses it again.
 * getMapTileSource turns a configuration into a web or local source, and getMapTileDataProvider
 * pairs that source with the shared client.
 */
package de.zalrarix.mpcore.maps.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrarix.mpcore.gis.GISContext;
import de.zalrarix.mpcore.maps.internal.configs.MapTileSourceConfigurations;
import de.zalrarix.mpcore.maps.internal.data.LocalMapTileDataProvider;
import de.zalrarix.mpcore.maps.internal.data.WebMapTileDataProvider;
import de.zalrarix.mpcore.maps.internal.sources.LocalMapTileSourceImpl;
import de.zalrarix.mpcore.maps.internal.sources.WebMapTileSourceImpl;
import de.zalrarix.mpcore.maps.model.MapTileSourceManager;
import de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.configs.MapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.configs.WebMapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider;
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource;
import de.zalrarix.mpcore.maps.model.sources.MapTileSource;
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MapTileSourceManagerImpl.
 */
public class MapTileSourceManagerImpl implements MapTileSourceManager {

	/** The log. */
	private static Logger log = LoggerFactory.getLogger(MapTileSourceManagerImpl.class.getName());

	/** The gis. */
	private final GISContext gis = GISContext.get();

	/** The supported formats. */
	private final Set<String> supportedFormats = new HashSet<>(Arrays.asList("image/png", "image/jpeg", "application/vnd.mapbox-vector-tile"));

	/** The shared client. */
	private OkHttpClient sharedClient = null;

	/** The user agent. */
	private String userAgent = null;

	/** The map source configurations. */
	private MapTileSourceConfigurations mapSourceConfigurations;

	/** The config file. */
	private File configFile;

	/** The maps dir. */
	private File mapsDir;

	/** The cache dir root. */
	private File cacheDirRoot;

	/** The aux properties. */
	private Map<String, String> auxProperties;

	/**
	 * Instantiates a new map tile source manager impl.
	 */
	MapTileSourceManagerImpl() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#configure(java.io.File,
	 * int, java.util.Map)
	 */
	@Override
	public void configure(File configFile, int cacheSizeBytes, Map<String, String> auxProperties) {
		// Fails before any field is assigned, so a rejected call leaves the previous configuration
		// in place.
		if (!configFile.canRead()) {
			throw new MapTileSourceServiceException("Could not read map source configurations from: " + configFile);
		}
		this.configFile = configFile;
		this.auxProperties = auxProperties;
		// The config file's parent is the maps directory; it is passed to every local source and
		// holds the cache subfolder.
		this.mapsDir = configFile.getParentFile();
		this.cacheDirRoot = new File(mapsDir, "cache");
		if (!cacheDirRoot.isDirectory()) {
			// The result of mkdirs is not checked; if creation fails, the isDirectory test below
			// falls back to a client without a disk cache.
			cacheDirRoot.mkdirs();
		}

		try {
			Dispatcher dispatcher = new Dispatcher();
			// At most 100 concurrent requests overall and 2 per host, so a burst of tile fetches
			// against one server is queued rather than run all at once.
			dispatcher.setMaxRequests(100);
			dispatcher.setMaxRequestsPerHost(2);
			// A disk cache is used only when the directory exists and the size is positive; for
			// example, cacheSizeBytes 0 gives an uncached client.
			if (cacheDirRoot != null && cacheDirRoot.isDirectory() && cacheSizeBytes > 0) {
				sharedClient = new OkHttpClient.Builder().dispatcher(dispatcher).cache(new Cache(cacheDirRoot, cacheSizeBytes)).build();
			} else {
				sharedClient = new OkHttpClient.Builder().dispatcher(dispatcher).build();
			}
			// Sent by web data providers as their user agent: appname "MyApp" and version "1.2"
			// give "MyApp/1.2", and a missing key appears as "null" in the string.
			this.userAgent = auxProperties.get("release.appname") + "/" + auxProperties.get("release.version");
		} catch (Exception e) {
			throw new MapTileSourceServiceException("Could not create shared client from: " + configFile);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#getConfigFile()
	 */
	@Override
	public File getConfigFile() {
		return configFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#dispose()
	 */
	@Override
	public void dispose() {
		try {
			// Dropping the parsed configurations makes the next lookup parse the file again
			// through init.
			mapSourceConfigurations = null;
			if (sharedClient != null) {
				// Stops the dispatcher threads, then closes idle connections and the disk cache;
				// afterwards getSharedClient returns null until configure runs again.
				sharedClient.dispatcher().executorService().shutdown();
				sharedClient.connectionPool().evictAll();
				if (sharedClient.cache() != null) {
					sharedClient.cache().close();
				}
				sharedClient = null;
			}
		} catch (IOException e) {
			log.error("Error disposing map tile source manager.", e);
		}
	}

	/**
	 * Inits the.
	 */
	private void init() {
		// Parses only once and later calls reuse the result until dispose resets it; configFile
		// comes from configure, which must have run first.
		if (mapSourceConfigurations == null) {
			if (!configFile.canRead()) {
				throw new MapTileSourceServiceException("Could not read map source configurations from: " + configFile);
			}
			ObjectMapper mapper = new ObjectMapper();
			try {
				mapSourceConfigurations = mapper.readValue(configFile, MapTileSourceConfigurations.class);
				// Sanity check problems are only logged; the bad entries are removed from the map,
				// so they are simply absent from getIds and from lookups.
				List<String> sanityCheckErrors = doSanityCheck(configFile.getParentFile());
				if (!sanityCheckErrors.isEmpty()) {
					log.error("Map source configuration sanity check finished with errors:");
					for (String error : sanityCheckErrors) {
						log.error(error);
					}
				}
			} catch (Exception e) {
				// Parse errors and failures in the sanity check both surface as this unchecked
				// exception from whichever public lookup triggered the load.
				throw new MapTileSourceServiceException("Could not load map source configurations from: " + configFile, e);
			}
		}
	}

	/**
	 * Do sanity check.
	 * 
	 * @param mapDir
	 *           the map dir
	 * @return the list
	 */
	private List<String> doSanityCheck(File mapDir) {
		List<String> allErrors = new ArrayList<>();
		// Iterates over a copy of the keys because entries are removed from the live map inside
		// the loop, and iterating its key set directly would fail on the first removal.
		Set<String> allKeys = new HashSet<>(mapSourceConfigurations.getMapTileSourceConfigs().keySet());
		for (String key : allKeys) {
			List<String> errors = new ArrayList<>();
			MapTileSourceConfig config = mapSourceConfigurations.getMapTileSourceConfigs().get(key);

			if (config == null) {
				errors.add("No configuration for key.");
			}

			if (config != null) {
				// Example: key "osm" holding a config with id "osm2" yields "osm - Id does not
				// equal key: osm2", and the entry is dropped below.
				if (!key.equals(config.getId())) {
					errors.add(key + " - Id does not equal key: " + config.getId());
				}

				// getSupportedFormats calls init again, which returns at once because the
				// configurations are already set.
				if (!getSupportedFormats().contains(config.getFormat())) {
					errors.add(key + " - Unsupported format: " + config.getFormat());
				}

				// An empty theme list skips this check, so any default theme is accepted;
				// otherwise the default must be one of the listed themes.
				if (!config.getThemes().isEmpty() && !config.getThemes().contains(config.getDefaultTheme())) {
					errors.add(key + " - Unsupported theme: " + config.getDefaultTheme());
				}
			}

			if (!errors.isEmpty()) {
				// A config with one or more errors is removed entirely, and all of its messages
				// still go into the returned list.
				mapSourceConfigurations.getMapTileSourceConfigs().remove(key);
			}
			allErrors.addAll(errors);
		}
		return allErrors;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase#getLastUpdated()
	 */
	@Override
	public LocalDate getLastUpdated() {
		init();
		return mapSourceConfigurations.getLastUpdated();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase#getSupportedFormats(
	 * )
	 */
	@Override
	public Set<String> getSupportedFormats() {
		init();
		return Collections.unmodifiableSet(supportedFormats);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase#getIds()
	 */
	@Override
	public Set<String> getIds() {
		init();
		// A read-only view over the loaded map's keys, holding only entries that passed the sanity
		// check.
		return Collections.unmodifiableSet(mapSourceConfigurations.getMapTileSourceConfigs().keySet());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase#getDefaultId()
	 */
	@Override
	public String getDefaultId() {
		init();
		return mapSourceConfigurations.getDefaultMapTileSourceConfigId();
	}

	/**
	 * Gets the tile source configuration for the given id.
	 *
	 * @param id
	 *           the id
	 * @return the configuration or null if there is none
	 */
	MapTileSourceConfig getTileSourceConfiguration(String id) throws MapTileSourceServiceException {
		init();
		// Returns null both for unknown ids and for ids removed by the sanity check.
		return mapSourceConfigurations.getMapTileSourceConfigs().get(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#getMapTileSource(java.lang.
	 * String)
	 */
	@Override
	public MapTileSource<?> getMapTileSource(String id) {
		MapTileSource<?> tileSource = null;

		// Every failure, including an unknown id or a constructor error, is logged and turns into
		// a null result, so callers must check for null.
		try {
			MapTileSourceConfig msc = getTileSourceConfiguration(id);
			if (msc == null) {
				throw new IllegalArgumentException("No valid map tile source selected: " + id);
			}

			try {
				if (msc instanceof WebMapTileSourceConfig) {
					tileSource = new WebMapTileSourceImpl((WebMapTileSourceConfig) msc, gis).withProperties(auxProperties);
				} else if (msc instanceof LocalMapTileSourceConfig) {
					tileSource = new LocalMapTileSourceImpl((LocalMapTileSourceConfig) msc, mapsDir, gis).withProperties(auxProperties);
				} else {
					throw new IllegalArgumentException("No valid map tile source selected: " + id);
				}
			} catch (Exception e) {
				// Wraps construction errors with the id; the outer catch then logs the wrapped
				// exception.
				throw new IllegalArgumentException("Could not configure map tile source: " + id, e);
			}
		} catch (Exception e) {
			log.error("Could not get map tile source for: " + id, e);
		}
		return tileSource;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#getMapTileDataProvider(de.
	 * zalrarix.mpcore.maps.model.sources.MapTileSource)
	 */
	@Override
	public MapTileDataProvider getMapTileDataProvider(MapTileSource<?> tileSource) {
		// Any source that is not a web source is cast to LocalMapTileSource, so other source types
		// throw ClassCastException; the client and user agent are null until configure has run.
		if (tileSource instanceof WebMapTileSource) {
			return new WebMapTileDataProvider((WebMapTileSource) tileSource, sharedClient, userAgent);
		}
		return new LocalMapTileDataProvider((LocalMapTileSource) tileSource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#clearCache()
	 */
	@Override
	public void clearCache() {
		try {
			if (sharedClient != null && sharedClient.cache() != null) {
				// Removes all entries from the disk cache; without a configured cache nothing
				// happens, and an IOException is ignored.
				sharedClient.cache().evictAll();
			}
		} catch (IOException e) {
			// nothing
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.MapTileSourceManager#getSharedClient()
	 */
	@Override
	public OkHttpClient getSharedClient() {
		return sharedClient;
	}
}

/*
 * Tests the tile source manager against a fresh InjectorContext, so each test gets its own manager
 * instead of the process-wide one. setUp writes CONFIG into a JUnit temp directory and configures
 * the manager with a 1 MiB cache; tests may reconfigure it with other files, and tearDown disposes
 * it and stops any tile server. Helpers write MBTiles SQLite files, run a loopback tile server
 * that records each request's User-Agent, and turn the asynchronous tile callbacks into a map from
 * tile to text by waiting on a latch.
 */
package de.zalrarix.mpcore.maps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.zalrarix.mpcore.boot.injection.Injector;
import de.zalrarix.mpcore.boot.injection.InjectorContext;
import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.maps.internal.MapTileSourceServiceException;
import de.zalrarix.mpcore.maps.internal.configs.MapTileSourceConfigurations;
import de.zalrarix.mpcore.maps.model.MapTileSourceManager;
import de.zalrarix.mpcore.maps.model.ReadOnlyMapTileSourceDatabase;
import de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig;
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider;
import de.zalrarix.mpcore.maps.model.sources.LocalMapTileSource;
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapTileSourceManagerTest {

	/**
	 * Passed to every configure: release.appname and release.version make the User-Agent
	 * "maps/1.2", and streets.key fills the {streets.key} placeholder in the streets source's
	 * accessToken.
	 */
	private static final Map<String, String> AUX = Map.of("release.appname", "maps", "release.version", "1.2", "streets.key", "secret");

	/**
	 * Two sources: the web source streets with subdomains a and b, two themes and zoom 2 to 18,
	 * and the local source offline listing three MBTiles paths, of which missing.mbtiles is never
	 * written. What each placeholder of the local URI template expands to is traced in
	 * derivesSourcesAndBuildsLocalTileUris.
	 */
	private static final String CONFIG = "{\"lastUpdated\": \"01.12.2026\", \"defaultMapTileSourceConfigId\": \"streets\", \"mapTileSourceConfigs\": ["
			+ "{\"type\": \"WebTileSource\", \"id\": \"streets\", \"webUrlTemplate\": \"http://{s}.tiles.test/{z}/{x}/{y}{r}.png?key={k}\","
			+ " \"subdomains\": [\"a\", \"b\"], \"accessToken\": \"{streets.key}\", \"themes\": [\"day\", \"night\"], \"defaultTheme\": \"day\", \"minZoom\": 2, \"maxZoom\": 18},"
			+ "{\"type\": \"LocalTileSource\", \"id\": \"offline\", \"relativeFilePaths\": [\"a.mbtiles\", \"missing.mbtiles\", \"b.mbtiles\"],"
			+ " \"localUriTemplate\": \"{i}-{t}-{z}/{x}/{y}{r}-{k}-{release.appname}.{e}\"}]}";

	@TempDir
	File dir;

	private MapTileSourceManager manager;

	private HttpServer server;

	/**
	 * Written by the server's handler thread and read by the test thread, hence a concurrent map;
	 * keyed by request path.
	 */
	private final Map<String, String> userAgents = new ConcurrentHashMap<>();

	@BeforeEach
	void setUp() throws IOException {
		// A new context, so this manager is a different object from MapTileSourceManager.get() and
		// from the managers of other tests.
		manager = MapTileSourceManager.get(new InjectorContext());
		// 1 << 20 = 1048576 bytes; with a positive size the manager makes a cache directory beside
		// the config file, as configuresClientAndCacheBesideTheFile checks.
		manager.configure(write("maps.json", CONFIG), 1 << 20, AUX);
	}

	@AfterEach
	void tearDown() {
		manager.dispose();
		// Only tests that start a server set this; webProviderReportsAFailedConnectionAsNull stops
		// its server itself and clears the field so it is not stopped twice.
		if (server != null) {
			server.stop(0);
		}
	}

	private File write(String name, String content) throws IOException {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** Writes an MBTiles file whose tiles hold "name z/x/y". */
	private void mbtiles(String name, int[]... tiles) throws Exception {
		// The file lands in dir, where CONFIG's relative paths are resolved against the config
		// file's directory, as getsTileSourcesByType shows for a.mbtiles.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, name))) {
			connection.createStatement().execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?, ?)");
			// Each int[] is {zoom, column, row}; the stored data is the file name plus those
			// numbers, e.g. "a.mbtiles 3/1/2", so a test can tell which file answered.
			for (int[] tile : tiles) {
				insert.setInt(1, tile[0]);
				insert.setInt(2, tile[1]);
				insert.setInt(3, tile[2]);
				insert.setBytes(4, (name + " " + tile[0] + "/" + tile[1] + "/" + tile[2]).getBytes(StandardCharsets.UTF_8));
				insert.executeUpdate();
			}
		}
	}

	/** Starts a loopback tile server: /1/0/1.png answers "png", anything else 404. */
	private String startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// returned base URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Recorded before the reply is sent, so the User-Agent is already in the map when the
			// client's callback fires.
			userAgents.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("User-Agent"));
			boolean found = exchange.getRequestURI().getPath().equals("/1/0/1.png");
			byte[] body = found ? "png".getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.getResponseHeaders().add("Cache-Control", "max-age=600");
			// A length of -1 means no body, so the 404 has none; the max-age=600 header lets the
			// client cache the 200 reply, which clearsTheCacheAndReloadsAfterDispose depends on.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	/** Writes web.json with one web source "w" on the tile server at url. */
	private File webConfig(String url, String settings) throws IOException {
		// settings is raw JSON spliced in after the URL template and must start with a comma when
		// not empty, e.g. ", \"minZoom\": 1, \"maxZoom\": 9"; the template has no {s}, so every
		// request goes straight to the loopback server.
		return write("web.json", "{\"mapTileSourceConfigs\": [{\"type\": \"WebTileSource\", \"id\": \"w\", \"webUrlTemplate\": \"" + url + "/{z}/{x}/{y}.png\"" + settings + "}]}");
	}

	private Map<TileID, String> request(MapTileDataProvider provider, TileID... tileIDs) throws InterruptedException {
		Map<TileID, String> received = new ConcurrentHashMap<>();
		// One count per tile, so the wait ends only once every tile has had a callback, including
		// those that came back without data.
		CountDownLatch latch = new CountDownLatch(tileIDs.length);
		// The 7 is an epoch handed back to each callback, which these tests do not check; Set.of
		// throws on duplicate IDs, so callers must pass distinct tiles.
		provider.requestTileData((id, epoch, data) -> {
			// Null data is stored as the text "null", since ConcurrentHashMap refuses null values
			// and plain maps are easier to compare.
			received.put(id, data == null ? "null" : new String(data, StandardCharsets.UTF_8));
			latch.countDown();
		}, 7, Set.of(tileIDs));
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		return received;
	}

	@Test
	void resolvesOneManagerPerContext() {
		// Without an argument, get resolves through the injector's root context, and the read-only
		// database view is the very same object as the manager in each context.
		assertSame(MapTileSourceManager.get(), MapTileSourceManager.get(Injector.get().rootContext()));
		assertSame(MapTileSourceManager.get(), ReadOnlyMapTileSourceDatabase.get());
		InjectorContext context = new InjectorContext();
		assertSame(MapTileSourceManager.get(context), ReadOnlyMapTileSourceDatabase.get(context));
		assertNotSame(MapTileSourceManager.get(), MapTileSourceManager.get(context));
	}

	@Test
	void configuresClientAndCacheBesideTheFile() throws IOException {
		assertEquals(new File(dir, "maps.json"), manager.getConfigFile());
		assertTrue(new File(dir, "cache").isDirectory());
		assertNotNull(manager.getSharedClient().cache());

		// Reconfiguring with a cache size of 0 leaves the shared client without a cache.
		manager.configure(manager.getConfigFile(), 0, AUX);
		assertNull(manager.getSharedClient().cache());

		File missing = new File(dir, "missing.json");
		// A missing file makes configure throw at once and keeps the previous config file.
		assertThrows(MapTileSourceServiceException.class, () -> manager.configure(missing, 1, AUX));
		assertEquals(new File(dir, "maps.json"), manager.getConfigFile());
	}

	@Test
	void loadsTheSourceDatabase() {
		assertEquals(Set.of("streets", "offline"), manager.getIds());
		assertEquals("streets", manager.getDefaultId());
		assertEquals(LocalDate.of(2026, 12, 1), manager.getLastUpdated());
		assertTrue(manager.getSupportedFormats().contains("image/png"));
	}

	@Test
	void sanityCheckDropsBadEntriesForGood() throws IOException {
		// The gif entry has an unsupported format and the theme entry names a default theme not
		// among its themes; both are dropped, but the default id is kept as written and looking it
		// up yields null.
		manager.configure(write("bad.json", "{\"defaultMapTileSourceConfigId\": \"gif\", \"mapTileSourceConfigs\": ["
				+ "{\"type\": \"WebTileSource\", \"id\": \"gif\", \"format\": \"image/gif\"},"
				+ "{\"type\": \"WebTileSource\", \"id\": \"theme\", \"themes\": [\"day\"], \"defaultTheme\": \"night\"}]}"), 0, AUX);
		assertEquals(Set.of(), manager.getIds());
		assertEquals(Set.of(), manager.getIds());
		assertEquals("gif", manager.getDefaultId());
		assertNull(manager.getMapTileSource("gif"));
	}

	@Test
	void malformedOrUntypedConfigFailsToLoad() throws IOException {
		// An entry without a type, and then truncated JSON, are both accepted by configure; the
		// failure appears only when the database is first read.
		manager.configure(write("bad.json", "{\"mapTileSourceConfigs\": [{\"id\": \"untyped\"}]}"), 0, AUX);
		assertThrows(MapTileSourceServiceException.class, manager::getIds);
		manager.configure(write("bad.json", "{\"mapTileSourceConfigs\": ["), 0, AUX);
		assertThrows(MapTileSourceServiceException.class, manager::getDefaultId);
	}

	@Test
	void parsesConfigurationsAndKeepsTheFirstOfDuplicateIds() throws IOException {
		// Both entries use id x; the first, the web entry with attribution "first", wins and a
		// "Duplicate ID: x" error is recorded.
		MapTileSourceConfigurations configurations = MapTileSourceConfigurations.parseFromString("{\"mapTileSourceConfigs\": ["
				+ "{\"type\": \"WebTileSource\", \"id\": \"x\", \"attribution\": \"first\"},"
				+ "{\"type\": \"LocalTileSource\", \"id\": \"x\"}]}");
		assertEquals("first", configurations.getMapTileSourceConfigs().get("x").getAttribution());
		assertEquals(Arrays.asList("Duplicate ID: x"), configurations.getErrors());
		// The returned config map can be changed, and removing an entry leaves the recorded errors
		// as they were.
		configurations.getMapTileSourceConfigs().remove("x");
		assertEquals(Set.of(), configurations.getMapTileSourceConfigs().keySet());
		assertEquals(Arrays.asList("Duplicate ID: x"), configurations.getErrors());

		configurations = MapTileSourceConfigurations.parseFromFile(manager.getConfigFile());
		assertEquals(Set.of("streets", "offline"), configurations.getMapTileSourceConfigs().keySet());
	}

	@Test
	void getsTileSourcesByType() {
		WebMapTileSource web = assertInstanceOf(WebMapTileSource.class, manager.getMapTileSource("streets"));
		assertEquals("1.2", web.getProperties().get("release.version"));
		LocalMapTileSource local = assertInstanceOf(LocalMapTileSource.class, manager.getMapTileSource("offline"));
		assertEquals(new File(dir, "a.mbtiles"), local.getMapTileDataFiles().get(0));
		assertNull(manager.getMapTileSource("unknown"));
	}

	@Test
	void derivesSourcesAndBuildsLocalTileUris() {
		LocalMapTileSource local = (LocalMapTileSource) manager.getMapTileSource("offline");
		TileID tileID = new TileID(3, 4, 5);
		// With no theme, render scale or token set, {t}, {r} and {k} expand to nothing, {i} to
		// offline, {e} to png and {release.appname} to maps, giving offline--3/4/5--maps.png.
		assertEquals("offline--3/4/5--maps.png", local.getLocalTileUri(tileID));

		// Each with call yields a new source: scale 2.5 shows as @2x, theme dark fills {t}, token
		// t fills {k}, and the overridden property makes {release.appname} other.
		LocalMapTileSource derived = local.withRenderScale(2.5).withTheme("dark").withAccessToken("t").withProperty("release.appname", "other");
		assertEquals("offline-dark-3/4/5@2x-t-other.png", derived.getLocalTileUri(tileID));
		assertEquals("offline--3/4/5--maps.png", local.getLocalTileUri(tileID));
		assertEquals(1.5, derived.withLevelSwitchFactor(1.5).getLevelSwitchFactor());
		assertEquals("x", derived.withProperties(Map.of("release.appname", "x")).getProperties().get("release.appname"));
		// Settings that change nothing visible (scale 1.9, empty theme and token, factor 1.0) give
		// back the same instance rather than a copy.
		assertSame(local, local.withRenderScale(1.9).withTheme("").withAccessToken("").withLevelSwitchFactor(1.0));
		// Derived sources still match the source they came from, while two different configured
		// sources do not.
		assertTrue(derived.hasSameConfig(local));
		assertFalse(local.hasSameConfig(manager.getMapTileSource("streets")));

		WebMapTileSource web = (WebMapTileSource) manager.getMapTileSource("streets");
		assertEquals(2, web.getTileScheme().getMinZoomLevel());
		assertEquals(18, web.getTileScheme().getMaxZoomLevel());
		assertEquals("WGS84-PseudoMercator", web.getTileProjection().getCrsId());
	}

	@Test
	void buildsWebTileUrlsWithRotatingSubdomains() {
		WebMapTileSource web = (WebMapTileSource) manager.getMapTileSource("streets");
		// Subdomains rotate between calls: the first call gives b, the second a, and the third, on
		// a derived source, b again; {k} comes from accessToken, resolved through the auxiliary
		// properties, until withAccessToken("k") replaces it.
		assertEquals("http://b.tiles.test/1/2/3.png?key=secret", web.getWebTileUrl(1, 2, 3));
		assertEquals("http://a.tiles.test/1/2/3.png?key=secret", web.getWebTileUrl(1, 2, 3));
		assertEquals("http://b.tiles.test/1/2/3@2x.png?key=k", web.withRenderScale(2).withAccessToken("k").getWebTileUrl(1, 2, 3));
	}

	@Test
	void propertyCannotSupplyTheSubdomain() throws IOException {
		manager.configure(write("s.json", "{\"mapTileSourceConfigs\": [{\"type\": \"WebTileSource\", \"id\": \"s\", \"webUrlTemplate\": \"http://{s}.x/{z}/{x}/{y}\", \"subdomains\": [\"a\"]}]}"), 0, AUX);
		// A property named s does not override the {s} subdomain placeholder.
		WebMapTileSource web = ((WebMapTileSource) manager.getMapTileSource("s")).withProperty("s", "prop");
		assertEquals("http://a.x/1/2/3", web.getWebTileUrl(1, 2, 3));
	}

	@Test
	void fetchesWebTilesWithTheUserAgent() throws Exception {
		String url = startServer();
		manager.configure(webConfig(url, ", \"minZoom\": 1, \"maxZoom\": 9"), 0, AUX);
		MapTileDataProvider provider = manager.getMapTileDataProvider(manager.getMapTileSource("w"));
		assertEquals(1, provider.getMinZoom());
		assertEquals(9, provider.getMaxZoom());

		// /1/0/1.png answers "png", while /2/0/0.png gets a 404, which reaches the callback as
		// null data.
		Map<TileID, String> received = request(provider, new TileID(1, 0, 1), new TileID(2, 0, 0));
		assertEquals(Map.of(new TileID(1, 0, 1), "png", new TileID(2, 0, 0), "null"), received);
		assertEquals("maps/1.2", userAgents.get("/1/0/1.png"));
	}

	@Test
	void webProviderReportsAFailedConnectionAsNull() throws Exception {
		// Starting and then stopping the server gives a URL on a closed port; the field is cleared
		// so tearDown does not stop it again.
		String url = startServer();
		server.stop(0);
		server = null;
		manager.configure(webConfig(url, ""), 0, AUX);
		MapTileDataProvider provider = manager.getMapTileDataProvider(manager.getMapTileSource("w"));
		assertEquals(Map.of(new TileID(1, 0, 1), "null"), request(provider, new TileID(1, 0, 1)));
	}

	@Test
	void readsLocalTilesFromTheFirstFileThatHoldsThem() throws Exception {
		// a.mbtiles spans zoom 1 to 3 and b.mbtiles 2 to 5; the asserted provider range 2 to 3 is
		// the overlap of the two.
		mbtiles("a.mbtiles", new int[] {1, 0, 0}, new int[] {3, 1, 2});
		mbtiles("b.mbtiles", new int[] {2, 0, 0}, new int[] {3, 1, 2}, new int[] {5, 0, 0});
		MapTileDataProvider provider = manager.getMapTileDataProvider(manager.getMapTileSource("offline"));
		assertEquals(2, provider.getMinZoom());
		assertEquals(3, provider.getMaxZoom());

		// 3/1/2 is in both files and comes from a, listed first; 2/0/0 is only in b; 4/0/0 is in
		// neither and gives null; the unwritten missing.mbtiles between them stops nothing.
		Map<TileID, String> received = request(provider, new TileID(3, 1, 2), new TileID(2, 0, 0), new TileID(4, 0, 0));
		assertEquals(Map.of(new TileID(3, 1, 2), "a.mbtiles 3/1/2", new TileID(2, 0, 0), "b.mbtiles 2/0/0", new TileID(4, 0, 0), "null"), received);

		provider.dispose();
		// After dispose, a request throws rather than calling back, so the latch is never waited
		// on.
		assertThrows(RuntimeException.class, () -> request(provider, new TileID(3, 1, 2)));
	}

	@Test
	void derivesLocalConfigWithOtherFiles() throws IOException {
		LocalMapTileSourceConfig config = (LocalMapTileSourceConfig) MapTileSourceConfigurations.parseFromFile(manager.getConfigFile())
				.getMapTileSourceConfigs().get("offline");
		// with replaces only the file list; the id and the TMS flag carry over, and the original
		// still has its three paths.
		LocalMapTileSourceConfig derived = config.with(new String[] {"c.mbtiles"});
		assertArrayEquals(new String[] {"c.mbtiles"}, derived.getRelativeFilePaths());
		assertEquals("offline", derived.getId());
		// CONFIG sets no TMS flag for offline, so true here is what the parsed local config holds
		// without one.
		assertTrue(derived.isTms());
		assertEquals(3, config.getRelativeFilePaths().length);
	}

	@Test
	void clearsTheCacheAndReloadsAfterDispose() throws Exception {
		String url = startServer();
		manager.configure(webConfig(url, ""), 1 << 20, AUX);
		request(manager.getMapTileDataProvider(manager.getMapTileSource("w")), new TileID(1, 0, 1));
		// The 200 reply with max-age went into the 1 MiB cache, so the cache is not empty.
		assertTrue(manager.getSharedClient().cache().size() > 0);
		manager.clearCache();
		assertEquals(0, manager.getSharedClient().cache().size());

		manager.dispose();
		// After dispose the manager has no shared client.
		assertNull(manager.getSharedClient());
		// web.json is overwritten with CONFIG while the manager still points at it; the next
		// getIds rereads the file and finds streets and offline.
		write("web.json", CONFIG);
		assertEquals(Set.of("streets", "offline"), manager.getIds());
	}
}

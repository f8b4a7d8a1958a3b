/*
 * Reads the tile source configuration file named by the first argument, then asks every configured
 * source for the one tile whose zoom, column and row are the next three arguments, printing
 * whether data came back and its size. Sources are handled one at a time: each provider is made,
 * asked, waited on and disposed before the next, and the manager is disposed last.
 */
import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.maps.model.MapTileSourceManager;
import de.zalrarix.mpcore.maps.model.data.MapTileDataProvider;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Configures the manager with a config file and requests one tile, given as z x y, from each of its
 * sources.
 */
public class MapTilesExample {

	public static void main(String[] args) throws InterruptedException {
		MapTileSourceManager manager = MapTileSourceManager.get();
		// The cache size is 10 * 1024 * 1024 = 10485760 bytes; the two properties are the ones the
		// test shows turned into the User-Agent "appname/version".
		manager.configure(new File(args[0]), 10 * 1024 * 1024, Map.of("release.appname", "MapTilesExample", "release.version", "1.0"));
		TileID tileID = new TileID(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));

		System.out.println("ids: " + manager.getIds());
		System.out.println("default id: " + manager.getDefaultId());
		System.out.println("last updated: " + manager.getLastUpdated());
		for (String id : manager.getIds()) {
			MapTileDataProvider provider = manager.getMapTileDataProvider(manager.getMapTileSource(id));
			CountDownLatch answered = new CountDownLatch(1);
			provider.requestTileData((tile, epoch, data) -> {
				System.out.println(id + ": " + (data == null ? "no tile" : data.length + " bytes"));
				answered.countDown();
			}, 0, Set.of(tileID));
			// The result of await is ignored, so a source that never answers costs up to 30
			// seconds and the loop goes on to the next one.
			answered.await(30, TimeUnit.SECONDS);
			provider.dispose();
		}
		manager.dispose();
	}
}

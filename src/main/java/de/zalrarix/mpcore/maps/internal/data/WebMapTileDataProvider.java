/*
 * Fetches tiles over HTTP with a shared OkHttp client, one asynchronous call per tile, and reports
 * each result to the receiver from OkHttp's callback thread. The URL comes from the web tile
 * source's template, and every request carries the configured User-Agent. A set of tile IDs being
 * fetched suppresses duplicate requests until the call completes or fails. Zoom limits come
 * straight from the tile scheme.
 */
package de.zalrarix.mpcore.maps.internal.data;

import de.zalrarix.mpcore.gis.tiles.TileID;
import de.zalrarix.mpcore.maps.model.data.MapTileDataReceiver;
import de.zalrarix.mpcore.maps.model.sources.WebMapTileSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebMapTileDataProvider extends AbstractMapTileDataProvider {
	
	private static Logger log = LoggerFactory.getLogger(WebMapTileDataProvider.class);
	
	private final OkHttpClient sharedClient;
	private final String userAgent;

	/**
	 * Synchronized because entries are added on the caller's thread and removed from OkHttp
	 * callback threads.
	 */
	private final Set<TileID> requestsInFlight = Collections.synchronizedSet(new HashSet<>());
	
	
	public WebMapTileDataProvider(WebMapTileSource tileSource, OkHttpClient sharedClient, String userAgent) {
		super(tileSource);

		this.sharedClient = sharedClient;
		this.userAgent = userAgent;
	}


	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public void requestTileData(final MapTileDataReceiver receiver, final long requestID, final Set<TileID> tileIDs) {
		if (sharedClient != null) {
			for (final TileID tileID : tileIDs) {

				// A tile already in flight is skipped entirely, so the receiver gets no callback
				// for it under this requestID; the earlier call still delivers it under its own
				// ID.
				if (!requestsInFlight.contains(tileID)) {
					
					requestsInFlight.add(tileID);

					final Request request = getRequest(tileID);
					if (log.isDebugEnabled()) {
						log.debug("Request = '" + request + "'");
					}
					
					sharedClient.newCall(request).enqueue(new Callback() {

						@Override
						public void onFailure(Call call, IOException exception) {
							try {
								receiver.accept(tileID, requestID, null);
							} catch (Exception e) {
								log.error("On failure handling error", e);
							} finally {
								// Removed last so the tile can be requested again whether or not
								// the receiver call succeeded.
								requestsInFlight.remove(tileID);
							}
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							try {
								// Failed or non-2xx responses and unreadable bodies are reported as null data.
								receiver.accept(tileID, requestID, response.isSuccessful() ? response.body().bytes() : null);
								if (!response.isSuccessful() && log.isDebugEnabled()) {
									log.debug("On response handling error code: " + response.code());
								}
							} catch (IOException e) {
								log.error("On response handling error", e);
								receiver.accept(tileID, requestID, null);
							} finally {
								// Closing the response releases its connection back to the shared
								// client.
								response.close();
								requestsInFlight.remove(tileID);
							}
						}
					});
				}
			}
		} else {
			// With no client nothing is requested and the receiver is never called.
			log.error("sharedClient is null.");
		}
	}

	@Override
	public int getMinZoom() {
		return tileSource.getTileScheme().getMinZoomLevel();
	}

	@Override
	public int getMaxZoom() {
		return tileSource.getTileScheme().getMaxZoomLevel();
	}

	
	
	private Request getRequest(TileID tileID) {
		return new Request.Builder()
				.url(((WebMapTileSource) tileSource).getWebTileUrl(tileID.getZ(), tileID.getX(), tileID.getY()))
				.header("User-Agent", userAgent)
				.build();
	}

}

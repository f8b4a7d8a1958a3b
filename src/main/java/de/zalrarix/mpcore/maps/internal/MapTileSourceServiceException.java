/*
 * Unchecked exception the map tile source manager throws when configurations cannot be read,
 * loaded or set up.
 */
package de.zalrarix.mpcore.maps.internal;

public class MapTileSourceServiceException extends RuntimeException {

	public MapTileSourceServiceException(String message) {
		super(message);
	}
	
	public MapTileSourceServiceException(String message, Throwable cause) {
		super(message, cause);
	}

}

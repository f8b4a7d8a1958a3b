package de.zalrarix.mpcore.mbtiles;

/**
 * One tile read from an MBTiles file.
 */
public class MBTile {

	/** The tile data. */
	private final byte[] data;

	MBTile(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}

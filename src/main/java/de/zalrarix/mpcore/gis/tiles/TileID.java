/*
 * Immutable value naming a tile by zoom level, column and row; equals and hashCode both use all
 * three fields, so tile IDs can serve as keys in the sets and maps that tile requests and
 * callbacks use.
 */
package de.zalrarix.mpcore.gis.tiles;

import java.util.Objects;

/**
 * A tile's zoom level, column and row; equal when all three are.
 */
public final class TileID {

	private final int z;
	private final int x;
	private final int y;

	public TileID(int z, int x, int y) {
		this.z = z;
		this.x = x;
		this.y = y;
	}

	public int getZ() {
		return z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TileID)) {
			return false;
		}
		TileID tileID = (TileID) other;
		return z == tileID.z && x == tileID.x && y == tileID.y;
	}

	@Override
	public int hashCode() {
		return Objects.hash(z, x, y);
	}
}

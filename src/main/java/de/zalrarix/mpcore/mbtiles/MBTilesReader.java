package de.zalrarix.mpcore.mbtiles;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

/**
 * Reads tiles from an MBTiles file, an SQLite database with a tiles(zoom_level, tile_column,
 * tile_row, tile_data) table. Rows are looked up as stored, in TMS order.
 */
public class MBTilesReader {

	/** The connection. */
	private final Connection connection;

	/** The zoom range of the tiles table. */
	private final int minZoom;
	private final int maxZoom;

	private MBTilesReader(Connection connection, int minZoom, int maxZoom) {
		this.connection = connection;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	/**
	 * Opens the file and reads its zoom range; fails unchecked when it is no MBTiles file.
	 */
	public static MBTilesReader create(File file) {
		try {
			Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
			try (Statement statement = connection.createStatement();
				 ResultSet resultSet = statement.executeQuery("SELECT MIN(zoom_level), MAX(zoom_level) FROM tiles")) {
				resultSet.next();
				return new MBTilesReader(connection, resultSet.getInt(1), resultSet.getInt(2));
			} catch (SQLException e) {
				connection.close();
				throw e;
			}
		} catch (SQLException e) {
			throw new RuntimeException("Could not open MBTiles file: " + file, e);
		}
	}

	public Optional<MBTile> getTile(int zoom, int column, int row) {
		try (PreparedStatement statement = connection.prepareStatement("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?")) {
			statement.setInt(1, zoom);
			statement.setInt(2, column);
			statement.setInt(3, row);
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? Optional.of(new MBTile(resultSet.getBytes(1))) : Optional.empty();
			}
		} catch (SQLException e) {
			throw new RuntimeException("Could not read tile " + zoom + "/" + column + "/" + row, e);
		}
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void close() throws SQLException {
		connection.close();
	}
}

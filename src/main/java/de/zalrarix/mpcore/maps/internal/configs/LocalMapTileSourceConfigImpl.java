package de.zalrarix.mpcore.maps.internal.configs;

import de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig;

/**
 * The LocalMapTileSourceConfigImpl.
 */
public class LocalMapTileSourceConfigImpl extends MapTileSourceConfigImpl implements LocalMapTileSourceConfig, Cloneable {

	/** The relative file paths array. */
	private String[] relativeFilePaths = new String[0];

	/**
	 * Instantiates a new local map tile source config impl.
	 */
	LocalMapTileSourceConfigImpl() {
		// Local sources default to TMS row order, whereas the base default is false. A value read
		// from JSON still overrides it.
		this.tms = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig#
	 * getRelativeFilePaths()
	 */
	@Override
	public String[] getRelativeFilePaths() {
		return relativeFilePaths;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zalrarix.mpcore.maps.model.configs.LocalMapTileSourceConfig#
	 * with(java.lang.String[])
	 */
	@Override
	public LocalMapTileSourceConfig with(String[] relativeFilePaths) {
		try {
			// A shallow clone: the themes list and the properties map are shared with this
			// instance.
			LocalMapTileSourceConfigImpl thisClone = (LocalMapTileSourceConfigImpl) this.clone();
			// The array is stored without a copy, so later changes by the caller show through.
			thisClone.relativeFilePaths = relativeFilePaths;

			return thisClone;
		} catch (CloneNotSupportedException e) {
			// Not expected, because the class implements Cloneable.
			throw new RuntimeException(e);
		}
	}
}

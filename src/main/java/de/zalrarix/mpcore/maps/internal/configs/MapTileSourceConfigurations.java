package de.zalrarix.mpcore.maps.internal.configs;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map tile source configurations.
 */

public class MapTileSourceConfigurations {

	/** The last updated. */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd.MM.yyyy")
	@JsonDeserialize(using = LocalDateDeserializer.class)
	@JsonSerialize(using = LocalDateSerializer.class)
	private LocalDate lastUpdated;

	/** The default map tile source config id. */
	private String defaultMapTileSourceConfigId;

	/** The map tile source configs. */
	private List<MapTileSourceConfigImpl> mapTileSourceConfigs = new ArrayList<>();

	/** The map tile source configs map. */
	@JsonIgnore
	private final transient Map<String, MapTileSourceConfigImpl> mapTileSourceConfigsMap = new LinkedHashMap<>();

	/** The errors. */
	@JsonIgnore
	private final transient List<String> errors = new ArrayList<>();

	/** Whether the index has been built. */
	@JsonIgnore
	private transient boolean prepared;

	/**
	 * Parses the from string.
	 *
	 * @param jsonString
	 *           the json string
	 * @return the map tile source configurations
	 * @throws JsonMappingException
	 *            the json mapping exception
	 * @throws JsonProcessingException
	 *            the json processing exception
	 */
	public static MapTileSourceConfigurations parseFromString(String jsonString) throws JsonMappingException, JsonProcessingException {
		// The lastUpdated field is read as a string of the form dd.MM.yyyy, as its annotations
		// specify.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(jsonString, MapTileSourceConfigurations.class);
	}

	/**
	 * Parses the from file.
	 *
	 * @param jsonFile
	 *           the json file
	 * @return the map tile source configurations
	 * @throws JsonParseException
	 *            the json parse exception
	 * @throws JsonMappingException
	 *            the json mapping exception
	 * @throws IOException
	 *            Signals that an I/O exception has occurred.
	 */
	public static MapTileSourceConfigurations parseFromFile(File jsonFile) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(jsonFile, MapTileSourceConfigurations.class);
	}

	/**
	 * Prepare.
	 */
	private void prepare() {
		// The index is built once, from the deserialized list. Removing entries from the map later
		// leaves the list unchanged.
		if (!prepared) {
			prepared = true;
			for (MapTileSourceConfigImpl mapTileSourceConfig : this.mapTileSourceConfigs) {
				// The first entry with a given id wins. Later ones are only recorded in errors.
				if (mapTileSourceConfigsMap.containsKey(mapTileSourceConfig.getId())) {
					errors.add("Duplicate ID: " + mapTileSourceConfig.getId());
				} else {
					this.mapTileSourceConfigsMap.put(mapTileSourceConfig.getId(), mapTileSourceConfig);
				}
			}
		}
	}

	/**
	 * Sets the last updated.
	 *
	 * @param lastUpdated
	 *           the new last updated
	 */
	public void setLastUpdated(LocalDate lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Gets the last updated.
	 *
	 * @return the last updated
	 */
	public LocalDate getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Sets the default map tile source config id.
	 *
	 * @param defaultMapTileSourceConfigId
	 *           the new default map tile source config id
	 */
	public void setDefaultMapTileSourceConfigId(String defaultMapTileSourceConfigId) {
		this.defaultMapTileSourceConfigId = defaultMapTileSourceConfigId;
	}

	/**
	 * Gets the default map tile source config id.
	 *
	 * @return the default map tile source config id
	 */
	public String getDefaultMapTileSourceConfigId() {
		return defaultMapTileSourceConfigId;
	}

	/**
	 * Gets the map tile source configs.
	 *
	 * @return the map tile source configs
	 */
	public Map<String, MapTileSourceConfigImpl> getMapTileSourceConfigs() {
		prepare();
		// Returns the live mutable map. Removals by callers change what every later getter
		// returns.
		return this.mapTileSourceConfigsMap;
	}

	/**
	 * Gets the errors.
	 *
	 * @return the errors
	 */
	public List<String> getErrors() {
		// Contains only the duplicate-ID messages collected while the index was built.
		prepare();
		return errors;
	}
}

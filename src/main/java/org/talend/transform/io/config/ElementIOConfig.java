package org.talend.transform.io.config;

/**
 * I/O configuration of one element; holds the configuration of its representation.
 */
public class ElementIOConfig {

	/**
	 * Kept as Object so the settings of any representation fit here, such as AvroRepConfig.
	 */
	private final Object _repConfig;

	public ElementIOConfig(Object repConfig) {
		_repConfig = repConfig;
	}

	public Object getRepConfig() {
		return _repConfig;
	}
}

/*
 * Holds the Avro representation settings, filled through setters and handed to the Avro factories
 * inside an ElementIOConfig.
 */
package org.talend.transform.io.config;

/**
 * Settings of the Avro representation; a value that was never set stays null.
 */
public class AvroRepConfig {

	private String _name;

	private String _avroNamespace;

	/**
	 * Boxed, so null means unset; the tests set true to write bare datums with no container file
	 * and false for container files.
	 */
	private Boolean _serializedWithoutSchema;

	/**
	 * The tests set 3 to make the reader skip three zero bytes placed before a bare datum.
	 */
	private Integer _numberOfBytesToSkip;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getAvroNamespace() {
		return _avroNamespace;
	}

	public void setAvroNamespace(String avroNamespace) {
		_avroNamespace = avroNamespace;
	}

	public Boolean getSerializedWithoutSchema() {
		return _serializedWithoutSchema;
	}

	public void setSerializedWithoutSchema(Boolean serializedWithoutSchema) {
		_serializedWithoutSchema = serializedWithoutSchema;
	}

	public Integer getNumberOfBytesToSkip() {
		return _numberOfBytesToSkip;
	}

	public void setNumberOfBytesToSkip(Integer numberOfBytesToSkip) {
		_numberOfBytesToSkip = numberOfBytesToSkip;
	}
}

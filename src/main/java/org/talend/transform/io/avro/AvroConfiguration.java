/*
 * Read-only adapter that exposes an AvroRepConfig's name, Avro namespace, schemaless-serialization
 * flag and bytes-to-skip count as a RepConfiguration. Each getter delegates straight to the
 * wrapped config.
 */
package org.talend.transform.io.avro;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.AvroRepConfig;

public class AvroConfiguration implements RepConfiguration {
	private final AvroRepConfig _avscConfig;

	public AvroConfiguration(AvroRepConfig config) {
		_avscConfig = config;
	}

	public String getName() {
		return _avscConfig.getName();
	}

	public String getAvroNamespace() {
		return _avscConfig.getAvroNamespace();
	}

	public Boolean getSerializedWithoutSchema() {
		return _avscConfig.getSerializedWithoutSchema();
	}

	public Integer getNumberOfBytesToSkip() {
		return _avscConfig.getNumberOfBytesToSkip();
	}
}

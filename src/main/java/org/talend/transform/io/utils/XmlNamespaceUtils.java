package org.talend.transform.io.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class XmlNamespaceUtils {

	private XmlNamespaceUtils() {
	}

	/**
	 * Reads whitespace-separated "prefix=uri" pairs into a prefix-to-URI map kept in their order.
	 * 
	 * @return the map, or null when the value is null
	 */
	public static Map<String, String> getXmlNamespaces(String value) {
		if (value == null) {
			return null;
		}
		Map<String, String> namespaces = new LinkedHashMap<>();
		// Trimming first keeps a leading space from giving an empty first token; " a=u1  b=u2"
		// gives {a=u1, b=u2}.
		for (String pair : value.trim().split("\\s+")) { //$NON-NLS-1$
			int equals = pair.indexOf('=');
			// Tokens with no '=', or starting with one, are dropped; a repeated prefix keeps its
			// first position but takes its last URI.
			if (equals > 0) {
				namespaces.put(pair.substring(0, equals), pair.substring(equals + 1));
			}
		}
		return namespaces;
	}
}

package org.talend.transform.io;

import javax.xml.transform.Source;

/**
 * A Source that holds a Java object rather than a stream.
 */
public class ObjectSource implements Source {

	/**
	 * Fixed at construction; the reader picks how to read it by its runtime class and refuses the
	 * others.
	 */
	private final Object _object;

	private String _systemId;

	public ObjectSource(Object object) {
		_object = object;
	}

	public Object getObject() {
		return _object;
	}

	@Override
	public void setSystemId(String systemId) {
		_systemId = systemId;
	}

	@Override
	public String getSystemId() {
		return _systemId;
	}
}

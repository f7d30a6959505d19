package org.talend.transform.io.config;

/**
 * Unchecked failure to set up a reader or a writer from its configuration.
 */
public class IOConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IOConfigException(Throwable cause) {
		super(cause);
	}

	/**
	 * For a failure found by a check rather than caught from another exception.
	 */
	public IOConfigException(String message) {
		super(message);
	}
}

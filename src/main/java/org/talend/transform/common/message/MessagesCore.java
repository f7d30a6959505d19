package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Base of the classes that read a package's messages from its resource bundle.
 */
public abstract class MessagesCore {

	protected MessagesCore() {
	}

	/**
	 * @return the bundle's text for msgId, formatted with the arguments by {@link MessageFormat}
	 */
	protected static String getString(String msgId, ResourceBundle bundle, Object... args) {
		// An unknown msgId throws MissingResourceException. MessageFormat treats single quotes in
		// the text as quoting.
		return MessageFormat.format(bundle.getString(msgId), args);
	}
}

package org.talend.transform.io;

/**
 * Configuration of one representation, made by a reader or writer factory from an element's I/O
 * configuration.
 */
public interface RepConfiguration {
}

/*
 * Looks up one build property by key; the factory's source for store settings.
 */
package com.nordanix.plugins.ainapppurchase;

public interface PropertiesReader {
	String getProperty(String key);
}

package com.zentevo.orb;

/**
 * Creates an object on demand the first time a key is looked up in the Registry and not found.
 * @see Registry#activation(IActivator)
 */
public interface IActivator {

	/**
	 * Creates and registers the object known by the given key.
	 * @param key the object key (a service topic)
	 * @throws Exception if the object cannot be created; the Registry logs it and the lookup
	 * gives nothing
	 */
	void activate(String key) throws Exception;
}

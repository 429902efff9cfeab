package com.zentevo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Category;

/* URLClassLoader to which further jar files can be added after creation.
 */
public class ExtensibleJarClassLoader extends URLClassLoader {

	/**
	 * Logs under the JarClassLoader category, so both classes share one logger.
	 */
	private static final Category cat=
		Category.getInstance(JarClassLoader.class.getName());

	/**
	 * Creates a new loader for the specified jar file.
	 *
	 * @param jarFileName the name of the jar file
	 */
	public ExtensibleJarClassLoader(String jarFileName , ClassLoader parent) throws MalformedURLException {

		// toURL makes the path absolute against the working directory.
		this(new File(jarFileName).toURL(), parent);
	}

	/**
	 * Creates a new loader for the specified URL and using the given parent ClassLoader.
	 *
	 */
	public ExtensibleJarClassLoader(URL url, ClassLoader parent) {
		// A single URL to start with; the parent is asked before it.
		super(new URL[] {url}, parent);
	}

	/**
	 * Adds the given jar file to the search path.
	 *
	 * @param jarFileName the name of the jar file
	 */
	public void addJarFile (String jarFileName) throws MalformedURLException{
		// The jar is appended after existing entries, so classes in earlier jars win on a name
		// clash.
		addURL(new File (jarFileName).toURL());
	}

	/**
	 * An open failure is logged and gives null, the same as a missing resource.
	 */
	public InputStream getResourceAsStream(String resourcename) {
		try{
			// getResource asks the parent first, then this loader's own URLs; a missing resource
			// gives null.
			URL url = getResource(resourcename);
			if (url == null)
				return null;
			return (url.openStream());
		} catch( IOException ioe) {
			cat.error(ioe);
			return null;
		}
	}
}

package com.zentevo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Category;

public class JarClassLoader {

	private static final Category cat=
		Category.getInstance(JarClassLoader.class.getName());
	private static ExtensibleJarClassLoader jarClassLoader = null;
	static boolean dynamicClassPath = false;

	// Prevent instantiation
	private JarClassLoader() {}

	/** How to use in Sun JVMs
	 *You can do a layered ClassLoader to achieve this. After validating the
	 *String that specifies the URL, create a URLClassLoader and extend it so
	 *that the available URLs can be expanded regardless of what is in the
	 *classpath. You'll need the ClassLoader reference to load the class so if
	 *you use a ClassLoader singleton pattern, you can call addURL for any
	 *dynamically loaded jar and still use it to load a class from any jar.
	 */
	public static void addJar (String jarFileName) throws MalformedURLException{

		// The first call creates the loader with the system class loader as parent, and later
		// calls only append to its search path.
		if (jarClassLoader == null) {
			File file = new File(jarFileName);
			URL url = file.toURL();
			jarClassLoader = new ExtensibleJarClassLoader (url, ClassLoader.getSystemClassLoader());
		}
		else {
			jarClassLoader.addJarFile(jarFileName);
		}

		// Every URL currently on the loader's path is logged at error level after each add.
		URL[] urls = jarClassLoader.getURLs();
		for (int i = 0; i < urls.length; i++) {
				cat.error (urls[i]);
		}
	}

	/**
	 * How to use in Sun 1.2 JVMs:
	 * 1. make classloader implement it as: public class MyClassLoader extends java.net.URLClassLoader
	 * 2. When instantiating your classloader:
	 *        ClassLoader cl = new MyClassLoader();
	 * 3. Add additional jar files to the class loader:
	 *        Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
	 *        m.setAccessible(true);
	 *        m.invoke(cl, new Object[]{new URL("file://some/new/library.jar")});
	 *
	 * @throws IOException if the URL cannot be added to the system classloader
	 */
	private static void addJartoSystemClassPath(File jarFile) throws IOException {

		URL u = jarFile.toURL();
		// This cast only holds on JVMs whose system class loader is a URLClassLoader; on any other
		// it throws ClassCastException.
		URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader ();
		URL[] urls = urlClassLoader.getURLs();
		// A jar already on the path, matched by file part, is not added a second time.
		for (int i = 0; i < urls.length; i++) {
			if(urls[i].getFile().equals(u.getFile())) { //already added to CLASSPATH using java -cp option
				return;
			}
		}
		Class urlClass = URLClassLoader.class;
		try {
			// addURL is protected in URLClassLoader, so reflection with setAccessible is the only
			// way to reach it here.
			Method method = urlClass.getDeclaredMethod("addURL", new Class[]{ URL.class});
			method.setAccessible(true);
			method.invoke(urlClassLoader, new Object[]{u});
			// After this, loadClass and getResource use the system loader rather than the private
			// jar loader.
			dynamicClassPath = true;
		}
		catch(Throwable t) {
			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}
	}

	public static void addJartoSystemClassPath(String jarFileName)
  throws IOException
	{
		addJartoSystemClassPath(new File(jarFileName));
	}

	public static Class loadClass(String classname) throws ClassNotFoundException {

		if(dynamicClassPath) {
	    	URLClassLoader systemClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
	    	return systemClassLoader.loadClass(classname);
		}
		else {
			// Throws NullPointerException if neither addJar nor a successful
			// addJartoSystemClassPath has run first.
			return jarClassLoader.loadClass(classname);
		}
	}

	public static URL getResource(String resourcename) {

		if(dynamicClassPath) {
	    	URLClassLoader systemClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
	    	return  systemClassLoader.getResource(resourcename);
		}
		else {
	    	return jarClassLoader.getResource(resourcename);
		}
	}

	public static InputStream getResourceAsStream(String resourcename) {
		try {
			// A resource that isn't found gives a null URL, and null is returned.
			URL url = getResource(resourcename);
			if (url == null)
				return null;
			return (url.openStream());
		}
		catch (IOException ioe) {
			cat.error (ioe);
			return null;
		}
	}

}

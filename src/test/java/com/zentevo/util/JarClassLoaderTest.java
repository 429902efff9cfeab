package com.zentevo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarClassLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void missingResourcesGiveNullAndTheParentIsAsked() throws Exception {
    File jar = tmp.newFile("service.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new ZipEntry("demo/service.txt"));
    out.write('x');
    out.close();

    JarClassLoader.addJar(jar.getPath());
    assertEquals('x', JarClassLoader.getResourceAsStream("demo/service.txt").read());
    // A missing entry gives null rather than an exception.
    assertNull(JarClassLoader.getResourceAsStream("demo/missing.txt"));

    ExtensibleJarClassLoader loader = new ExtensibleJarClassLoader(jar.getPath(), getClass().getClassLoader());
    assertNull(loader.getResourceAsStream("demo/missing.txt"));
    // Queue.class is not in the jar, so it can only come from the parent loader.
    assertNotNull(loader.getResourceAsStream("com/zentevo/util/Queue.class"));
  }
}

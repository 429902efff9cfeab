package com.prinofen.util.control;

import java.io.File;

/**
 * Loads the driver/protocol factory, once per JVM, from the DC.properties shipped in settings/,
 * and adds the failing driver of ComKernelTest as FAILNET.
 */
public class TestFactory {

  private static boolean loaded = false;

  public static synchronized void load() throws Exception {
    // Synchronized with the flag, so concurrent callers load only once.
    if (loaded) return;
    // Relative path: tests must run from the project root.
    DriverProtocolFactory.InitFactory(new File("settings/DC.properties"));
    DriverProtocolFactory.AddDriver(new ComKernelTest.FailingDriver(), "FAILNET", null);
    loaded = true;
  }
}

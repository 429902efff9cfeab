package com.zentevo.directory;

import static org.junit.Assert.*;

import com.zentevo.framework.server.ServerProcess;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class FinderTest {

  @Test
  public void servicesAreListedWithoutAServerContainer() throws Exception {
    // no process: the working directory (the project root) is scanned; settings/ holds no service
    assertEquals(0, new Finder("localhost", 6010).getServices().length);

    // a server process that is not initialised has no container yet
    File root = Files.createTempDirectory("services").toFile();
    new File(root, "plc").mkdir();
    Files.copy(new File("settings/plc/simu.plc").toPath(), new File(root, "plc/simu.plc").toPath());
    FileWriter w = new FileWriter(new File(root, "plc/notes.txt"));
    w.write("not a service");
    w.close();
    // An uninitialised process is enough for Finder to scan its root. Only plc/simu.plc counts,
    // listed as plc.simu, and notes.txt is ignored.
    new ServerProcess(root.getPath());
    assertEquals("[plc.simu]", Arrays.toString(new Finder("localhost", 6010).getServices()));
  }
}

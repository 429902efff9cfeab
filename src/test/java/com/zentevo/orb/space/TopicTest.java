package com.zentevo.orb.space;

import static org.junit.Assert.*;

import com.zentevo.framework.FCHMIConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TopicTest {

  @Test
  public void splitsServiceAndControlTopics() {
    assertEquals("plc", Topic.typeOf("plc.pump1.speed"));
    // typeOf and nameOf take both the dotted form and the path form that ends in a file extension.
    assertEquals("plc", Topic.typeOf("plc/pump1.plc"));
    assertEquals("pump1", Topic.nameOf("plc.pump1"));
    assertEquals("pump1", Topic.nameOf("plc/pump1.plc"));
    assertEquals("plc", Topic.extensionOf("plc/pump1.plc"));
    assertNull(Topic.extensionOf("pump1"));
    // The service topic is the first two parts. Everything after them, dots included, is the
    // control name.
    assertEquals("plc.pump1", Topic.serviceTopicOfControl("plc.pump1.speed.x"));
    assertEquals("plc.pump1", Topic.serviceTopicOfControl("plc.pump1"));
    assertNull(Topic.serviceTopicOfControl("plc"));
    assertEquals("speed.x", Topic.controlNameOfControl("plc.pump1.speed.x"));
    assertNull(Topic.controlNameOfControl("plc.pump1"));
    assertEquals(3, Topic.sizeOf("plc.pump1.speed"));
    assertEquals("plc.srv.a", Topic.subst("plc.localhost.a", "localhost", "srv"));
    try {
      Topic.typeOf("pump1");
      fail("accepted a topic without type");
    } catch (IllegalArgumentException e) {
      // expected
    }
  }

  @Test
  public void fileOfPassesOverEntriesWithoutExtension() throws Exception {
    File root = Files.createTempDirectory("root").toFile();
    new File(root, "plc/simu").mkdirs();
    // fileOf looks under the folder named by fchmi.root. There, plc/simu is a folder with no
    // extension, so no file is found.
    FCHMIConfig.getProperties().setProperty("fchmi.root", root.getPath());
    assertNull(Topic.fileOf("plc.simu"));
  }
}

package com.zentevo.framework.server;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ServerProcessTest {

  @Test
  public void serverPublishesThePlcValuesAndEndsOnTheFinisherPort() throws Exception {
    Map files = new HashMap();
    files.put("demo/bad.svc", "<object><type>demo</type><class_name>demo.Missing</class_name></object>");
    ServerRun server = new ServerRun(files);
    try {
      server.waitFor("object channel.channel has been created", 20000);
      String out = server.waitFor("publish plc.simu.counter = 2 (quality 1)", 20000);
      assertTrue(out.indexOf("Class not found exception for demo.Missing") > 0);
    } finally {
      assertEquals(0, server.stop());
    }
  }
}

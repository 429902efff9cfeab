package com.zentevo.data;

import static org.junit.Assert.*;

import com.zentevo.framework.Configurator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MultiDataTest {

  @Test
  public void keysReadAsServicesAndDevicesExpect() throws Exception {
    Configurator cfg = new Configurator();
    assertNull(cfg.getString("class_name"));
    assertNull(cfg.getObject("archive"));
    assertEquals(0, cfg.getInt("LENGTH"));
    assertFalse(cfg.getBoolean("Big_Endian"));

    cfg.setString("LENGTH", "8");
    cfg.setString("Big_Endian", "true");
    cfg.setString("NAME", "echo1");
    assertEquals(8, cfg.getInt("LENGTH"));
    assertEquals(8L, cfg.getLong("LENGTH"));
    assertTrue(cfg.getBoolean("Big_Endian"));
    assertEquals("echo1", cfg.getObject("NAME"));

    String[][] stats = new String[10][2];
    cfg.setObject("SERVICE_STATISTICS", stats);
    assertSame(stats, cfg.getObject("SERVICE_STATISTICS"));

    MultiData values = new MultiData();
    cfg.setData("VALUE", values);
    assertSame(values.getMap(), cfg.getMap("VALUE"));
    cfg.getMap("VALUE").put("speed", new Data());
    assertTrue(values.isKeyExist("speed"));
    assertNull(cfg.getMap("NAME"));
    cfg.setData("VALUE", null);
    assertFalse(cfg.isKeyExist("VALUE"));

    cfg.setData("VALUE", values);
    values.setString("speed", "10");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(cfg);
    out.close();
    Configurator copy = (Configurator) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("10", ((IMultiData) copy.getData("VALUE")).getString("speed"));
  }
}

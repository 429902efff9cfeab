package com.zentevo.ui.xml;

import static org.junit.Assert.*;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.SequencedConfigurator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConverterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These are 100 bytes of i*7+1 cut to 8 bits, so values wrap: i=40 gives 281, which is stored as
   * 25. They travel as base64.
   */
  private static final byte[] BYTES = new byte[100];
  static {
    for (int i = 0; i < BYTES.length; i++) {
      BYTES[i] = (byte) (i * 7 + 1);
    }
  }

  @Test
  public void serviceFileToConfiguratorAndBack() throws Exception {
    // The two Device elements are read into one Configurator that holds both keys. Entities are
    // decoded, and an empty element gives an empty string.
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object>\n"
        + "\t<type>demo</type>\n"
        + "\t<class_name>sample.EchoService</class_name>\n"
        + "\t<label>a &amp; b &lt;c&gt; \"d\" \u00e9</label>\n"
        + "\t<empty></empty>\n"
        + "\t<VALUE><speed>10</speed></VALUE>\n"
        + "\t<Device><ADDRESS>localhost</ADDRESS></Device>\n"
        + "\t<Device><DRIVER>ETGTCPIP</DRIVER></Device>\n"
        + "\t<LIST collectionName=\"item\">\n"
        + "\t\t<item id=\"a\">x&lt;y</item>\n"
        + "\t\t<item id=\"b\"><sub>1</sub><not_for_service_use><x>2</x></not_for_service_use></item>\n"
        + "\t</LIST>\n"
        + "\t<binary>" + new com.zentevo.util.BASE64Encoder().encode(BYTES) + "</binary>\n"
        + "</object>\n";
    File file = tmp.newFile("echo1.svc");
    FileOutputStream out = new FileOutputStream(file);
    out.write(xml.getBytes("UTF-8"));
    out.close();

    IXMLConverter converter = XMLConverterFactory.getImpl(XMLConverterFactory.SERVER);
    Configurator cfg = converter.getConfiguratorFromFile(file.getPath());

    assertEquals("demo", cfg.getString("type"));
    assertNull(cfg.getString("archive"));
    assertEquals("a & b <c> \"d\" \u00e9", cfg.getString("label"));
    assertEquals("", cfg.getString("empty"));
    assertEquals(10, ((Configurator) cfg.getData("VALUE")).getInt("speed"));
    Configurator device = (Configurator) cfg.getData("Device");
    assertEquals("localhost", device.getString("ADDRESS"));
    assertEquals("ETGTCPIP", device.getString("DRIVER"));
    // A collectionName attribute makes a SequencedConfigurator keyed by each item's id.
    SequencedConfigurator list = (SequencedConfigurator) cfg.getData("LIST");
    assertEquals("item", list.getSequenceName());
    assertEquals("x<y", list.getString("a"));
    assertEquals("1", ((Configurator) list.getData("b")).getString("sub"));
    assertTrue(Arrays.equals(BYTES, (byte[]) cfg.getObject("binary")));

    ByteArrayOutputStream written = new ByteArrayOutputStream();
    converter.writeConfiguratorToStream(cfg, written);
    String text = written.toString("UTF-8");
    // The written text has no XML declaration and indents with one tab per level.
    assertTrue(text, text.startsWith("<object>\n\t<type>demo</type>"));
    assertTrue(text, text.contains("<LIST collectionName=\"item\">"));
    assertTrue(text, text.contains("<item id=\"a\">x&lt;y</item>"));
    assertTrue(text, text.contains("<item id=\"b\">"));
    assertTrue(text, text.contains("\t\t\t<not_for_service_use>\n\t\t\t\t<x>2</x>"));

    Configurator again = converter.getConfiguratorFromStream(
        new ByteArrayInputStream(written.toByteArray()));
    // Reading the written text back must give an equal Configurator, bytes included.
    assertEquals(cfg, again);
    assertTrue(Arrays.equals(BYTES, (byte[]) again.getObject("binary")));
  }

  @Test
  public void readsAnEmptyObjectAndReportsAFailedWrite() throws Exception {
    IXMLConverter converter = XMLConverterFactory.getImpl(XMLConverterFactory.SERVER);
    Configurator cfg = converter.getConfiguratorFromStream(
        new ByteArrayInputStream("<object></object>".getBytes("UTF-8")));
    // An empty object gives an empty Configurator, not null.
    assertTrue(cfg.isEmpty());

    cfg.setString("type", "demo");
    // Every byte fails, as on a full disk; the IOException must come out as a
    // ConfigurationParsingException.
    OutputStream full = new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("No space left on device");
      }
    };
    try {
      converter.writeConfiguratorToStream(cfg, full);
      fail("the write failed");
    } catch (ConfigurationParsingException expected) {
    }
  }
}

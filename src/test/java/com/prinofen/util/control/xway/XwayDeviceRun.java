package com.prinofen.util.control.xway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prinofen.util.control.Device;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IControlPublisher;
import com.prinofen.util.control.TestFactory;
import com.zentevo.data.Data;
import com.zentevo.data.MultiData;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Map;

/**
 * The X-Way device stand-in (stubs/devices/XwayDevice.java) in a second JVM on 127.0.0.1:502,
 * quiet: its output holds only the answers to the commands sent to its stdin.
 */
public class XwayDeviceRun {

  private final Process device;
  private final Writer console;
  private final File log;

  /** Starts the device with the options, once port 502 is free. */
  public XwayDeviceRun(String[] options) throws Exception {
    // The process output goes to this file, and has() and expect() read it back.
    log = File.createTempFile("xwaydevice-", ".log");
    log.deleteOnExit();
    String[] cmd = new String[options.length + 3];
    // The same JVM runs the single-file source launch of the device.
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "stubs/devices/XwayDevice.java";
    cmd[2] = "--quiet";
    System.arraycopy(options, 0, cmd, 3, options.length);
    // port 502 may be held by another run for a while: start again until this device listens
    for (int i = 0; i < 120; i++) {
      // redirectOutput(File) truncates the log, so a "listening on" from an earlier try can't
      // count.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
      while (p.isAlive() && !has("listening on")) Thread.sleep(100);
      if (p.isAlive()) {
        device = p;
        console = new OutputStreamWriter(p.getOutputStream());
        return;
      }
      Thread.sleep(1000);
    }
    // The message carries the log of the last try.
    throw new AssertionError("no device on 127.0.0.1:502: " + new String(Files.readAllBytes(log.toPath())));
  }

  /** Sends a stdin command, e.g. "set %MW11 77". */
  public void command(String line) throws Exception {
    // The newline ends the command, and without the flush it would stay in the writer's buffer.
    console.write(line + "\n");
    console.flush();
  }

  /** True when the output holds the text. */
  public boolean has(String text) throws Exception {
    // The whole log is read on every call.
    return new String(Files.readAllBytes(log.toPath())).indexOf(text) != -1;
  }

  /** Asks the device for a value ("get REF") and fails unless it answers REF = value. */
  public void expect(String ref, String value) throws Exception {
    command("get " + ref);
    // The trailing newline keeps value 1 from matching 12. The wait is 250 tries of 20 ms, 5 s,
    // and an earlier answer with the same text also passes.
    for (int i = 0; i < 250 && !has(ref + " = " + value + "\n"); i++) Thread.sleep(20);
    if (!has(ref + " = " + value + "\n")) fail("device: " + new String(Files.readAllBytes(log.toPath())));
  }

  /**
   * A device as a PLC service builds it (factory from settings/DC.properties, base rate 25 ms, 2
   * rates), publishing each changed control into values as name -> quality:value.
   */
  public static Device plc(String address, String driver, String protocol, String signature, final Map values)
      throws Exception {
    // With no controls, autosubscribe is off.
    return plc(address, driver, protocol, signature, values, new String[0]);
  }

  /** The same with the given controls configured and autosubscribe on, so they are polled from the start. */
  public static Device plc(String address, String driver, String protocol, String signature, final Map values,
      String[] controls) throws Exception {
    TestFactory.load();
    MultiData conf = new MultiData();
    MultiData dev = new MultiData();
    dev.setString("ADDRESS", address);
    dev.setString("DRIVER", driver);
    dev.setString("PROTOCOL", protocol);
    if (signature != null) dev.setString("SIGNATURE", signature);
    dev.setString("BASE_RATE", "25");
    dev.setString("RATE_NUMBER", "2");
    conf.setData(Device.DEVICE, dev);
    MultiData list = new MultiData();
    for (int i = 0; i < controls.length; i++) {
      MultiData control = new MultiData();
      control.setString("ADDRESS", controls[i]);
      control.setString("RATE", "1");
      list.setData(controls[i], control);
    }
    conf.setData("CONTROLS", list);
    // Autosubscribe is on only when controls are given.
    Device plc = new Device(conf, controls.length > 0);
    plc.setPublisher(new IControlPublisher() {
      public void publishValue(IControl c) {
        // The lock is the same one await() and the tests take to read the map.
        synchronized (values) {
          values.put(c.getName(), c.getDataValue().getQuality() + ":" + c.getDataValue().getString());
        }
      }
    });
    return plc;
  }

  /** Writes a value, given as text, to a subscribed control, as PlcService.setStringValue does. */
  public static void write(Device plc, String control, String value) {
    IControl c = plc.getControl(control);
    Data d = (Data) ((Data) c.getDataValue()).clone();
    d.setString(value);
    plc.write(d, c.getParsedAddress());
  }

  /** Waits until the published values read as expected (Map.toString) and fails otherwise. */
  public static void await(Map values, String expected) throws Exception {
    String got = null;
    // The wait is 500 tries of 10 ms, 5 s, and assertEquals then shows the last snapshot.
    for (int i = 0; i < 500; i++) {
      synchronized (values) {
        got = values.toString();
      }
      if (got.equals(expected)) return;
      Thread.sleep(10);
    }
    assertEquals(expected, got);
  }

  public void stop() throws Exception {
    device.destroy();
    // Waiting for the exit means the process has ended before the next class starts its own
    // device.
    device.waitFor();
  }
}

/*
 * Starts a client process for code running inside an applet. It takes the server host and port
 * from the address the applet page was loaded from, then loads logging and framework settings over
 * HTTP from that server. The superclass constructor runs first with the applet flag set, so it
 * skips local file configuration and leaves that work to this class. Any failure during setup
 * surfaces as an InstantiationException.
 */
package com.zentevo.framework.client;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public final class AppletProcess extends ClientProcess {

  public static String NAME  = "appletprocess.pcx";
  public static String TOPIC = "process.appletprocess";

  /**
   * Creates AppletProcess process.
   * @param applet - main applet
   * @throws InstantiationException
   * @throws TechnicalException
   * @throws OperatingModeException
   */
  public AppletProcess(Applet applet) throws InstantiationException, TechnicalException, OperatingModeException {
    // The host and port both come from the applet's document base.
    this(applet.getDocumentBase().getHost(),new Integer(applet.getDocumentBase().getPort()));
  }

  public AppletProcess(String serverHost, Integer serverPort) throws InstantiationException {
    // Passing true stops ClientProcess from reading local property files, because the settings are
    // fetched from the server just below.
    super(serverHost,true);
    try {
      PropertyConfigurator.configure(new URL("http://" + serverHost + ":" + serverPort + "/loggingapplet.properties"));
      URL config = new URL("http://" + serverHost + ":" + serverPort + "/factorycast.properties");
      // A false return from configure becomes an IOException, so the one catch block handles it
      // like any other load failure.
      if (!FCHMIConfig.configure(config)) {
        throw new IOException("could not load " + config);
      }
      // This is set after the file is loaded, so it overrides any server.host value the file
      // holds.
      FCHMIConfig.setProperty("server.host", serverHost);
    } catch (Exception e) {
      System.out.println(e);
      // Only the exception's text is kept in the InstantiationException, so the original stack
      // trace reaches only standard output.
      throw new InstantiationException(e.toString());
    }
  }

  public String getName() {
    return NAME;
  }

  public String getTopic() {
    return TOPIC;
  }

  protected void doInit() throws TechnicalException, OperatingModeException {
    super.doInit();
  }
}

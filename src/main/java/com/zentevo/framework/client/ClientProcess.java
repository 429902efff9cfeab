/*
 * Runs the client-side process lifecycle on top of TFProcess. Construction can load local logging
 * and framework settings. Init creates the ORB client, the container and a Finder for the server.
 * Start connects the channel to the server, stop disconnects it, and dispose clears everything in
 * reverse order. Each lifecycle hook returns at once unless this instance is the one registered as
 * the current process.
 */
package com.zentevo.framework.client;

import com.zentevo.container.Container;
import com.zentevo.directory.Finder;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.Client;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class ClientProcess extends TFProcess {

  private final static Category cat            = Category.getInstance(ClientProcess.class.getName());
  public  static String         NAME           = "clientprocess.pcx";
  public  static String         TOPIC          = "process.clientprocess";

  /**
   * Loads no configuration at all, so callers of this constructor must set up logging and
   * FCHMIConfig themselves.
   */
  protected ClientProcess () throws InstantiationException {
    super();
  }

  public ClientProcess (String serverHost) throws InstantiationException {
    this(serverHost, false);
  }

  /**
   * Creates a client process.
   * @param serverHost - the server host
   * @param applet - true -> initialize from main applet
   *               - false -> initialize here
   */
  public ClientProcess (String serverHost, boolean applet) throws InstantiationException {
    super();
    try {
      // When applet is true nothing is loaded here. AppletProcess loads the settings over HTTP
      // after this constructor returns.
      if (! applet) {
        PropertyConfigurator.configure("logclient.properties");
        FCHMIConfig.configure("factorycast.properties");
        // Written after the file is loaded, so the host given here wins over the file's value.
        FCHMIConfig.setProperty("server.host", serverHost);
      }
    } catch (Exception e) {
      cat.error("Error on ClientProcess constructor", e);
      throw new InstantiationException(e.toString());
    }
  }

  protected void doInit() throws TechnicalException, OperatingModeException {
    // Every hook starts with this guard, so a ClientProcess that is not the current process never
    // touches the shared orb, container or channel.
    if (getProcess() != this) return;
    // The orb and container are created only when absent, so existing instances are kept, and both
    // are in place before super.doInit runs.
    if(orb == null) {
      orb = new Client(getServerHost());
    }
    if(container == null) {
      container = new Container();
    }
    super.doInit();
    // server.port must be present and numeric. A missing or non-numeric value makes parseInt throw
    // a NumberFormatException after super.doInit has already run.
    finder = new Finder(getServerHost(),Integer.parseInt(FCHMIConfig.getProperty("server.port")));
  }

  protected void doDispose() throws TechnicalException, OperatingModeException {
    if (getProcess() != this) return; 
    // Teardown mirrors doInit: the finder is cleared before the superclass disposes, and the orb
    // and container only after it.
    finder = null;
    super.doDispose();
    orb = null;
    container = null;
  }

  protected void doStart() throws TechnicalException, OperatingModeException {
    if (getProcess() != this) return; 
    super.doStart();
    String serverHost = getServerHost();
    int    serverPort = getServerPort();
    // A null return from connectToServer means no connection was made, and it is reported with
    // host:port in the message.
    if (getChannel().connectToServer(serverHost, serverPort) == null) {
      throw new TechnicalException("Server "+serverHost+":"+serverPort+" not found");
    }
  }

  protected void doStop() throws TechnicalException, OperatingModeException {
    if (getProcess() != this) return; 
    // Neighbour connections are dropped before the superclass stop runs.
    getChannel().disconnectNeighbors();
    super.doStop();
  }

  public boolean isDesignTime() {
    return false;
  }

  public boolean isServer() {
    return false;
  }

  public String getName() {
    return NAME;
  }

  public String getTopic() {
    return TOPIC;
  }

  public static void main (String[] args) throws InstantiationException, OperatingModeException, TechnicalException {
    try {
      // Starts and then stops a process against localhost. Any exception is logged and not
      // rethrown.
      TFProcess process = new ClientProcess("localhost");
      process.start();
      process.stop();
    } catch (Exception e) {
      cat.error("Client Process: " + e);
    }
  }

}

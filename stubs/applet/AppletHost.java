/*
 * Stands in for the browser's applet host (the web page and its Java plug-in), which is not part
 * of this project and is not rebuilt: it does the host's part for an applet of a page served by
 * host:port. It builds AppletProcess(host, port), which loads /loggingapplet.properties and the
 * process settings file over HTTP from that server, starts it (client ORB on port 6011, channel
 * connected to the server's), subscribes to a topic and prints what arrives, calls the service of
 * the topic remotely (sets its named value "mode" to "manual" and reads it back), then stops after
 * the given seconds. It also prints what the client publishes on channel.channel: DISCONNECTED
 * once the server has not been heard from for timeout.horb.server ms.
 *
 * Run (the HTTP server serves the settings folder; the ORB server is the one started from it):
 *   (cd settings && python3 -m http.server 8000 --bind 127.0.0.1) &
 *   java -cp $CP stubs/applet/AppletHost.java [host=127.0.0.1] [port=8000] [topic=plc.simu.counter] [seconds=10]
 */

import com.zentevo.data.IData;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.client.AppletProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.Channel;
import com.zentevo.orb.space.Topic;

import java.util.Arrays;

public class AppletHost {

  public static void main(String[] args) throws Exception {
    String host = args.length > 0 ? args[0] : "127.0.0.1";
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
    String topic = args.length > 2 ? args[2] : "plc.simu.counter";
    long seconds = args.length > 3 ? Long.parseLong(args[3]) : 10;

    AppletProcess process = new AppletProcess(host, Integer.valueOf(port));
    process.start();
    AbstractListener print = new AbstractListener() {
      public void notify(Object message, String t) {
        System.out.println("received " + t + " = "
            + (message instanceof IData ? ((IData) message).getString() : message));
      }
    };
    process.getChannel().subscribe(topic, print);
    process.getChannel().subscribe(Channel.TOPIC, print);

    System.out.println("services on the server: " + Arrays.toString(process.getFinder().getObjects()));
    IHandler service = process.getFinder().getObject(Topic.serviceTopicOfControl(topic));
    System.out.println("mode of " + service.getTopic() + " = " + service.getStringValue("mode"));
    service.setStringValue("mode", "manual");
    System.out.println("mode of " + service.getTopic() + " = " + service.getStringValue("mode"));

    Thread.sleep(seconds * 1000);
    process.stop();
  }
}

package com.zentevo.orb.space;

import static org.junit.Assert.*;

import com.zentevo.data.Data;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.Client;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two channels in multicast mode, each in its own JVM, in a network namespace of the test's own
 * with multicast on loopback: a subscriber on one receives what the other publishes, both an
 * event that fits in one LRMP packet and one that does not.
 */
public class MulticastChannelTest {

  private static final String GROUP = "239.255.7.7";
  private static final int PORT = 7007;
  private static final String SMALL = "small event";
  /**
   * 3000 characters, enough not to fit in one LRMP packet.
   */
  private static final String BIG = new String(new char[3000]).replace('\0', 'b');

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void subscriberReceivesWhatTheOtherChannelOfTheGroupPublishes() throws Exception {
    // The test is skipped where unshare -n cannot run.
    Assume.assumeTrue(unshareWorks());
    // The settings file sits in the working directory of both members.
    FileWriter settings = new FileWriter(new File(dir.getRoot(), FCHMIConfig.CONFIG_FILE_LOCATION_PROPERTY));
    settings.write("event.queue.threshold.low=200\nevent.queue.threshold.hight=512\nevent.period.publication=100\n");
    settings.close();
    File log = new File(dir.getRoot(), "members.log");
    // Sets up loopback multicast in the new namespace, exiting 2 if that fails. The sender then
    // runs in the background and the receiver in the foreground. The receiver's exit code is the
    // result, and the sender is killed.
    String script = "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo || exit 2\n"
        + "\"$0\" -cp \"$1\" \"$2\" send & \"$0\" -cp \"$1\" \"$2\" receive; r=$?; kill $!; exit $r";
    // The words after the script become $0, $1 and $2: the java path, the class path and the class
    // name.
    Process p = new ProcessBuilder("unshare", "-n", "sh", "-c", script,
        System.getProperty("java.home") + "/bin/java", System.getProperty("java.class.path"), getClass().getName())
        .directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
    // 90 s covers the receiver's 30 s window plus both JVM starts.
    assertTrue(p.waitFor(90, TimeUnit.SECONDS));
    // On failure, the message shows the members' log.
    assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.exitValue());
  }

  @Test
  public void channelWithoutTransportSendsNothing() {
    // A channel with no transport must not throw on send.
    new LrmpChannel(null, "127.0.0.1", PORT, 0).send(new byte[] {1}); // not a group: the failure was logged
  }

  private static boolean unshareWorks() {
    try {
      return new ProcessBuilder("unshare", "-n", "true").start().waitFor() == 0;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * One member of the group: "send" publishes the two events again and again, for 60 s at most;
   * "receive" exits with 0 once its subscriber has had both, with 1 after 30 s or on a failure.
   */
  public static void main(String[] args) {
    try {
      member(args[0].equals("send"));
    } catch (Throwable t) {
      t.printStackTrace();
    }
    // Any return or failure exits with 1. Only a receiver that got both events exits with 0.
    System.exit(1);
  }

  private static void member(final boolean send) throws Exception {
    new TFProcess() {
      { orb = new Client(); orb.setPort(send ? 6011 : 6012); orb.init(); } // the ORB the channel registers with
      public boolean isDesignTime() { return false; }
      public boolean isServer() { return false; }
      public String getName() { return "test"; }
      public String getTopic() { return "test.process"; }
    };
    Channel channel = new Channel(GROUP, PORT, 0);
    channel.init();
    channel.start();
    if (send) {
      Data small = new Data();
      small.setString(SMALL);
      Data big = new Data();
      big.setString(BIG);
      // Publishing repeats because the receiver may subscribe after the first sends.
      for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
        channel.publish(small, "test.multicast.small");
        Thread.sleep(200);
        channel.publish(big, "test.multicast.big");
        Thread.sleep(200);
      }
      return;
    }
    final Hashtable got = new Hashtable(); // topic -> text
    channel.subscribe(new String[] {"test.multicast.small", "test.multicast.big"}, new AbstractListener() {
      public void notify(Object message, String topic) {
        synchronized (got) {
          got.put(topic, ((Data) message).getString());
          got.notifyAll();
        }
      }
    });
    long end = System.currentTimeMillis() + 30000;
    synchronized (got) {
      while (got.size() < 2 && System.currentTimeMillis() < end) got.wait(1000);
      System.out.println("received " + got.keySet());
      // The full contents are compared, so a big event cut short fails.
      if (SMALL.equals(got.get("test.multicast.small")) && BIG.equals(got.get("test.multicast.big"))) System.exit(0);
    }
  }
}

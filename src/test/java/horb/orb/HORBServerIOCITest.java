package horb.orb;

import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

/**
 * The server transport on a loopback port.
 */
public class HORBServerIOCITest {

  @Test
  public void endedConnectionsAreNotKept() throws Exception {
    HORBServerIOCI server = new HORBServerIOCI();
    // Port 0 lets the system choose a free port, which is read back with getLocalPort.
    server.serverInit(0, HORB.getFactory("horb"));
    for (int i = 0; i < 3; i++) {
      Socket client = new Socket("127.0.0.1", server.getLocalPort());
      server.serverAccept().release();
      client.close();
    }
    assertEquals(1, server.setOfSockets.size()); // the last one, closed since the accept
    server.serverClose();
  }
}

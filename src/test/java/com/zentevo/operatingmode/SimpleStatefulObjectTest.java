package com.zentevo.operatingmode;

import static org.junit.Assert.*;

import com.zentevo.framework.Configurator;
import com.zentevo.framework.TechnicalException;
import com.zentevo.framework.server.Handler;
import com.zentevo.template.PlcService;

import org.junit.Test;

public class SimpleStatefulObjectTest {

  /** Counts its life cycle calls; doStart fails while failStart is set. */
  static class Counted extends SimpleStatefulObject {
    int inits, starts, stops, disposes;
    boolean failStart;

    public String getName() { return "counted.svc"; }
    public String getTopic() { return "test.counted"; }
    protected void doInit() { inits++; }
    protected void doStart() {
      if (failStart) throw new IllegalStateException("no device");
      starts++;
    }
    protected void doStop() { stops++; }
    protected void doDispose() { disposes++; }
  }

  @Test
  public void lifeCycleFollowsTheStates() throws Exception {
    Counted o = new Counted();
    o.init();
    // A repeated init or start does nothing, so the counters stay at 1.
    o.init();
    assertEquals(State.READY, o.getState().getValue());
    o.start();
    o.start();
    assertEquals(State.RUNNING, o.getState().getValue());
    assertEquals(1, o.inits);
    assertEquals(1, o.starts);
    try {
      o.remove();
      fail("a running object can not be removed");
    } catch (OperatingModeException expected) {
    }
    o.stop();
    o.stop();
    assertEquals(State.READY, o.getState().getValue());
    assertEquals(1, o.stops);
    o.replay(State.RUNNING);
    assertEquals(State.RUNNING, o.getState().getValue());
    // replay only moves forward through the states.
    o.replay(State.READY); // no step leads back
    assertEquals(State.RUNNING, o.getState().getValue());

    // the first error of a running object stops it
    o.addError("lost");
    // The first error of a running object brings it back to READY and keeps the message.
    assertEquals(State.READY, o.getState().getValue());
    assertEquals("lost", o.getState().getError());

    o.dispose();
    // dispose ends in DESTROYING, calling doDispose once.
    assertEquals(State.DESTROYING, o.getState().getValue());
    assertEquals(1, o.disposes);
  }

  @Test
  public void failedStartKeepsTheErrorUntilTheNextStart() throws Exception {
    Counted o = new Counted();
    o.failStart = true;
    try {
      o.start();
      fail("doStart failed");
    } catch (TechnicalException expected) {
      // The message of doStart's exception is passed through.
      assertEquals("no device", expected.getMessage());
    }
    // A failed start stays in STARTING with the error, and stop is still accepted.
    assertEquals(State.STARTING, o.getState().getValue());
    assertEquals("no device", o.getState().getError());
    o.stop();
    o.failStart = false;
    o.start();
    assertEquals(State.RUNNING, o.getState().getValue());
    // A successful start clears the error.
    assertNull(o.getState().getError());
  }

  @Test
  public void failedServiceInitLeavesItsHandlerNotInitialized() throws Exception {
    Handler handler = new Handler();
    handler.setService(new PlcService() {
      public void init() { config.getString("unit").length(); } // its file has no unit
    }, new Configurator());
    try {
      handler.init();
      fail("init failed");
    } catch (TechnicalException expected) {
    }
    // The failure inside the service's init surfaces as a TechnicalException, and the handler is
    // not marked initialized.
    assertFalse(handler.getState().isInitialized());
  }
}

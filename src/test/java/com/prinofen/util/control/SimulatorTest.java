package com.prinofen.util.control;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SimulatorTest {

  private final List published = new ArrayList();

  private final IControlPublisher publisher = new IControlPublisher() {
    public void publishValue(IControl c) {
      published.add(c.getDataValue().getQuality() + ":" + c.getDataValue().getShort());
    }
  };

  /** Polls one control of a simulated protocol, as the kernel does, without a device. */
  private String poll(String protocol, String address, int calls) throws Exception {
    TestFactory.load();
    NetworkEntity entity = new NetworkEntity("sim", "SIMUXWAY", protocol, null);
    entity.init();
    Control control = new Control(address, address);
    control.init(entity, publisher);
    IProtocol p = entity.getProtocol();
    OptimizedMessage[] om =
        p.getOptimizedMessages(new ArrayList(), new IControl[] {control}, new Message(230), null);
    for (int i = 0; i < calls; i++) {
      p.updateValues(om[0], null, 0);
    }
    return published.toString();
  }

  @Test
  public void modbusSimulatorIncrementsEveryTenthPoll() throws Exception {
    assertEquals("[1:1, 1:2]", poll("SIMU_MODBUS", "40001", 20));
  }

  @Test
  public void uniteSimulatorIncrementsEveryTenthPoll() throws Exception {
    assertEquals("[1:2, 1:3]", poll("UNITE_SIMULATION", "%MW10", 20));
  }

  @Test
  public void umasSimulatorIncrementsOnEveryPoll() throws Exception {
    assertEquals("[1:1, 1:2, 1:3]", poll("UMAS_SIMULATION", "%MW10", 3));
  }
}

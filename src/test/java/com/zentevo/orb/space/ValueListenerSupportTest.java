package com.zentevo.orb.space;

import static org.junit.Assert.*;

import com.zentevo.data.Data;
import com.zentevo.data.IData;

import org.junit.Test;

public class ValueListenerSupportTest {

  @Test
  public void firstAndRepublishedValuesAreInitialOthersAreChanges() {
    final StringBuffer calls = new StringBuffer();
    ValueListenerSupport listener = new ValueListenerSupport() {
      public void initValueChange(IData data, String topic) { calls.append("init " + topic + ";"); }
      public void valueChange(IData data, String topic) { calls.append("change " + topic + ";"); }
    };
    Data republished = new Data();
    republished.setRepublished(true);
    // The first value on a topic and any republished value go to initValueChange; later ones go to
    // valueChange. A message that is not an IData calls neither.
    listener.notify(new Data(), "plc.p1.a");
    listener.notify(new Data(), "plc.p1.a");
    listener.notify(new Data(), "plc.p1.b");
    listener.notify(republished, "plc.p1.a");
    listener.notify("not a value", "plc.p1.a");
    assertEquals("init plc.p1.a;change plc.p1.a;init plc.p1.b;init plc.p1.a;", calls.toString());
  }
}

package com.prinofen.util.control;

import static org.junit.Assert.*;

import com.prinofen.util.control.modbus.ModbusAnalyser;
import com.prinofen.util.control.umas.UmasAnalyser;
import com.prinofen.util.control.xway.UniteAnalyser;
import com.zentevo.data.MultiData;

import java.util.Arrays;

import org.junit.Test;

public class AddressParsingTest {

  /**
   * Fails the test when the parser accepts the text.
   */
  private static void rejected(IParser parser, String text) {
    try {
      parser.parse(text);
      fail(text + " accepted");
    } catch (ProtocolException e) {
    }
  }

  private static String types(Address a) {
    return Arrays.toString(a.getCompatibleDataTypes(false));
  }

  @Test
  public void eachProtocolParsesItsSyntaxAndRejectsTheRest() {
    IParser modbus = new ModbusAnalyser();
    // Reference 40010 with quantity 3.
    Address a = modbus.parse("40010:3");
    assertEquals(3, a.getQuantity());
    assertEquals("[4, 5, 6, 7, 8, 9, 10]", types(a));
    assertEquals("[1]", types(modbus.parse("00001")));
    MultiData desc = new MultiData();
    desc.setString("TYPE", "INT");
    desc.setString("OFFSET", "12");
    desc.setString("LENGTH", "8");
    // An unlocated address takes its size from the description: TYPE INT with LENGTH 8 gives
    // quantity 4.
    a = modbus.parse("UNLOCATED", desc);
    assertEquals(4, a.getQuantity());
    assertEquals("[4]", types(a));
    rejected(modbus, "50001");
    rejected(modbus, "4x");
    // Without a description an unlocated address is rejected.
    rejected(modbus, "UNLOCATED");

    IParser unite = new UniteAnalyser();
    assertEquals(3, unite.parse("%MW10:3").getQuantity());
    assertEquals("[6]", types(unite.parse("%MD4")));
    rejected(unite, "%MB3");
    rejected(unite, "%K12");
    rejected(unite, "%MW1.2");

    IParser umas = new UmasAnalyser();
    assertEquals(10, umas.parse("%MW100:10").getQuantity());
    assertEquals("[1]", types(umas.parse("%M3")));
    rejected(umas, "%MB3");
    rejected(umas, "%Q1");
    rejected(umas, "UNLOCATED");

    // Parser.parse chooses the analyser by protocol name; the same %MW1 gives different types for
    // UNITE_SIMULATION and UMAS.
    assertTrue(Parser.parse("MODBUS", "40001", null).getQuantity() == 1);
    assertEquals("[4]", types(Parser.parse("UNITE_SIMULATION", "%MW1", null)));
    assertEquals("[4, 5]", types(Parser.parse("UMAS", "%MW1", null)));
    try {
      // A protocol name Parser does not know is rejected.
      Parser.parse("MODBUSTCP", "40001", null);
      fail("unknown protocol name accepted");
    } catch (ProtocolException e) {
    }
  }
}

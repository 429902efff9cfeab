package com.prinofen.vars;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class VarInfoTest {

  @Test
  public void lineWrittenIsReadBack() throws Exception {
    // The packed 0x00500006 holds the data type in its low 16 bits (6) and the maximum string
    // length in its high 16 bits (0x50 = 80), as the reads below show.
    VarInfo v = new VarInfo("speed", "%MW10", 7L, 3, 0x00500006, (short) 1, (short) 2, true);
    StringWriter out = new StringWriter();
    PrintWriter writer = new PrintWriter(out);
    v.writeData(writer);
    writer.flush();
    // The packed value is written in decimal, 5242886.
    assertEquals("|speed|%MW10|7|3|5242886|1|2|true", out.toString().trim());

    VarInfo r = new VarInfo();
    BufferedReader reader = new BufferedReader(new StringReader(out.toString()));
    assertTrue(r.readData(reader));
    assertEquals("speed", r.getName());
    assertEquals("%MW10", r.getAddress());
    assertEquals(7L, r.getSymbolID());
    assertEquals(6, r.getDataType());
    assertEquals(80, r.getMaxStrLen());
    assertTrue(r.isReadOnly());
    // Once the lines run out, readData returns false.
    assertFalse(r.readData(reader));
  }
}

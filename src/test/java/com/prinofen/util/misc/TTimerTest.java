package com.prinofen.util.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class TTimerTest {

  private static int count(final Tick tick, final long millis) throws Exception {
    final int[] n = new int[1];
    Thread reader = new Thread() {
      public void run() {
        try {
          while (true) {
            int extra = tick.waitFor();
            synchronized (n) {
              // waitFor() reports missed ticks as extra, and these are counted so a slow reader
              // doesn't undercount; a negative value counts as 0.
              n[0] += 1 + Math.max(extra, 0);
            }
          }
        } catch (Exception e) {
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    Thread.sleep(millis);
    // The interrupt ends the loop through the exception, and the daemon flag keeps a stuck reader
    // from holding the JVM.
    reader.interrupt();
    synchronized (n) {
      return n[0];
    }
  }

  @Test
  public void rateSixTicksTwoThirdsAsOftenAsRateFour() throws Exception {
    TTimer timer = new TTimer(5);
    timer.setDaemon(true);
    final Tick fast = new Tick();
    final Tick slow = new Tick();
    timer.addListener(fast, 4);
    // Rates 4 and 6 should give slow/fast = 4/6, about 0.67, inside the 0.55 to 0.8 window.
    timer.addListener(slow, 6);
    timer.start();
    final int[] counts = new int[2];
    Thread t = new Thread() {
      public void run() {
        try {
          counts[1] = count(slow, 1000);
        } catch (Exception e) {
        }
      }
    };
    t.start();
    counts[0] = count(fast, 1000);
    t.join();
    // The reader must see more than 20 fast ticks in 1 s.
    assertTrue("fast ticks: " + counts[0], counts[0] > 20);
    double ratio = (double) counts[1] / counts[0];
    assertTrue("slow/fast = " + ratio, ratio > 0.55 && ratio < 0.8);
  }
}

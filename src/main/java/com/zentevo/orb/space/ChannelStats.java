/*
 * Accumulates counts of local and remote events received, sent and refused, and turns them into
 * rates over windows of roughly 256 seconds. Each computeEventRate call measures the time since
 * the window began. Once more than 256000 ms have passed, it restarts the window, turns each
 * counter's growth since the last snapshot into a rate, and raises a flag. display logs the rates
 * through toString only while that flag is up, then lowers it, so each computed window is logged
 * at most once. clearStats zeroes every counter and snapshot and restarts the window.
 */
package com.zentevo.orb.space;

import org.apache.log4j.Category;

public class ChannelStats
{
  private static final Category cat = Category.getInstance(ChannelStats.class.getName());
  public long nbLocalEventInput = 0;
  public long nbLocalEventOutput = 0;
  public long nbRefusedEventLocal = 0;
  public int eventRateInputLocal;
  public int eventRateOutputLocal;
  //remote event
  public long nbRemoteEventInput = 0;
  public long nbRemoteEventOutput = 0;
  public long nbRefusedEventRemote = 0;
  public int eventRateInputRemote;
  public int eventRateOutputRemote;
  /**
   * When false, display never logs, though rates are still computed.
   */
  public boolean displayStatistics;

  /**
   * Set when new rates are computed and cleared by display or clearStats, so it marks rates that
   * have not been logged yet.
   */
  private boolean flipFlop;

  /**
   * Counter values at the previous rate computation; each rate is taken from the difference
   * against these.
   */
  private long oldnbLocalEventInput = 0;
  private long oldnbLocalEventOutput = 0;
  private long oldnbRemoteEventInput = 0;
  private long oldnbRemoteEventOutput = 0;

  private long initialTime;
  private long arrivalTime;
  private int diffTime;

  public ChannelStats(boolean displayStats)
  {
    displayStatistics = displayStats;
    clearStats();
  }

  /**
   * Returns A - B folded into the signed 32-bit range; e.g. A = 5, B = 4294967295 gives
   * -4294967290, which is below the range, so 4294967296 is added and the result is 6.
   */
  public final static int diff32(long A, long B)
  {
    long diff = A - B;
    if (diff > 2147483648l) diff -= 4294967296l;
    else if (diff < -2147483648l) diff += 4294967296l;
    return (int) diff;
  }

  public void clearStats()
  {
    nbLocalEventInput = 0;
    nbLocalEventOutput = 0;
    nbRemoteEventInput = 0;
    nbRemoteEventOutput = 0;

    nbRefusedEventLocal = 0;
    nbRefusedEventRemote = 0;

    oldnbLocalEventInput = 0;
    oldnbLocalEventOutput = 0;
    oldnbRemoteEventInput = 0;
    oldnbRemoteEventOutput = 0;

    initialTime = System.currentTimeMillis();
    flipFlop = false;
  }

  private synchronized void computeLocalRate()
  {
    eventRateInputLocal = diff32(nbLocalEventInput,
        oldnbLocalEventInput);
    oldnbLocalEventInput = nbLocalEventInput;
    // Shifting right by 8 divides the growth by 256, turning a count over a window of about 256 s
    // into events per second; e.g. 5120 events gives 20.
    eventRateInputLocal = eventRateInputLocal >> 8;

    eventRateOutputLocal = diff32(nbLocalEventOutput,
        oldnbLocalEventOutput);
    oldnbLocalEventOutput = nbLocalEventOutput;
    eventRateOutputLocal = eventRateOutputLocal >> 8;
  }

  private synchronized void computeRemoteRate()
  {
    eventRateInputRemote = diff32(nbRemoteEventInput,
        oldnbRemoteEventInput);
    oldnbRemoteEventInput = nbRemoteEventInput;
    eventRateInputRemote = eventRateInputRemote >> 8;

    eventRateOutputRemote = diff32(nbRemoteEventOutput,
        oldnbRemoteEventOutput);
    oldnbRemoteEventOutput = nbRemoteEventOutput;
    eventRateOutputRemote = eventRateOutputRemote >> 8;
  }

  /** Recomputes the local and remote event rates once more than
   * 256 seconds have elapsed since the last computation.
   */
  public void computeEventRate()
  {
    arrivalTime = System.currentTimeMillis();
    diffTime = diff32(arrivalTime, initialTime);
    if (diffTime > 256000)
    {
      flipFlop = true;
      initialTime = arrivalTime;
      computeLocalRate();
      computeRemoteRate();
    }
  }

  public synchronized String toString()
  {
    return
        new StringBuffer("\nLocal In Event Rate /s:").
        append(eventRateInputLocal).append("\nLocal Out Event Rate /s:").
        append(eventRateOutputLocal).append("\nRemote In Event Rate /s:").
        append(eventRateInputRemote).append("\nRemote Out Event Rate /s:").
        append(eventRateOutputRemote).
        append("\nNumber of events refused local:").
        append(nbRefusedEventLocal).
        append("\nNumber of events refused remote:").
        append(nbRefusedEventRemote).toString();
  }

  public void display()
  {
    if (displayStatistics && flipFlop)
    {
      flipFlop = false;
      cat.info(toString());
    }
  }
}

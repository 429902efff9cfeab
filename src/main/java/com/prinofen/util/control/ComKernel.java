package com.prinofen.util.control;

import com.prinofen.util.misc.TTimer;
import com.prinofen.util.misc.Tick;
import com.zentevo.data.IMultiData;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * The polling kernel of the devices sharing one base rate. A timer ticks every base rate; rate
 * r (1 to the rate number) is polled by its own thread on every r-th tick. Polling a device at a
 * rate sends each of its optimized messages through the device's driver and hands the response
 * to the device; a driver failure gives its controls bad quality, an online update of the
 * application reconnects the device, a signature mismatch gives its controls bad quality.
 */
public class ComKernel implements IComKernel
{
    private final static Category cat = Category.getInstance(ComKernel.class.getName());

    /** The kernels by base rate */
    private static final HashMap kernels = new HashMap();

    private final int mBaseRate;
    private int mRateNumber = 0;
    private TTimer mTimer = null;
    /** The registered devices, as Entry */
    private final Vector mDevices = new Vector();

    /**
     * A registered device with its rate number and its statistics per rate.
     */
    private class Entry
    {
        IDevice device;
        int rateNumber;
        long[] requests;
        long[] errors;
        long[] lastCycle;

        Entry( IDevice device, int rateNumber )
        {
            this.device = device;
            this.rateNumber = rateNumber;
            // The arrays get rateNumber + 1 slots so rate r indexes them directly; slot 0 is
            // unused.
            requests = new long[rateNumber + 1];
            errors = new long[rateNumber + 1];
            lastCycle = new long[rateNumber + 1];
        }
    }

    /**
     * The thread polling one rate on the ticks of the timer.
     */
    private class Poller extends Thread
    {
        private final Tick mTick = new Tick();
        private final int mRate;

        Poller( int rate )
        {
            // For example "ComKernel 100x3" for base 100 ms, rate 3, polled every 300 ms.
            super("ComKernel " + mBaseRate + "x" + rate);
            mRate = rate;
            // Daemon threads, so the pollers do not keep the VM alive.
            setDaemon(true);
        }

        public void run( )
        {
            while (true)
            {
                try
                {
                    // ticks missed during a long cycle are dropped
                    mTick.waitFor();
                }
                catch (Exception e)
                {
                    // A failed wait ends this rate's thread for good. No new poller replaces it,
                    // because mRateNumber already counts it.
                    cat.error("ComKernel rate " + mRate + " stopped: " + e);
                    return;
                }
                // The poll runs on this thread, so a long cycle delays only this rate.
                pollRate(mRate);
            }
        }
    }

    /**
     * Returns the kernel of a base rate, created on the first call.
     * @param baseRate the base period in ms
     * @return the kernel
     */
    public static synchronized IComKernel getDefaultComKernel( int baseRate )
    {
        // The method is synchronized, so two callers asking for the same base rate get the same
        // kernel.
        Integer key = Integer.valueOf(baseRate);
        ComKernel kernel = (ComKernel) kernels.get(key);
        if (kernel == null)
        {
            kernel = new ComKernel(baseRate);
            kernels.put(key, kernel);
        }
        return kernel;
    }

    private ComKernel( int baseRate )
    {
        mBaseRate = baseRate;
    }

    /**
     * Registers a device and starts polling its rates. Its rate number is the RATE_NUMBER of
     * the "Device" entry of its configuration.
     */
    public synchronized void addDevice( IDevice dev )
    {
        // A device already registered is ignored; its rate number is not reread.
        for (int i = 0; i < mDevices.size(); i++)
        {
            if (((Entry) mDevices.elementAt(i)).device == dev) return;
        }
        IMultiData conf = dev.getConfParam();
        IMultiData devConf = (conf == null) ? null : (IMultiData) conf.getData(Device.DEVICE);
        // Without a configuration or a "Device" entry the rate number is 0. The device is kept but
        // never polled, as rates start at 1.
        int rateNumber = (devConf == null) ? 0 : devConf.getInt("RATE_NUMBER");
        mDevices.addElement(new Entry(dev, rateNumber));

        // The timer is made once per kernel, on the first device.
        if (mTimer == null)
        {
            mTimer = new TTimer(mBaseRate);
            mTimer.setDaemon(true);
        }
        // Pollers are only added, up to the highest rate number of any device. A device with 2
        // rates, then one with 4, start pollers 1-2, then 3-4.
        while (mRateNumber < rateNumber)
        {
            mRateNumber++;
            Poller poller = new Poller(mRateNumber);
            mTimer.addListener(poller.mTick, mRateNumber);
            poller.start();
        }
        // A thread can be started once only; a second start would throw
        // IllegalThreadStateException.
        if (!mTimer.isAlive()) mTimer.start();
        if (cat.isInfoEnabled())
            cat.info("ComKernel " + mBaseRate + " ms: device " + dev.getAddress() + " polled at " + rateNumber + " rates");
    }

    public String[][] getStatistics( )
    {
        // A snapshot, so devices added meanwhile do not disturb the loop.
        Object[] entries = mDevices.toArray();
        Vector rows = new Vector();
        for (int i = 0; i < entries.length; i++)
        {
            Entry entry = (Entry) entries[i];
            // Same lock as poll: a row's counters come from one finished state, and this waits for
            // a running poll of that device.
            synchronized (entry)
            {
                for (int r = 1; r <= entry.rateNumber; r++)
                {
                    rows.addElement(new String[] {
                        entry.device.getAddress(),
                        String.valueOf(mBaseRate * r),
                        String.valueOf(entry.requests[r]),
                        String.valueOf(entry.errors[r]),
                        String.valueOf(entry.lastCycle[r]) });
                }
            }
        }
        return (String[][]) rows.toArray(new String[0][]);
    }

    public int getBaseRate( )
    {
        return mBaseRate;
    }

    public synchronized int getRateNumber( )
    {
        return mRateNumber;
    }

    /**
     * Polls every device having the rate.
     */
    private void pollRate( int rate )
    {
        // A snapshot; a device added during the loop is polled from the next tick.
        Object[] entries = mDevices.toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Entry entry = (Entry) entries[i];
            if (rate <= entry.rateNumber) poll(entry, rate);
        }
    }

    /**
     * Sends the messages of one device at one rate, one device exchange at a time.
     */
    private void poll( Entry entry, int rate )
    {
        IDevice dev = entry.device;
        // The pollers of different rates of one device take turns on this lock, one exchange at a
        // time. A slow rate delays that device's other rates.
        synchronized (entry)
        {
            // The start time is taken after the lock is held, so lastCycle leaves out the wait.
            long start = System.currentTimeMillis();
            OptimizedMessage[] messages;
            try
            {
                messages = dev.getOptimizedList(rate);
            }
            catch (Exception e)
            {
                // This path and the null list below leave lastCycle unchanged.
                entry.errors[rate]++;
                cat.error("ComKernel: no messages for " + dev.getAddress() + " at rate " + rate, e);
                return;
            }
            if (messages == null) return;

            for (int i = 0; i < messages.length; i++)
            {
                OptimizedMessage om = messages[i];
                IMessage msg = om.getMessage();
                try
                {
                    dev.getDriver().SendReceive(dev.getHandle(), msg, dev.getTimeOut());
                    // Counts only exchanges that returned; failures go to errors.
                    entry.requests[rate]++;
                    dev.updateValues(om, msg.getResponse(), msg.getResponseLen());
                }
                catch (DriverException e)
                {
                    // the link is down: the other messages would fail the same way
                    entry.errors[rate]++;
                    cat.error("ComKernel: " + dev.getAddress() + " " + e.getMessage());
                    dev.CommError(e.getMessage());
                    break;
                }
                catch (ProtocolException e)
                {
                    entry.errors[rate]++;
                    // After a reconnect, or a failed one, the rest of the cycle is skipped.
                    if (e.getStatus() == ProtocolException.ONLINE_UPDATE)
                    {
                        cat.info("ComKernel: " + dev.getAddress() + " application changed, reconnecting");
                        try
                        {
                            dev.resetConnection();
                        }
                        catch (Exception e2)
                        {
                            cat.error("ComKernel: " + dev.getAddress() + " reconnection failed", e2);
                            dev.CommError(e2.getMessage());
                        }
                        break;
                    }
                    if (e.getStatus() == ProtocolException.BAD_SIGNATURE)
                    {
                        dev.signatureError(e.getMessage());
                        break;
                    }
                    // Any other protocol error marks only this message's controls bad, and the
                    // cycle goes on with the next message.
                    dev.getProtocol().PublishBadQuality(e.getMessage(), om);
                }
                catch (Exception e)
                {
                    entry.errors[rate]++;
                    cat.error("ComKernel: " + dev.getAddress() + " poll failed", e);
                    // String.valueOf turns a null message into "null".
                    dev.CommError(String.valueOf(e.getMessage()));
                    break;
                }
            }
            // The duration is also recorded after a break.
            entry.lastCycle[rate] = System.currentTimeMillis() - start;
        }
    }
}

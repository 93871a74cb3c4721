package com.ixvetro.crypto;

/**
 * This class provides one source of entropy.
 * <br>This class uses the time it takes for the cpu to repeatedly loop to produce a stream of blocks of random bytes. 
 * Intuitively, this time is subject to variations in system and network activity, 
 * and hence is a good source of entropy. 
 * You should be sure to run several tests against 
 * it yourself before using it as a seed for truly important applications.
 * <br>As an EntropySource, this class can be used in several ways. It extends the EntropySource class, 
 * so you can get it into a byte[] through generateBytes().
 *
 */
public class SpinnerEntropySource extends EntropySource implements Runnable
{
    private int count;
    /**
     * The flag is volatile so that the spinner thread sees the stop request written by the
     * sampling thread.
     */
    private volatile boolean stop;
    private int sleepTime;
    private final static int DEFAULT_SLEEP_TIME=100;
    public SpinnerEntropySource() { this(DEFAULT_SLEEP_TIME); }
    public SpinnerEntropySource(int sTime) { setSleepTime(sTime); }

    public synchronized void setSleepTime(int sTime)
    {
        // The sleep time has to be at least 1 ms so that the spinner gets a nonzero window to
        // count in.
        if( sTime<1 ) { throw new IllegalArgumentException("sleepTime="+sTime); }
        sleepTime=sTime;
    }

    public int getSleepTime() { return sleepTime; }

    /**
     * For EntropySource thread safety
     */
    public synchronized byte generateByte()
    { return (byte)(getCount()%256); }

    /**
     * For EntropySource thread safety
     * @return int
     */
    private synchronized int getCount()
    {
        Thread thread=new Thread(this);
        // stop and count are reset before start, so a fresh thread never sees a stale stop flag
        // from the previous sample.
        stop=false;
        count=0;
        thread.start();

        // Let the spinner thread count for sleepTime milliseconds
        try{ Thread.sleep(sleepTime); }
        catch(InterruptedException ie) { }

        stop=true;
        // The join is retried until the spinner has ended, so count is final and no longer being
        // written when it is read.
        do {
            try { thread.join(); }
            catch(InterruptedException ie) {}
        } while( thread.isAlive() );
        return count;
    }

    public void run()
    {
        while( !stop )
        {
            count++;
            Thread.yield();
        }
    }

    public void clear(){}

    public String toString()
    { return "{ sleepTime = "+sleepTime+" }"; }
}

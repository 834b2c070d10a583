package com.cynorix.mw.messaging.tpfimpl;

/**
 * This class provides the Timer functionality.
 * <p>
 * Each Timer object is a daemon Thread that can be used to execute a callback
 * either one time or repeatedly (periodically). A Timer is associated with a
 * target object that must implement the TimerInterface interface. The timerPop
 * method of the TimerInterface is called each time the timer expires, unless
 * terminate() has been called.
 * <p>
 * A REPEAT timer produces expirations whose nominal interval between expirations
 * is the value passed to the constructor when the timer is created.
 * <p>
 * A ONCE timer stops after its first expiration.
 * <p>
 * In the REPEAT mode, the timer thread is terminated after a call to terminate.
 * Be sure to call terminate() to free system resources.
 * <p>
 * The events and data flow are
 * <p>
 * <OL><LI>A target object implementing TimerInterface is constructed.
 * <LI>A Timer object is constructed. It is passed the target
 * object and the timer interval.
 * <LI>The timer's start() method is called to start the timer.
 * <LI>The target's timerPop() method is called with the Timer as
 * an argument each time the timer expires. </OL>
 * @see com.cynorix.mw.messaging.tpfimpl.TimerInterface
 */
public class Timer extends Thread {

    /** A ONCE timer runs as a one-shot timer.  It stops after its first expiration. */
    public static final int ONCE = 0;

    /** A REPEAT timer produces repeated expirations at the timer interval. */
    public static final int REPEAT = 1;

    /** The object whose timerPop() method is called when the timer expires. */
    private TimerInterface target;

    /** The timer interval in milliseconds. */
    private int interval;

    /** The repeat flag. */
    private boolean repeat;

    /** The flag for termination of the thread. */
    private volatile boolean running;


    /**
     * Constructs a REPEAT timer that expires once each
     * <B>milliSeconds</B> milliseconds.
     *
     * @param tiH object whose timerPop() method is called when the timer expires.
     * @param milliSeconds the interval in milliseconds.
     */
    public Timer(TimerInterface tiH, int milliSeconds) {
        target = tiH;
        interval = milliSeconds;
        // A daemon timer thread does not keep the JVM alive. setDaemon must be called before
        // start(), which is why it is done in the constructor.
        setDaemon(true);
        repeat = true;
        running = true;
    }


    /**
     * Constructs either a REPEAT or a ONCE timer that expires after each
     * <B>milliSeconds</B> milliseconds.
     *
     * @param tiH object whose timerPop() method is called when the timer expires.
     * @param milliSeconds the interval in milliseconds.
     * @param mode A REPEAT timer produces repeated expirations at the timer interval.
     * A ONCE timer stops after its first expiration.
     * Default mode is ONCE if mode is not explicitly REPEAT here.
     */
    public Timer(TimerInterface tiH, int milliSeconds, int mode) {
        target = tiH;
        interval = milliSeconds;
        setDaemon(true);
        // Any mode other than REPEAT, not only ONCE, leaves repeat false and gives a one-shot
        // timer.
        if (mode == REPEAT) {
            repeat = true;
        }
        running = true;
    }


    /**
     * Sleeps for the specified interval and then expires. In the REPEAT mode,
     * the timer continues looping, producing expirations at the timer interval
     * until it is terminated.  Each expiration causes invocation of the target
     * object's timerPop() method.<P>
     * In the ONCE mode, the thread returns after the first expiration.
     */
    public void run() {
        do {
            try {
                // The interval must not be negative, since sleep then throws
                // IllegalArgumentException and the thread ends. Zero makes timerPop fire back to
                // back.
                sleep(interval);
            } catch (InterruptedException e) {
            }
            // An interrupt ends the sleep early, and this flag alone decides what follows. So
            // terminate() during the sleep skips the callback, while an interrupt from anything
            // else just fires timerPop early.
            if (!running) {
                return;
            }
            // The next sleep starts only after timerPop returns, so the real period is the
            // interval plus the callback time. An exception thrown here ends the thread and all
            // later expirations.
            target.timerPop(this);
        } while (repeat);
    }


    /**
     * Stops the timer Thread.<P>
     * Note: If the timer is running in REPEAT mode, make sure to call terminate()
     * to ensure that system resources are freed. If terminate() is called before
     * the timer has expired, the timer thread returns from the 'run()' method
     * without invoking the 'timerPop()' method.
     */
    public void terminate() {
        // running is volatile so the timer thread sees this write, and it is set before
        // interrupt() so the woken thread already reads false. A call during timerPop leaves the
        // interrupt pending, so the next sleep throws at once and run() returns.
        running = false; // set flag to stop the timer thread
        interrupt(); // interrupt in case we are sleeping
    }

}

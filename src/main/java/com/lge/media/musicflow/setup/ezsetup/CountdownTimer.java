/*
 * Runs a repeating tick loop on the Handler's own Looper, either counting down from a timeout in
 * seconds or counting up from zero. start() posts one message for the chosen mode. handleMessage
 * calls the listener and re-posts the same message after intervalMillis. The loop runs until the
 * listener is missing, a count down reaches zero, or cancelTicks() clears the queue. For a count
 * down, reset() must run before start(), because timeMillis otherwise begins at 0 and the first
 * message finishes at once.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CountdownTimer extends Handler {

    /**
     * Callback that receives each tick's time in milliseconds and, for a count down only, the end
     * of the count.
     */
    interface TickListener {
        void onTick(long millis);
        void onFinished();
    }

    private TickListener listener;
    private int mode = 1;     // [option] 0: count down, 1: count up
    private volatile int timeoutSeconds;
    private volatile long intervalMillis = 1000;
    private volatile long timeMillis = 0;

    private volatile boolean paused = false;

    /**
     * Binds the handler to the calling thread's Looper, so the timer must be created on a thread
     * that has one, and every tick is delivered on that thread.
     */
    private CountdownTimer() {
        super(Looper.myLooper());
    }

    public CountdownTimer(TickListener listener, int mode, int timeoutSeconds, long intervalMillis) {
        this();
        this.listener = listener;
        this.mode = mode;
        this.timeoutSeconds = timeoutSeconds;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Count-up timer: mode is fixed at 1 and no timeout is used.
     */
    public CountdownTimer(TickListener listener, long intervalMillis) {
        this();
        this.listener = listener;
        this.mode = 1;
        this.intervalMillis = intervalMillis;
    }

    /**
     * Reports the current elapsed time and then advances it, so with a 1000 ms interval the ticks
     * are 0, 1000, 2000 and so on. Returning false when there is no listener stops the loop.
     */
    private boolean notifyElapsed() {
        if (listener != null) {
            listener.onTick(timeMillis);
            timeMillis += intervalMillis;
            return true;

        }

        return false;
    }

    /**
     * Reports the remaining time and then lowers it. With a 3 s timeout and a 1000 ms interval the
     * ticks are 3000, 2000 and 1000; the next message sees 0 and calls onFinished. Starting from
     * 1000 with a 700 ms interval gives ticks of 1000 and 300, and then -400 finishes the count.
     */
    private boolean tickCountdown() {
        if (listener != null) {
            if (timeMillis <= 0) {
                listener.onFinished();
                // Clears any other queued tick so that none arrives after onFinished.
                cancelTicks();
                return false;

            } else {
                listener.onTick(timeMillis);
                timeMillis -= intervalMillis;
                return true;
            }
        }

        return false;
    }

    /**
     * Message code 101 drives counting down and 102 drives counting up; any other mode posts
     * nothing.
     */
    public void start() {
        paused = false;

        switch (mode) {
            case 0:
                sendEmptyMessage(101);
                break;

            case 1:
                sendEmptyMessage(102);
                break;

            default:
                break;
        }
    }

    /**
     * The time is reset for the new mode before restarting, and reset removes the pending message
     * of a running loop, so only one loop runs afterwards.
     */
    public void configure(int newMode, int newTimeoutSeconds, long newIntervalMillis) {
        mode = newMode;
        timeoutSeconds = newTimeoutSeconds;
        intervalMillis = newIntervalMillis;
        reset();
        start();
    }

    /**
     * Removes every pending message of this handler, which stops the loop; when there is no
     * listener, nothing is removed.
     */
    public void cancelTicks() {
        if (listener != null) {
            removeCallbacksAndMessages(null);
        }
    }

    public void reset() {
        cancelTicks();
        paused = false;

        switch (mode) {
            case 0:
                timeMillis = (timeoutSeconds * 1000);
                break;

            case 1:
                timeMillis = 0;
                break;

            default:
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // While paused, the same message is re-posted after one interval without ticking or
        // changing the time, so the count resumes where it stopped.
        if (paused) {
            sendEmptyMessageDelayed(msg.what, intervalMillis);

        } else {
            switch (msg.what) {
                case 101:
                    if (tickCountdown()) {
                        sendEmptyMessageDelayed(101, intervalMillis);
                    }
                    break;

                case 102:
                    if (notifyElapsed())
                        sendEmptyMessageDelayed(102, intervalMillis);
                    else
                        return;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        if (mode == 0)
            return String.format("[COUNT DOWN] interval: %d, time out: %d, remaining time: %d",
                    intervalMillis, timeoutSeconds * 1000, timeMillis);
        else
            return String.format("[COUNT UP  ] interval: %d, elapsed time: %d",
                    intervalMillis, timeMillis);
    }
}

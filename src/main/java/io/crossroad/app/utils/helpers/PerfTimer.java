/*
 * Measures wall-clock milliseconds between start and stop and logs them, tagged by an optional
 * flag.
 */
package io.crossroad.app.utils.helpers;

import io.crossroad.app.utils.Logger;

/**
 * Simple performance timer
 *
 */
public class PerfTimer {
    /**
     * Set at construction, so calling stop without start measures from when the timer was created.
     */
    private long _startTime = System.currentTimeMillis();
    private long _stopTime = _startTime;
    private long _timeBetween = 0;
    private String _flag;

    public PerfTimer(String flag)
    {
        _flag = flag;
    }
    public PerfTimer()
    {
        _flag = "";
    }

    public void start() {
        _startTime = System.currentTimeMillis();
    }

    public void stop() {
        _stopTime = System.currentTimeMillis();
        _timeBetween = _stopTime - _startTime;
    }

    public String getExecTime()
    {
        // Reads "0" until stop has been called.
        return "" + _timeBetween;
    }

    public void log()
    {
        if ("".equals(_flag))
            Logger.l("Exec time = " + _timeBetween);
        else
            Logger.l(_flag + " exec time = " + _timeBetween + "ms");
    }
}

/*
 * Runs a queue of StepRunner objects one after another on a background thread started by go. Each
 * step's run() is called once. The thread then polls every 10 ms until the step reports done and
 * its minimum delay has passed, and moves on to the next step. When the queue empties, the thread
 * calls the callback and sets the done flag. stop clears the queue under the adapter's monitor,
 * ends the loop and waits for the thread to finish.
 */
package kr.pridabex.common;

import java.util.ArrayList;

public class StepRunAdapter {
    public static final String TAG = "StepRunAdapter";
    /**
     * Default minimum time, in ms, that each step occupies.
     */
    private static final long MINDELAY_MS = 10;

    private volatile boolean _done = false;
    private volatile boolean _running = false;
    private Thread _thread = null;
    private ArrayList<StepRunner> _steps = new ArrayList<>();
    private StepRunner _stepRunner = null;

    public interface OnDoneCallback {
        public void onDone(Object obj);
    }

    public abstract static class StepRunner {
        private long minDelay = MINDELAY_MS;
        /**
         * Starts true, so a step whose run() finishes its work synchronously ends once its minimum
         * delay passes. A step that needs longer must clear the flag no later than inside run(),
         * because the flag is checked right after run() returns, and must set it again when
         * finished.
         */
        private volatile boolean stepDone = true;

        public long getMinDelay() {
            return minDelay;
        }

        public void setMinDelay(long minDelay) {
            this.minDelay = minDelay;
        }

        public boolean isDone() {
            return stepDone;
        }

        public void setDone() {
            this.stepDone = true;
        }

        public void setDone(boolean stepDone) {
            this.stepDone = stepDone;
        }

        public void run() { }
    }

    public StepRunAdapter() {
        _done = false;
    }

    /**
     * Steps run in the order they are added.
     */
    public void add(StepRunner... steps) {
        for(StepRunner stepRunner:steps) {
            _steps.add(stepRunner);
        }
    }

    public boolean isDone() {
        return _done;
    }
    public boolean isRunning() {
        return _running;
    }

    /**
     * Returns null once the loop has ended, even if a step object is still held.
     */
    public StepRunner getRunningStepRunner() {
        if(!isRunning())
            return null;
        else
            return _stepRunner;
    }

    public void go(StepRunAdapter.OnDoneCallback cb, Object objPar) {

        _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty queue returns at once: no callback is made, and isDone stays false.
                if(_steps.size() == 0)
                    return;

                long stepStartTime = 0;
                long minDelay = MINDELAY_MS;

                _stepRunner = null;
                _running = true;

                while(_running) {
                    if (_stepRunner == null) {
                        // Locked against stop(), which clears the queue, possibly since the last check.
                        synchronized (StepRunAdapter.this) {
                            if (_steps.isEmpty())
                                break;
                            _stepRunner = _steps.get(0);
                            _steps.remove(0);
                        }
                        // Timed before run(), so time spent inside run() counts towards the
                        // minimum delay.
                        stepStartTime = System.currentTimeMillis();
                        _stepRunner.run();
                        minDelay = _stepRunner.getMinDelay();
                    }

                    // move to the next step once the minimum delay has passed and the step is done
                    long checkTime = System.currentTimeMillis();
                    // Elapsed time must exceed minDelay, not equal it. A default step that
                    // finishes in run() at time 0 fails the check at 0, may fail again at about 10
                    // ms, and advances on the next check after that.
                    if ((checkTime - stepStartTime) > minDelay && _stepRunner.isDone()) {
                        _stepRunner = null;
                        // When steps remain, the loop takes the next one immediately without
                        // sleeping.
                        if (_steps.size() == 0) {
                            _running = false;
                            break;
                        }
                    }

                    // Sleeps only while waiting on the current step.
                    if (_stepRunner != null) {
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                }

                // Runs on the worker thread, and also runs after stop has ended the loop.
                if (cb != null) {
                    cb.onDone(objPar);
                }
                // Set after the callback, so isDone turns true only once onDone has returned.
                _done = true;
            }
        });
        _thread.start();
    }

    public void pause() {
    }

    public void resume() {

    }

    /**
     * Holding the lock keeps the worker from taking a step between the flag being cleared and the
     * queue being emptied. The worker exits at its next loop check, within about one 10 ms sleep,
     * and join blocks the caller until the callback has run.
     */
    public void stop() {
        synchronized (StepRunAdapter.this) {
            _running = false;
            _steps.clear();
        }

        if (_thread != null) {
            try {
                _thread.join();
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }
}

package com.caltavia.androidmagicball.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class listens for shakes.
 */
public class ShakeListener implements SensorEventListener {

    /**
     * Some constants that should be customized to meet your app's needs.
     */
    private static final int FORCE_THRESHOLD = 1700; //change this value to set the threshold at which a "shake" threshold is detected
    /**
     * Readings less than 130 ms after the last processed one are ignored, so speed is always
     * measured over more than 130 ms.
     */
    private static final int TIME_THRESHOLD = 130;
    /**
     * If more than 500 ms pass without a counted iteration, the next reading starts the count
     * again from zero.
     */
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_FINISH_TIMEOUT = 500;  //timeout to determine whether the user has finished shaking
    /**
     * A new finished shake is only scheduled when more than 2000 ms have passed since the previous
     * finish.
     */
    private static final int SHAKE_DURATION = 2000;
    /**
     * At least three counted iterations are needed before a finished shake is scheduled.
     */
    private static final int MIN_SHAKE_COUNT = 3;

    /** The listener that is notified about every shake iteration and about the finished shake (triggered by {@link ShakeListener#shakeFinishThread}) */
    private OnShakeListener mShakeListener;

    /**
     * The last accelerometer readings and their time, used to compute the shake speed.
     */
    // time of the last processed reading
    private long mLastTime;
    /**
     * mLastTime starts at 0, so the first reading has a huge time gap and near-zero speed; it only
     * seeds these values.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;

    /** system sensor manager */
    private SensorManager mSensorMgr;
    private Sensor mAccelerometer;
    private Context mContext;

    /** a counter to store the amount of consecutive shake iterations */
    private volatile int mShakeCount = 0;

    /** time when the last full shake was finished */
    private volatile long mLastShake;

    /** used to determine the start and finish of the shake */
    private volatile long mLastShakeIterationTime;

    /** waits until the user has stopped shaking and then reports the finished shake */
    private volatile Thread shakeFinishThread = null;

    public interface OnShakeListener {
        void onShakeIteration();

        void onShakeFinish();
    }

    public ShakeListener(Context context) {
        mContext = context;
        mSensorMgr = (SensorManager) mContext.getSystemService(
                Context.SENSOR_SERVICE);
        // Without a sensor manager, mAccelerometer stays null and resume and pause do nothing.
        if (mSensorMgr == null) {
            return;
        }

        mAccelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    public void resume() {
        if (mSensorMgr == null) {
            return;
        }


        boolean supported = mSensorMgr.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_GAME);

    if (!supported) {
                mSensorMgr.unregisterListener(this);
            }
    }

    public void pause() {
        if (mSensorMgr != null) {
            mSensorMgr.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        long now = System.currentTimeMillis();

        //if the shake has timed out, reset the shake counter
        if (now - mLastShakeIterationTime > SHAKE_TIMEOUT) {
            mShakeCount = 0;
        }

        if ((now - mLastTime) > TIME_THRESHOLD) {
            long diff = now - mLastTime;
            // Distance between readings divided by elapsed ms, times 10000. Example: a change of
            // 25 over 130 ms gives 25 / 130 * 10000 ≈ 1923, which counts as a shake.
            float speed = (float) Math.sqrt(sqr(event.values[0] - mLastX) + sqr(event.values[1] - mLastY) + sqr(event.values[2] - mLastZ)) / diff * 10000;
            if (speed > FORCE_THRESHOLD) {

                mShakeCount++;
                mShakeListener.onShakeIteration();
                // The finish is scheduled only once enough iterations are counted and the previous
                // finish is old enough.
                if (mShakeCount >= MIN_SHAKE_COUNT && now - mLastShake > SHAKE_DURATION) {
                    processShakeFinish(now);
                }
                // Updated on every counted iteration, so the finish thread keeps waiting while
                // shaking goes on.
                mLastShakeIterationTime = now;
            }

            // Last values change only when a reading is processed, so skipped readings never
            // shorten the next interval.
            mLastTime = now;
            mLastX = event.values[0];
            mLastY = event.values[1];
            mLastZ = event.values[2];
        }
    }

    /**
     * Starts at most one waiting thread. It checks every 100 ms and finishes once 500 ms pass with
     * no iteration, then resets the count and records mLastShake. onShakeFinish runs on this
     * background thread.
     */
    private void processShakeFinish(final long now) {

        //start the thread only if no shake sequence is expected yet
        if (shakeFinishThread == null) {
            shakeFinishThread = new Thread() {
                public void run() {
                    long currentTime;
                    do {
                        try {
                            //check every 100 ms if the next iteration has happened
                            sleep(100);
                        } catch (InterruptedException e) {
                            //no action.
                        }
                        currentTime = System.currentTimeMillis();
                    } while (currentTime - mLastShakeIterationTime < SHAKE_FINISH_TIMEOUT);
                    mLastShake = currentTime;
                    mShakeCount = 0;
                    if (mShakeListener != null) {
                        mShakeListener.onShakeFinish();
                    }
                    // Clearing the reference lets a later shake start a new waiting thread.
                    shakeFinishThread = null;
                }
            };
            shakeFinishThread.start();
        }
    }

    private float sqr(float value) {
        return value * value;
    }
}

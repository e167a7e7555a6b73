package com.fujitsu.mobilephone.fpedometer;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the Fujitsu pedometer SDK of Fujitsu devices: supported only when
 * Build.MANUFACTURER is "FUJITSU". The two public static fields stand for the device's pedometer
 * switch and its step counter.
 */
public class Pedometer {

    public enum PedometerState { PEDOMETER_ON, PEDOMETER_OFF }

    public static PedometerState state = PedometerState.PEDOMETER_OFF;
    public static long step = 0;

    public static Pedometer createInstance(Context context) {
        return new Pedometer();
    }

    public boolean isSupportedPedometer() {
        return "FUJITSU".equals(Build.MANUFACTURER);
    }

    public PedometerState getPedometerState() {
        return state;
    }

    public long getStep() {
        return step;
    }
}

package com.nokia.mid.ui;

/**
 * Stand-in for the phone's own Nokia UI API, which no registry serves. There is no vibrator here,
 * so starting and stopping it does nothing.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}

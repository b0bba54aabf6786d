/*
 * Start and stop contract that BleScanner implements and its subclasses fill in.
 */
package com.lge.ble.gatt;

public interface ScanListener {
    public void start();
    public void stop();
}

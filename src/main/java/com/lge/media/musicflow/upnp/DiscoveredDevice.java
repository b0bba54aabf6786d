/*
 * Wraps a jUPnP Device and gives it identity by its UDN, so wrappers for the same device compare
 * equal even when the Device object or its loading state differs.
 */
package com.lge.media.musicflow.upnp;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;

public class DiscoveredDevice {
	private UDN udn;
    private Device device;

    public DiscoveredDevice(Device device) {
        // The UDN is taken once here, and equals and hashCode use only it.
        this.udn = device.getIdentity().getUdn();
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiscoveredDevice that = (DiscoveredDevice) o;

        if (!udn.equals(that.udn)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the display string when no friendly name is set.
        String name = device.getDetails().getFriendlyName() != null 
        	? device.getDetails().getFriendlyName() : device.getDisplayString();
        // Display a little star while the device is being loaded
        return device.isFullyHydrated() ? name : name + " *";
    }
}

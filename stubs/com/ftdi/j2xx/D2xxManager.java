/*
 * Stand-in for FTDI's D2XX driver (which no registry here serves): its device manager, the one
 * instance getInstance(Context) gives. It keeps the registered vendor/product ids, and in
 * ftDevices the open ports (FT_Device); usbManager and permissionIntent are set by
 * updateContext(Context).
 */
package com.ftdi.j2xx;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class D2xxManager {

    /** The UsbManager of the context last given to getInstance() or updateContext(). */
    public static volatile UsbManager usbManager;
    /** Broadcast PendingIntent for the permission request, action packageName + ".USB_PERMISSION". */
    public static volatile PendingIntent permissionIntent;

    private static D2xxManager instance;

    /** The open ports; callers synchronize on it and may replace it. */
    public volatile ArrayList<FT_Device> ftDevices = new ArrayList<>();

    private final Set<Integer> ids = new HashSet<>();

    private D2xxManager() {
    }

    /** The one manager; refreshes usbManager and permissionIntent from context. */
    public static synchronized D2xxManager getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        updateContext(context);
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Sets usbManager and permissionIntent from context. */
    public static void updateContext(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".USB_PERMISSION"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Registers a vendor and product id as an FTDI device. */
    public boolean setVIDPID(int vendorId, int productId) {
        synchronized (ids) {
            ids.add(id(vendorId, productId));
        }
        return true;
    }

    /** True when the device's vendor and product id are registered. */
    public boolean isFtDevice(UsbDevice device) {
        synchronized (ids) {
            // Only ids given to setVIDPID count here, while the D2XX driver also knows FTDI's own
            // vendor and product ids.
            return device != null && ids.contains(id(device.getVendorId(), device.getProductId()));
        }
    }

    /** The port of device in ftDevices, null when none. */
    public FT_Device findDevice(UsbDevice device) {
        ArrayList<FT_Device> ports = ftDevices;
        synchronized (ports) {
            for (FT_Device port : ports) {
                if (port.device.equals(device)) {
                    return port;
                }
            }
        }
        return null;
    }

    /**
     * The port in ftDevices whose device has serial, opened with context if closed; null when
     * none.
     */
    public FT_Device openBySerialNumber(Context context, String serial, Object params) {
        ArrayList<FT_Device> ports = ftDevices;
        synchronized (ports) {
            for (FT_Device port : ports) {
                if (Objects.equals(serialOf(port.device), serial)) {
                    if (!port.isOpen() && context != null) {
                        port.reopen(context);
                    }
                    return port;
                }
            }
        }
        return null;
    }

    private static String serialOf(UsbDevice device) {
        try {
            return device.getSerialNumber();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int id(int vendorId, int productId) {
        return (vendorId & 0xffff) << 16 | (productId & 0xffff);
    }
}

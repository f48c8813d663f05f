/*
 * Stand-in for FTDI's D2XX driver (which no registry here serves): its device manager, the one
 * instance b(Context) gives. It keeps the registered vendor/product ids, and in a the open ports
 * (c_2); h is the UsbManager and e the USB permission PendingIntent, both set by g(Context).
 */
package c.b.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class b_2 {

    /** The UsbManager of the context last given to b() or g(). */
    public static volatile UsbManager h;
    /** Broadcast PendingIntent for the permission request, action packageName + ".USB_PERMISSION". */
    public static volatile PendingIntent e;

    private static b_2 instance;

    /** The open ports; callers synchronize on it and may replace it. */
    public volatile ArrayList<c_2> a = new ArrayList<>();

    private final Set<Integer> ids = new HashSet<>();

    private b_2() {
    }

    /** The one manager; refreshes h and e from context. */
    public static synchronized b_2 b(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        g(context);
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    /** Sets h and e from context. */
    public static void g(Context context) {
        h = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        e = PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + ".USB_PERMISSION"),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Registers a vendor and product id as an FTDI device. */
    public boolean e(int vendorId, int productId) {
        synchronized (ids) {
            ids.add(id(vendorId, productId));
        }
        return true;
    }

    /** True when the device's vendor and product id are registered. */
    public boolean c(UsbDevice device) {
        synchronized (ids) {
            return device != null && ids.contains(id(device.getVendorId(), device.getProductId()));
        }
    }

    /** The port of device in a, null when none. */
    public c_2 a(UsbDevice device) {
        ArrayList<c_2> ports = a;
        synchronized (ports) {
            for (c_2 port : ports) {
                if (port.device.equals(device)) {
                    return port;
                }
            }
        }
        return null;
    }

    /** The port in a whose device has serial, opened with context if closed; null when none. */
    public c_2 d(Context context, String serial, Object params) {
        ArrayList<c_2> ports = a;
        synchronized (ports) {
            for (c_2 port : ports) {
                if (Objects.equals(serialOf(port.device), serial)) {
                    if (!port.o() && context != null) {
                        port.u(context);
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

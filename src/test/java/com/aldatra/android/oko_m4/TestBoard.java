/*
 * Plug first removes any previous device, then attaches the board to a new device and registers
 * that device with the shadow UsbManager, so the app sees the device and its permission. unplug
 * undoes these steps in reverse and clears the static device, which is shared by all tests; that
 * is why every tearDown calls it. waitFor is how the tests let posted main-looper work run while
 * the app's polling threads work in the background.
 */
package com.aldatra.android.oko_m4;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.function.BooleanSupplier;

import com.aldatra.android.oko_m4.board.StandInBoard;

/**
 * Test helper: plugs a stand-in M4 board (com.aldatra.android.oko_m4.board.StandInBoard) behind an FTDI USB device into
 * Robolectric's UsbManager, grants its permission and unplugs it. Not a test itself.
 */
public final class TestBoard {

    /**
     * A fixed identity used by every plug, so replugging always presents the same name, serial and
     * IDs.
     */
    public static final int VENDOR_ID = 0x0403;
    public static final int PRODUCT_ID = 0x6001;
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    public static final String SERIAL = "M4TEST01";

    /** The device plugged last, null when none. */
    public static UsbDevice device;

    private TestBoard() {
    }

    /** A new M4 board: firmware "123", product "4", the 14 settings at their defaults. */
    public static StandInBoard m4() {
        StandInBoard board = new StandInBoard("123", "4");
        // Parallel to values: 14 registers, with 1S at 30, the steady_state_timeout that the
        // screens show as the default.
        String[] names = {"1T", "2T", "3T", "1S", "2S", "1M", "2M", "1L", "2L", "1F", "2F", "1B", "2B", "1C"};
        int[] values = {1200, 1, 1, 30, 0, 50, 10, 0, 0, 5, 10, 3300, 3500, 24};
        for (int i = 0; i < names.length; i++) {
            board.registers.put(names[i], values[i]);
        }
        return board;
    }

    /** Plugs a new M4 board, with the USB permission granted or not. */
    public static StandInBoard plug(boolean permission) {
        return plug(m4(), permission);
    }

    /** Plugs board behind a new FTDI device (DEVICE_NAME, SERIAL), replacing any plugged one. */
    public static StandInBoard plug(StandInBoard board, boolean permission) {
        if (device != null) {
            // The old device is removed from the shadow and its board detached before a new device
            // takes the same name.
            unplug();
        }
        device = usbDevice(DEVICE_NAME, SERIAL, VENDOR_ID, PRODUCT_ID);
        // The board is attached before the device is registered, so it is in place as soon as the
        // app can see the device.
        StandInBoard.attach(device, board);
        usbManager().addOrUpdateUsbDevice(device, permission);
        return board;
    }

    /** Grants the USB permission for the plugged device. */
    public static void grantPermission() {
        // the shadow keeps a list: granting twice would need two revokes to take it back
        if (!RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).hasPermission(device)) {
            usbManager().addOrUpdateUsbDevice(device, true);
        }
    }

    /** Unplugs the plugged device and its board. */
    public static void unplug() {
        if (device != null) {
            // The device leaves the shadow first, so the app stops seeing it, and only then is its
            // board detached.
            usbManager().removeUsbDevice(device);
            StandInBoard.detach(device);
            device = null;
        }
    }

    /** The shadow of the application's UsbManager. */
    public static ShadowUsbManager usbManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /**
     * A USB device with one configuration holding one vendor-specific interface (id 0) with a bulk
     * IN (0x81) and a bulk OUT (0x02) endpoint. android-all has these constructors public.
     */
    public static UsbDevice usbDevice(String name, String serial, int vendorId, int productId) {
        // Per USB convention, bit 7 of the address marks IN, so 0x81 is IN endpoint 1 and 0x02 is
        // OUT endpoint 2; both carry at most 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // Interface id 0, alternate setting 0, vendor-specific class with subclass and protocol
        // 255.
        UsbInterface usbInterface = new UsbInterface(0, 0, "FT232R", UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 255);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "FTDI", "FT232R USB UART", "6.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(serialReader);
    }

    /** Idles the main looper until the condition holds, for at most 20 s; false on time-out. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The condition is checked after each idle, so work already posted can satisfy it without
        // a sleep; the 50 ms sleep lets background threads advance between checks, and an
        // interrupt ends the wait as a time-out.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}

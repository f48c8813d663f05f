/*
 * Stand-in for FTDI's D2XX driver (which no registry here serves): its device, one open port of an
 * FTDI chip. Opened through the UsbManager into h, with the interface claimed; g is a UsbRequest
 * initialized on h, so that h.requestWait() gives it back, whose queue(ByteBuffer, int) hands the
 * written bytes to the board plugged into the device (StandInBoard) and puts the board's reply into
 * this port's receive buffer, read with e() and r().
 */
package c.b.a;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class c_2 {

    /** Read-thread state of the driver: l a flag, k a semaphore released for each write. */
    public static class ReadState {
        public volatile boolean l;
        public final Semaphore k = new Semaphore(0);
    }

    /** The connection of the last open, kept after close. */
    public volatile UsbDeviceConnection h;
    /** The write request, initialized on h. */
    public volatile UsbRequest g;
    /** The claimed interface's number. */
    public int q;
    public final ReadState i = new ReadState();

    final UsbDevice device;
    private final UsbInterface usbInterface;
    private volatile UsbManager usbManager;
    private volatile boolean open;
    private volatile int baudRate = 9600;
    private final Object lock = new Object();
    /** Received bytes not read yet. */
    private byte[] received = new byte[0];

    public c_2(Context context, UsbManager usbManager, UsbDevice device, UsbInterface usbInterface) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
        this.q = usbInterface.getId();
        open();
    }

    /** True while open. */
    public boolean o() {
        return open;
    }

    /** Closes the port; it stays in the manager's list and can be reopened. */
    public void a() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
            received = new byte[0];
            try {
                if (g != null) {
                    g.close();
                }
                h.releaseInterface(usbInterface);
                h.close();
            } catch (RuntimeException e) {
                // closing a connection that is gone already
            }
        }
    }

    /** Reopens the port with context, when closed. */
    public void u(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            usbManager = manager;
        }
        open();
    }

    /** Purges the receive buffer (bit 1 of flags) ; the transmit side keeps nothing. */
    public boolean p(byte flags) {
        if ((flags & 1) != 0) {
            synchronized (lock) {
                received = new byte[0];
            }
        }
        return open;
    }

    /** Sets the baud rate. */
    public boolean s(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    /** The number of received bytes waiting. */
    public int e() {
        synchronized (lock) {
            return received.length;
        }
    }

    /** Reads up to length waiting bytes into data, removing them; returns how many were read. */
    public int r(byte[] data, int length) {
        synchronized (lock) {
            int n = Math.max(0, Math.min(Math.min(length, data.length), received.length));
            System.arraycopy(received, 0, data, 0, n);
            byte[] rest = new byte[received.length - n];
            System.arraycopy(received, n, rest, 0, rest.length);
            received = rest;
            return n;
        }
    }

    private void open() {
        synchronized (lock) {
            if (open || usbManager == null || !usbManager.hasPermission(device)) {
                return;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                return;
            }
            connection.claimInterface(usbInterface, true);
            UsbRequest request = new UsbRequest() {
                @Override
                @SuppressWarnings("deprecation")
                public boolean queue(ByteBuffer buffer, int length) {
                    return transmit(buffer, length);
                }

                @Override
                public boolean queue(ByteBuffer buffer) {
                    return transmit(buffer, buffer == null ? 0 : buffer.remaining());
                }
            };
            // Under Robolectric, initializing the request on the connection is what makes the
            // connection's requestWait() return it.
            request.initialize(connection, writeEndpoint());
            h = connection;
            g = request;
            received = new byte[0];
            open = true;
        }
    }

    /** The interface's bulk OUT endpoint, else its first endpoint, null when it has none. */
    private UsbEndpoint writeEndpoint() {
        for (int n = 0; n < usbInterface.getEndpointCount(); n++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(n);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return usbInterface.getEndpointCount() > 0 ? usbInterface.getEndpoint(0) : null;
    }

    /** Sends length bytes from the buffer's position to the board and keeps its reply. */
    private boolean transmit(ByteBuffer buffer, int length) {
        if (!open || buffer == null || length < 0) {
            return false;
        }
        ByteBuffer view = buffer.duplicate();
        byte[] data = new byte[Math.min(length, view.remaining())];
        view.get(data);
        StandInBoard board = StandInBoard.of(device);
        byte[] reply = board == null || data.length == 0 ? new byte[0] : board.receive(data);
        synchronized (lock) {
            if (open && reply.length > 0) {
                ByteArrayOutputStream joined = new ByteArrayOutputStream();
                joined.write(received, 0, received.length);
                joined.write(reply, 0, reply.length);
                received = joined.toByteArray();
            }
        }
        return true;
    }
}

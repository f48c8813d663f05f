/*
 * Stand-in for FTDI's D2XX driver (which no registry here serves): its device, one open port of an
 * FTDI chip. Opened through the UsbManager into connection, with the interface claimed;
 * writeRequest is a UsbRequest initialized on connection, so that connection.requestWait() gives it
 * back, whose queue(ByteBuffer, int) hands the written bytes to the board plugged into the device
 * (StandInBoard) and puts the board's reply into this port's receive buffer, read with
 * getQueueStatus() and read().
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.aldatra.android.oko_m4.board.StandInBoard;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class FT_Device {

    /** Read-thread state of the driver: a flag cleared and a semaphore released for each write. */
    public static class ReadState {
        public volatile boolean pending;
        public final Semaphore writeSemaphore = new Semaphore(0);
    }

    /** The connection of the last open, kept after close. */
    public volatile UsbDeviceConnection connection;
    /** The write request, initialized on connection. */
    public volatile UsbRequest writeRequest;
    /** The claimed interface's number. */
    public int interfaceId;
    public final ReadState readState = new ReadState();

    final UsbDevice device;
    private final UsbInterface usbInterface;
    private volatile UsbManager usbManager;
    private volatile boolean open;
    private volatile int baudRate = 9600;
    private final Object lock = new Object();
    /** Received bytes not read yet. */
    private byte[] received = new byte[0];

    public FT_Device(Context context, UsbManager usbManager, UsbDevice device, UsbInterface usbInterface) {
        this.usbManager = usbManager;
        this.device = device;
        this.usbInterface = usbInterface;
        this.interfaceId = usbInterface.getId();
        open();
    }

    /** True while open. */
    public boolean isOpen() {
        return open;
    }

    /** Closes the port; it stays in the manager's list and can be reopened. */
    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            open = false;
            received = new byte[0];
            try {
                if (writeRequest != null) {
                    writeRequest.close();
                }
                connection.releaseInterface(usbInterface);
                connection.close();
            } catch (RuntimeException e) {
                // closing a connection that is gone already
            }
        }
    }

    /** Reopens the port with context, when closed. */
    public void reopen(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager != null) {
            usbManager = manager;
        }
        open();
    }

    /** Purges the receive buffer (bit 1 of flags) ; the transmit side keeps nothing. */
    public boolean purge(byte flags) {
        // Only the receive flag has an effect: a transmit purge flag is accepted and ignored.
        if ((flags & 1) != 0) {
            synchronized (lock) {
                received = new byte[0];
            }
        }
        return open;
    }

    /** Sets the baud rate. */
    public boolean setBaudRate(int baudRate) {
        // Only the value is stored, and nothing reads it back, so unlike the D2XX driver no rate
        // is sent to the chip.
        this.baudRate = baudRate;
        return open;
    }

    /** The number of received bytes waiting. */
    public int getQueueStatus() {
        synchronized (lock) {
            return received.length;
        }
    }

    /** Reads up to length waiting bytes into data, removing them; returns how many were read. */
    public int read(byte[] data, int length) {
        synchronized (lock) {
            // This returns at once with whatever is waiting, possibly 0 bytes, whereas the D2XX
            // driver's read waits up to its read timeout for length bytes.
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
            UsbDeviceConnection opened = usbManager.openDevice(device);
            if (opened == null) {
                return;
            }
            opened.claimInterface(usbInterface, true);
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
            request.initialize(opened, writeEndpoint());
            connection = opened;
            writeRequest = request;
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

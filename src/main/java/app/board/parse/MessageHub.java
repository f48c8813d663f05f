package app.board.parse;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.aldatra.android.oko_m4.BoardSettings;
import com.aldatra.android.oko_m4.R;
import com.aldatra.android.oko_m4.SetBoardConfigActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Manages USB communication with the M4 board.
 * 
 * Scans for connected USB devices, opens and closes the connection
 * and sends and receives messages to and from the board.
 */
public class MessageHub {

	public static enum MessageType {

		/**
		 * Codes travel in Message.arg1 to uiHandler and are not contiguous; 1 to 5 belong to no
		 * type.
		 */
		STATUS(0),
        SHOW_BOARD_SETTINGS(6),
        ENABLE_READ_BOARD_BTN(7),
        DISABLE_READ_BOARD_BTN(8),
        DISABLE_SCREEN(9),
        ENABLE_SCREEN(10),
        ENABLE_SETTINGS(11),
        DISABLE_SETTINGS(12),
        TOAST(13),
        SHOW_SETTINGS(14),
        COMMUNICATION_STATUS(15),
        VERSION(16),
        ERRORS(17),    // parsing settings from board resulted in validation errors
        RESPONSE(18),
        APPEND_ERROR(19),
        PRODUCT_VERSION(20);

		/**
		 * Integer code for this MessageType
		 */
		public final int code;

		private MessageType(int code) {
			this.code = code;
		}

		/**
		 * Returns null for a code without a type, for example 1 to 5.
		 */
		public static MessageType fromCode(int code) {
			for (MessageType type : MessageType.values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/** Device manager used to list and open the connected USB devices */
	public static D2xxManager usbDeviceManager;

	/** activePort instance to attempt connections on */
	public static FT_Device activePort;

	/** Number of USB devices found by the last scan */
	public static int deviceCount;

	public boolean commandParserEnabled = false;
	public boolean disablingParser = false;

	/** Accumulates error messages due to parsing or sending settings to the board.
	 * Will be sent to UI and reset every time settings have been received from the board. */  
	public StringBuilder errorLog = new StringBuilder();

	/** 
	 * Set once exactly one connected device with granted permission has been opened. */
	public boolean boardReady = false; 

	/* USB permission has not been granted for the connected device */
	public boolean permissionMissing = true;

    public volatile boolean writing = false;

    /**
     * True after a disconnect request. Prevents commands from being sent when
     * in the middle of disconnecting.
     */
    public boolean disconnecting = false;

	/* serial number of the device to communicate with */
	public String serialNumber = "";

	public boolean stopped = false;
	public boolean running = true;
	public Thread pollThread = null;
	public int pollCount = 0;

    public Integer firmwareVersion = null;
    public String productType = "";
    public Integer batteryType = null;

	public Context context;

    public IntPair range;

	public UsbManager usbManager;

	// UI handler
	public Handler uiHandler;

    public String permissionAction;

	/**
	 * Has code to be called when settings are read
	 * successfully or unsuccessfully.
	 */
	public SettingsCallback settingsCallback;

    /**
     * Scans for connected USB devices and registers their vendor
     * and product ids with the device manager.
     * 
     * Requests the user permission if exactly one device without
     * permission is connected, and opens the connection and reads
     * the board's version if exactly one permitted device is connected.
     * 
     * When setting up repeated pinging, call this periodically.
     */
    public static void scanDevices(MessageHub hub) {
    	// Reset on each scan so the count reflects only the devices listed now.
    	deviceCount = 0;
    	Iterator<UsbDevice> devices = hub.usbManager.getDeviceList().values().iterator();
    	try {
    		// If creating the manager throws, the one from an earlier scan stays in use. When none
    		// exists, no device is counted and deviceCount stays 0.
    		usbDeviceManager = D2xxManager.getInstance(hub.context);
    	} catch (Exception e) {
    		e.getMessage();
    	}
    	UsbDevice device = null;
    	if (usbDeviceManager != null) {
    		while (devices.hasNext()) {
    			device = devices.next();
    			int vendorId = device.getVendorId();
    			int productId = device.getProductId();
    			deviceCount += 1;
    			try {
    				// With several devices, permissionMissing and serialNumber end up describing
    				// the last one iterated.
    				hub.permissionMissing = !hub.usbManager.hasPermission(device);
    				usbDeviceManager.setVIDPID(vendorId, productId);
    				hub.serialNumber = device.getSerialNumber();
    			} catch (SecurityException m) {
    				m.getMessage();
    			} catch (Exception m) {
    				hub.logError("Exception, Permission wasn't granted. " + m.getMessage());
    			}
    		}
    	}

    	// Ask for the permission if exactly one
    	// device is connected and it hasn't been
    	// granted yet.
    	if (device != null && deviceCount == 1 && hub.permissionMissing) {
    		if (hub.stopped) {
    			throw null;
    		}
    		// Permission is requested only for a single device. The grant arrives later as a
    		// broadcast with this action, and a later poll rescans.
    		hub.permissionAction = hub.context.getPackageName() + ".USB_PERMISSION";
    		PendingIntent permissionIntent = PendingIntent.getBroadcast(
    				hub.context, 0, new Intent(hub.permissionAction), PendingIntent.FLAG_IMMUTABLE);
    		hub.usbManager.requestPermission(device, permissionIntent);
    		// Returns without changing the UI; connecting waits for a scan after permission is
    		// granted.
    		return;
    	}

        // Connect only if exactly one
        // ftdi compatible device is connected
        // and the permission to use it has been
        // granted.
        if (deviceCount == 1 && !hub.permissionMissing) {
    		hub.openDevice();
    		
    		hub.boardReady = true;   
    		
            hub.enableCommandParser();
            
            // A board that does not answer "@@" is reported with unknown version and product, and
            // settings stay disabled.
            if (!hub.commandParserEnabled) {
                SetBoardConfigActivity.BoardStatus status
                        = SetBoardConfigActivity.BoardStatus.NOT_ACCEL;
        	    hub.sendStatus(status.label, MessageType.STATUS);
                hub.sendStatus(hub.getString(R.string.unknown), MessageType.VERSION);
                hub.sendStatus(hub.getString(R.string.unknown), MessageType.PRODUCT_VERSION);
                hub.sendStatus("", MessageType.DISABLE_SETTINGS);
                hub.sendStatus("", MessageType.DISABLE_READ_BOARD_BTN);
                hub.logMessage(status.label);
                return;
            }
            // Cleared so a board without a battery code does not keep the previous value.
            // firmwareVersion is not reset here.
            hub.batteryType = null;
            hub.productType = "";
    
            // fetch version number
            byte[] fwVersionResponse = hub.sendCommand(BoardCommand.VERSION.command);
            // Strips line endings and the "@" and "V" markers, so a reply like "@V123\r\n" becomes
            // "123".
            String version = ByteUtil.bytesToString(fwVersionResponse.length, fwVersionResponse)
                    .replace("\n", "")
                    .replace("\r", "")
                    .replace("@", "")
                    .replace("V", "");
            
            byte[] productVersionResponse = hub.sendCommand(BoardCommand.PRODUCT_VERSION.command);
            String productCode = ByteUtil.bytesToString(productVersionResponse.length, productVersionResponse)
                    .replace("\n", "")
                    .replace("\r", "");
            
            // These plain codes name the product without a battery type.
            if (productCode.equals("@1R")) {
            	hub.productType = "M1";
            } else if (productCode.equals("@2R")) {
            	hub.productType = "M2";
            } else if (productCode.equals("@3R")) {
            	hub.productType = "M3";
            } else if (productCode.equals("@4R")) {
            	hub.productType = "M4";
            } else {
    			String mCode = productCode.replace("@", "").replace("R", "");
    			// the last four digits contain the battery type,
    			// the ones before them the product code
    	        Integer productVersion = null;
    	        try {
    	            productVersion = Integer.parseInt(mCode);
    	        } catch (Exception e) {
    	        }
    	        try {
    	            // Unboxing a null productVersion throws here, and the catch leaves productType
    	            // empty and batteryType null.
    	            int code = productVersion;
    	            // Codes above 10000 hold the product in the digits before the last four and
    	            // the battery type in the last four. "@40012R" gives 40012, product 4 so M4,
    	            // battery type 12.
    	            if (code > 10000 && code / 10000 == 4) {
    	            	hub.productType = "M4";
    	            	hub.batteryType = code % 10000;
    	            }                
    	        } catch (Exception e) {
    	        }
    		}
    		
            // Only a three-character version is used: "123" is stored as 123 and shown as "1.23".
            // Any other length leaves firmwareVersion unchanged.
            if (version.length() == 3) {
                Integer parsedVersion = null;
                try {
                    parsedVersion = Integer.parseInt(version);
                } catch (Exception e) {
                }
                // If the three characters are not digits, parsing fails and firmwareVersion
                // becomes null, while the dotted text is still sent.
                hub.firmwareVersion = parsedVersion;
    
                String majorVersion = version.charAt(0) + "." + version.charAt(1) + version.charAt(2);
                hub.sendStatus(majorVersion, MessageType.VERSION);
            }
            String productType = hub.productType;
        	if (hub.batteryType != null) {
        		// The battery type is added only to the text sent to the UI; productType itself
        		// stays "M4".
        		productType += hub.context.getString(R.string.battery_type, hub.batteryType);
        	}
    		hub.sendStatus(productType, MessageType.PRODUCT_VERSION);
            
    		// note: firmware version can be null
    		if (hub.productType.equals("M4") && hub.firmwareVersion != null) {
                SetBoardConfigActivity.BoardStatus status
                        = SetBoardConfigActivity.BoardStatus.DETECTED;
                hub.sendStatus(status.label, MessageType.STATUS);
                hub.fetchSettings();
            	hub.logMessage(status.label);
            	return;
            } else {
            	// When neither check passes, both statuses are sent one after the other.
            	if (hub.firmwareVersion == null) {
                    SetBoardConfigActivity.BoardStatus status
                    		= SetBoardConfigActivity.BoardStatus.UNKNOWN_FIRMWARE_VERSION;
                    hub.sendStatus(status.label, MessageType.STATUS);
                    hub.logMessage(status.label);
            	}
            	
            	if (!hub.productType.equals("M4")) {
                    SetBoardConfigActivity.BoardStatus status
                    		= SetBoardConfigActivity.BoardStatus.WRONG_PRODUCT_VERSION;
                    hub.sendStatus(status.label, MessageType.STATUS);
                    hub.logMessage(status.label);
            	}
            }
        } else if (deviceCount > 1 || deviceCount == 0) {
            // With zero or several devices, an open connection is closed. Nothing is sent when
            // none was open.
            if (hub.boardReady || activePort != null) {
                SetBoardConfigActivity.BoardStatus status
                		= SetBoardConfigActivity.BoardStatus.NOT_DETECTED;
                hub.sendStatus(status.label, MessageType.STATUS);
                hub.closeConnection(hub.context.getString(R.string.devices, status.label, deviceCount));
            }
        } else {
        	return;
        }
        // Reached after a failed identification or a dropped connection, so the settings controls
        // are disabled.
        hub.sendStatus("", MessageType.DISABLE_SETTINGS);
        hub.sendStatus("", MessageType.DISABLE_READ_BOARD_BTN);
    }

    public final void closeConnection(String msg) {
    	// The cached board identity is cleared, and the UI is told it is unknown, before the port
    	// is closed.
    	firmwareVersion = null;
    	productType = "";
    	batteryType = null;
    	sendStatus(getString(R.string.unknown), MessageType.VERSION);
    	sendStatus(getString(R.string.unknown), MessageType.PRODUCT_VERSION);

    	if (stopped) {
    		throw null;
    	}

        try {
            if (activePort != null) {
                activePort.close();
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Runs even if closing throws, so the hub always ends with no active port and both
            // flags false.
            boardReady = false;
            commandParserEnabled = false;
            activePort = null;
        }
    }

	/**
	 * Throws a NullPointerException if stopped, otherwise does nothing.
	 */
	public final void logError(String msg) {
		if (stopped) {
			throw null;
		}
	}

	public BoardSettings fetchSettings() {
        String command = "";
        byte[] readSettings = new byte[0];
        int commandsAddedToCommand = 0;
    
        BoardSettingCommand[] availableSettings = BoardSettingCommand.values();
        for (int i = 0; i < availableSettings.length; i++) {
            BoardSettingCommand readSetting = availableSettings[i];
            String commandWord = readSetting.command;
            
            Integer version = firmwareVersion;
            // A null firmwareVersion skips every setting. Both bounds are inclusive, so a setting
            // with versionAdded 100 is read at firmware 100.
            if (version == null || version < readSetting.versionAdded
                    || readSetting.versionRemoved != null && version > readSetting.versionRemoved) {
                // fetch only settings
                // that have been added
            	// and haven't been removed.
            } else {
            	command += commandWord; // add to query
            	commandsAddedToCommand++;
            }
            
            // at most five settings are queried at once
            if (commandsAddedToCommand < 5 
            		&& i != availableSettings.length-1) {
            	continue;   // append some more to send it at once
            } else {
            	commandsAddedToCommand = 0;
            }
            
    		byte[] response = this.sendCommand(command);
    		// Replies of all batches are joined in order before parsing.
    		readSettings = ByteUtil.concat(readSettings, response);
            // Cleared after each send so the next batch starts empty.
            command = "";
        }
        
        // clean up read settings and parse BoardSettings POJO.
        String rs = ByteUtil.formatResponse(readSettings);
        //  Send to UI through a handler:
        this.sendStatus(rs.replace("\n", " "), MessageType.RESPONSE);
        
        // Parses the formatted text rather than the raw bytes.
        BoardSettings settings = this.parseSettings(rs.getBytes()); 
        
        // Settings are shown and the controls enabled only when parsing succeeds. Otherwise the
        // controls are disabled.
        if (settings != null){
			Message msg = Message.obtain();
			msg.obj = settings;
			msg.arg1 = MessageType.SHOW_SETTINGS.code;
			uiHandler.sendMessage(msg);
			
        	sendStatus("", MessageType.COMMUNICATION_STATUS);
            sendStatus("", MessageType.ENABLE_SETTINGS);
            sendStatus("", MessageType.ENABLE_READ_BOARD_BTN);
        } else { // if settings object was null
            sendStatus(getString(R.string.failed_fetch_settings), MessageType.COMMUNICATION_STATUS);
            sendStatus("", MessageType.DISABLE_READ_BOARD_BTN);
            sendStatus("", MessageType.DISABLE_SETTINGS);
        }
        return settings;
    }

	public final void openDevice() {
		D2xxManager manager = usbDeviceManager;
		Context context = this.context;
		Iterator<UsbDevice> devices = D2xxManager.usbManager.getDeviceList().values().iterator();
		ArrayList<FT_Device> ports = new ArrayList<FT_Device>();
		int portCount = 0;
		// rebuild the manager's list of ports of the permitted devices
		if (context != null) {
			D2xxManager.updateContext(context);
			while (devices.hasNext()) {
				UsbDevice device = devices.next();
				if (manager.isFtDevice(device)) {
					int interfaceCount = device.getInterfaceCount();
					for (int i = 0; i < interfaceCount; i++) {
						if (!D2xxManager.usbManager.hasPermission(device)) {
							D2xxManager.usbManager.requestPermission(device, D2xxManager.permissionIntent);
						}
						if (D2xxManager.usbManager.hasPermission(device)) {
							synchronized (manager.ftDevices) {
								FT_Device port = manager.findDevice(device);
								if (port == null) {
									port = new FT_Device(context, D2xxManager.usbManager, device, device.getInterface(i));
								} else {
									manager.ftDevices.remove(port);
									port.reopen(context);
								}
								ports.add(port);
							}
						}
					}
				}
			}
			// The old list is emptied and then replaced by the ports gathered above. portCount
			// stays 0 when context is null, so nothing is opened.
			synchronized (manager.ftDevices) {
				int size = manager.ftDevices.size();
				for (int i = 0; i < size; i++) {
					manager.ftDevices.remove(0);
				}
				manager.ftDevices = ports;
				portCount = ports.size();
			}
		}

		try {
			// Any previous port is closed first so activePort only ever holds the newly opened
			// one.
			if (activePort != null) {
				activePort.close();
				activePort = null;
			}
		} catch (Exception x) {
			logError("Exception: openUsbDevice(), failed close device " + x.getMessage());
		}		
		if (portCount > 0) {
			try {
				// This is the serial number recorded for the last device seen in the latest scan.
				String serial = this.serialNumber;
				FT_Device opened;
				synchronized (usbDeviceManager) {
					opened = usbDeviceManager.openBySerialNumber(this.context, serial, null);
				}
				// Stored before further setup so a failure below lets closeConnection close this
				// port.
				activePort = opened;
				if (opened.isOpen()) {
					opened.connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 2, 0, opened.interfaceId, null, 0, 0);
				}
				activePort.purge((byte) 3);
				activePort.setBaudRate(115200);
				if (stopped) {
					throw null;
				}
			} catch (Exception e) {
				// Closing also clears boardReady, commandParserEnabled and activePort.
				this.closeConnection("openUsbDevice "+e.getMessage());
				this.logError("Exception, Failed to open device. " + e.getMessage());
			}
		}
	}

	/**
	 * Parses the given bytes read from the board
	 * into an BoardSettings object.
	 * 
	 * @return BoardSettings object corresponding to the settings read
	 */
    public BoardSettings parseSettings(byte[] settingsAsBytes) {	
		SettingsParser parser = new SettingsParser(this.context, this.firmwareVersion);
		BoardSettings settings = parser.parse(settingsAsBytes, /* receivingToUI = */ false);
		
		// log any errors
		errorLog = parser.errorLog;
		
		// Errors go to the UI and the log is then reset, so each parse reports only its own
		// errors.
		sendStatus(errorLog.toString(), MessageType.APPEND_ERROR);
		
        errorLog = new StringBuilder();
        sendStatus("", MessageType.ERRORS);
		
		return settings;
    }

    public BoardSettings pushSettings(BoardSettings settingsBundle) {
        if (settingsBundle == null) {
        	return null;
        }
		if (activePort != null) {
        	String command = ""; 
            byte[] readSettings = new byte[0];
        	int commandsAddedToCommand = 0;
            
			BoardSettingCommand[] availableSettings = BoardSettingCommand.values();
            for (int i = 0; i < availableSettings.length; i++) {
            	BoardSettingCommand toSend = availableSettings[i];

                // send only settings
                // that have been added
                // and haven't been 
                // removed.
                // A null firmwareVersion skips every setting, as in fetchSettings.
                if (firmwareVersion != null && firmwareVersion.intValue() >= toSend.versionAdded
                		&& (toSend.versionRemoved == null
                			|| firmwareVersion.intValue() <= toSend.versionRemoved.intValue())) {
                	try {
	                	Integer setting = toSend.getValue(settingsBundle);
	                    // Settings missing from the bundle are not written and do not count toward
	                    // the batch of five.
	                    if (setting != null) {
                			// writeFormat receives "!" as its first argument and the setting value
                			// as its second.
                			command += String.format(toSend.writeFormat, "!", setting);
	                    	commandsAddedToCommand++;
	                    }
                	} catch (Exception npe) {
                		npe.getMessage();
                	}
                }
                // at most five settings are sent at once
                if (commandsAddedToCommand < 5 
                		&& i != availableSettings.length-1) {
                	continue;   // append some more to send it at once
                } else {
                	commandsAddedToCommand = 0;
                }
                
                byte[] response = this.sendCommand(command);
                command = "";
        		readSettings = ByteUtil.concat(readSettings, response);
            }
            // Nothing is parsed or shown when the board returned no bytes, and null is returned.
            if (readSettings.length > 0){
				// The UI is updated from what the board replied, not from settingsBundle.
				BoardSettings slaveSettings = this.parseSettings(readSettings);
				if (slaveSettings != null) {
					Message msg = Message.obtain();
					msg.obj = slaveSettings;
					msg.arg1 = MessageType.SHOW_SETTINGS.code;
					uiHandler.sendMessage(msg);
	                sendStatus("", MessageType.COMMUNICATION_STATUS);
				} else { // if settings bundle object was null
					sendStatus(getString(R.string.failed_update_settings), MessageType.COMMUNICATION_STATUS);
				}
				return slaveSettings;
			}
            return null;
        }
    	sendStatus(getString(R.string.no_connection), MessageType.COMMUNICATION_STATUS);
    	return null;
    }

    /**
     * Sends a command to the board and returns its response.
     * 
     * Errors are caught and the response is then empty. One command at a time, so that the poll
     * thread and a worker thread never read each other's reply.
     */
    public synchronized byte[] sendCommand(String command) {
    	// Marks a write in progress so the poll thread skips its parser check instead of sending
    	// in between.
    	writing = true;
    	byte[] commandBytes = command.getBytes();
    	byte[] response = new byte[0];
    	         
        if (activePort != null) {
            try {
            	if (!activePort.isOpen()) {
                	this.openDevice();
                }
            	if (activePort.isOpen()) {
            		activePort.connection.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 0, 0, 0, null, 0, 0);
	                activePort.purge((byte) 3);
	                activePort.readState.pending = false;
	                activePort.readState.writeSemaphore.release();

	                // queue the write request and wait until it has completed
	                FT_Device writePort = activePort;
	                int length = commandBytes.length;
	                if (writePort.isOpen() && length >= 0) {
	                	UsbRequest request = writePort.writeRequest;
	                	request.setClientData(writePort);
	                	// A zero-length command still needs a buffer to queue, so a one-byte
	                	// buffer is wrapped while the queued length stays 0.
	                	request.queue(length == 0 ? ByteBuffer.wrap(new byte[1]) : ByteBuffer.wrap(commandBytes), length);
	                	UsbRequest completed;
	                	// requestWait returns whichever request finished on the connection. The
	                	// loop waits until the one tagged with this port returns, and stops on
	                	// null.
	                	do {
	                		completed = writePort.connection.requestWait();
	                		if (completed == null) {
	                			Log.e("FTDI_Device::", "UsbConnection.requestWait() == null");
	                			break;
	                		}
	                	} while (completed.getClientData() != writePort);
	                }
	                
	                // Gives the board 250 ms to answer before the reply is read.
	                Thread.sleep(250L);
	            	
	                // The response stays empty when no port is active, the port is not usable
	                // after reopening, or any step throws.
	                response = this.receiveMessage(false);
            	}
            } catch (Exception e) {
                logError("Exception, write(): " + e.getMessage());
            }
        }
        writing = false;
    	return response;
    }

    public MessageHub(Context context, UsbManager usbManager, String permissionAction, IntPair range, Handler uiHandler) {
		this.context = context;
		this.range = range;
		this.usbManager = usbManager;
		this.uiHandler = uiHandler;
		this.permissionAction = permissionAction;
		settingsCallback = null;
        // Shows as unknown until a board is identified. scanDevices replaces it with a product
        // name or an empty string.
        productType = this.context.getString(R.string.unknown);
		// Polling starts from the constructor, so scanning begins as soon as the hub exists.
		startPolling();
	}

    public void disableCommandParser() {
        // Set before sending so the poll loop skips its parser check; this method does not clear
        // it.
        disablingParser = true;
    	byte[] dc = sendCommand(BoardCommand.DISABLE_COMMAND_PARSER.command);
        String dcr = ByteUtil.bytesToString(dc.length, dc)
        		.replace("\n", "")
        		.replace("\r", "");
        logMessage("dis comm parser: " + dcr);
    }

    /**
     * Sends the serial command to enable command parser.
     * Does error handling and returns a boolean value that indicates
     * success or failure.
     * 
     * @return true if the command parser was enabled 
     */
    public boolean enableCommandParser() {
        byte[] ec = this.sendCommand(BoardCommand.ENABLE_COMMAND_PARSER.command);

        String out = ByteUtil.bytesToString(ec.length, ec)
        		.replace("\n", "")
        		.replace("\r", "");
        logMessage(out + " com parser enable");
        // a command parser enabled response looks like this:
        //"@@\r\n"
        // Anything that is not equal to it will be considered
        // to mean that the command parser has not been enabled.
        // After line endings are stripped, only the exact reply "@@" counts as enabled. Empty,
        // longer or other replies leave it false.
        commandParserEnabled = out.equals("@@");
        return commandParserEnabled;
    }

	/**
	 * Throws a NullPointerException if stopped, otherwise does nothing.
	 */
	public final void logMessage(String msg) {
		if (stopped) {
			throw null;
		}
	}

	public final String getString(int resourceCode) {
		return ByteUtil.getString(context, resourceCode);
	}

	public boolean isPolling() {
		return pollThread != null;
	}

	/**
	 * Returns the message received from the board
	 * on the active port, reading at most 64 bytes at a time
	 * and then the rest recursively.
	 * 
	 * Closes the connection on errors.
	 * 
	 * @param disconnectAfterRead
	 * 			  If true, disconnects from device after successfully receiving message.
	 * @return message as byte[]
	 */
    public byte[] receiveMessage(boolean disconnectAfterRead) {
    	if (activePort != null) {
    		/* synchronized locking with object activePort */
    		synchronized (activePort) {
				try {
					byte[] buffer = new byte[64];
				    int toBeReadLength = 0;			    
			        int bytesRead = 0;
	                int i = 0;
			        
			        bytesRead = activePort.getQueueStatus();
					
			        // When getQueueStatus() gives zero or less, an empty array is returned without reading.
			        if (bytesRead <= 0) {
			        	return new byte[0];
			        } else {
			        	// At most 64 bytes are read per call to fit the buffer; a value of 150
			        	// reads 64 now, and the recursion below handles what remains.
			        	toBeReadLength = bytesRead > 64 ? 64 : bytesRead;			        	
			        }
	
			        activePort.read(buffer, toBeReadLength);
			        
			        byte[] messageResult = new byte[0];
					while (true) {
			        	
						if (i == toBeReadLength) break;
			        	
			    		messageResult = ByteUtil.append(messageResult, buffer[i]);
			            i += 1;
			        	
			        }
					if (disconnectAfterRead) {
						Thread.sleep(1000);
						this.closeConnection("closed by request");
					}
					/* recursively flush remaining stuff from the stack */
				    if (0 < activePort.getQueueStatus()) {
				    	messageResult = ByteUtil.concat(messageResult, this.receiveMessage(false));
				    }
					
				    return messageResult;
				} catch (Exception e) {
				    // closes the connection on errors.
				    this.closeConnection("Exception, receiveMessage(): "+e.getMessage());
				}
    		}
        }
        return new byte[0];
	}

    public void sendStatus(String status, MessageType messageType) {
        // The text goes in obj and the MessageType code in arg1. SHOW_SETTINGS messages carry a
        // BoardSettings object in obj instead.
        Message msg = Message.obtain();
        msg.obj = status;
        msg.arg1 = messageType.code;
        uiHandler.sendMessage(msg);
    }

	public void startPolling() {
		running = true;
		logMessage(isPolling() + " OBS");
		// Only one poll thread is ever created. Calling again only sets running back to true.
		if (pollThread == null) {
			pollThread = new Thread(new Runnable() { @Override public void run() {
			    // Android requires a Looper on a thread before a Handler can be created there.
			    Looper.prepare();		    	
				
				/* Keep checking always... */
				while (running) {
					pollCount += 1;
					
					/* check for board connection unless disconnecting */
					if (! disconnecting) {
						try {
							// Rescans when the board is not ready, permission is missing, the
							// parser is off, or the active port is not open. Otherwise the
							// parser is re-checked.
							if (
								! boardReady
								|| permissionMissing
								|| ! commandParserEnabled
								|| (activePort != null 
									&& ! activePort.isOpen()
									)
								) {
								/* scan devices and open connection */
								scanDevices(MessageHub.this);
							} else if (
								! writing
								&& ! disablingParser
								) {
								
								/* check that command parser is still enabled */
								enableCommandParser();
								// A board that stops answering "@@" is shown as unknown with
								// settings disabled, and the next poll rescans.
								if (! commandParserEnabled) {
									SetBoardConfigActivity.BoardStatus status
									= SetBoardConfigActivity.BoardStatus.NOT_ACCEL;
									sendStatus(status.label, MessageType.STATUS);
									sendStatus(
										ByteUtil.getString(context, R.string.unknown), 
										MessageType.VERSION
										);
									sendStatus(
										ByteUtil.getString(context, R.string.unknown), 
										MessageType.PRODUCT_VERSION
									);
									sendStatus("", MessageType.DISABLE_SETTINGS);
									sendStatus("", MessageType.DISABLE_READ_BOARD_BTN);
									logMessage(status.label);
								}
							}
						} catch (Exception e) {
							logError(e.getMessage());
						}
					}
					
					/* wait a second before checking again */
					try {
					    // One second between checks. Setting running to false ends the loop after
					    // the current pass.
					    Thread.sleep(1000L);
					} catch(InterruptedException e) {
					    Log.d("Threading", e.getLocalizedMessage());
					}
				}
			}});
			pollThread.start();
		}
	}

    public static class IntPair {
        public int first;
        public int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }
}

package app.board.parse;

/**
 * Disables the board's command parser and
 * closes the connection.
 */
public class DisconnectTask implements Runnable {
	public final MessageHub hub;
	
	public DisconnectTask(MessageHub messageHub) {
		hub = messageHub;
	}
	
	@Override
	public void run() {
		
		/* Prevent commands from being sent during 
		 * shutdown to avoid race conditions. */
		hub.disconnecting = true;
		
		/* Wait before continuing 
		 * in case commands are still 
		 * being sent from UI thread */
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		
		/* disable command parser */
		hub.disableCommandParser();

		// The parser is disabled before closing because that command goes through the open port.
		// Closing also clears both flags.
		hub.closeConnection("disconnect");

		hub.boardReady = false;
		hub.commandParserEnabled = false;
        MessageHub.deviceCount = 0;
	}	
}

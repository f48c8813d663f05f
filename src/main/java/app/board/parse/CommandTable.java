/*
 * Builds a command table whose array starts empty and then holds one version-100 entry with no
 * arguments.
 */
package app.board.parse;

import java.util.Arrays;

public class CommandTable {
	public CommandLine[] entries = new CommandLine[0];

	public CommandTable() {
		CommandLine line = new CommandLine(
				/*version*/100,
				/*parameters: */
				new Argument[0]);
		// Copies into an array one slot longer, so entries.length goes from 0 to 1 for the new
		// line.
		entries = Arrays.copyOf(
				entries, 
				entries.length + 1);
		entries[entries.length - 1] = line;
	}	
}

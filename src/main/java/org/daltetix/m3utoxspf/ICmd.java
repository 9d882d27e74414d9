package org.daltetix.m3utoxspf;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Simple structure to hold information about how to run external summary information commands.<br />
 * <br />
 * See the list variable below for a list of built-in handlers.<br />
 * <br />
 * Use the -x option of the M3UtoXSPF class if either: a) the command is not included and the user wants<br />
 * to add it or b) the user wants to override of what command is used for a given extension.<br />
 * <br />
 * NOTICE: there is no facility to remove information commands.<br />
 *
 */
class ICmd {
	/**
	 * The built-in list of information commands, keyed by song file extension.<br />
	 * <br />
	 * Entries can be added or replaced with add(String).
	 */
	static HashMap<String, ICmd> list = new HashMap<String, ICmd>() {
		private static final long serialVersionUID = 1L;

		{
			put("mp3", new ICmd("eyeD3 --no-color", ": "));
			put("ogg", new ICmd("ogginfo", "="));
		}
	};

	/**
	 * Adds or overrides an information command from a comma separated description.
	 *
	 * @param iCmd A potential command where fields are separated by commas.
	 *             Example: "ogg,ogginfo,="
	 * @throws M3UtoXSPFException If parsing is not successful.
	 */
	static void add(String iCmd) throws M3UtoXSPFException {
		// The value is null when -x is the last argument.
		if (iCmd == null) {
			throw new M3UtoXSPFException("No value was given.");
		}
		// String.split drops trailing empty fields, so "ogg,ogginfo," gives 2 parts and the
		// separator falls back to "=". Commands and separators cannot contain commas.
		String[] parts = iCmd.split(",");
		if (parts.length < 2 || parts.length > 3) {
			throw new M3UtoXSPFException(
				"There should be 2 or 3 comma separated parts in \"" + iCmd + "\".  " +
				"Found " + parts.length + " parts."
			);
		}
		String sep = "=";
		if (parts.length == 3) {
			sep = parts[2];
		}
		// Replaces any existing entry for the same extension. Lookups are case-sensitive, so "MP3"
		// needs its own entry.
		list.put(parts[0], new ICmd(parts[1], sep));
	}
	
	private static String[] split(String exe) {
		// Arguments are split on runs of spaces only, with no quoting. For example, "eyeD3
		// --no-color" becomes ["eyeD3", "--no-color", null].
		String[] exeSplit = exe.split(" +");
		// Add an empty slot to the end to hold the song name
		// This is later replaced so that the song name is the last argument
		return Arrays.copyOf(exeSplit, exeSplit.length + 1);
	}

	String exe;   // Full executable + arguments
	/**
	 * The final slot is overwritten for every song of this type, so all songs share one array.
	 */
	String[] exeSplit;   // Executable and arguments split on spaces, plus a slot for the song
	String sep;   // Separator between known fields

	ICmd(String exe, String sep) {
		this.exe = exe;
		exeSplit = split(this.exe);
		this.sep = sep;
	}
	
	public String toString() {
		return exe + "," + sep;
	}

}

package org.daltetix.m3utoxspf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This converts an M3U playlist into an XSPF playlist using extra data from external applications
 * to gather known fields like album, title, track number, creator (artist), etc.<br />
 * <br />
 * Command line parameters are handled by M3UtoXSPF's main method.  You can run with -h to see<br />
 * those options.
 *
 */
public class M3UtoXSPF {
	/**
	 * Set the elements here if they do not exactly match XSPF.<br />
	 * For example, "tracknumber" is mapped to "trackNum".
	 */
	private static final HashMap<String, String> ELE_ALIASES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("artist", "creator");
			put("tracknumber", "trackNum");
		}
	};
	/**
	 * Set the XSPF track elements here that are allowed to be added from the<br />
	 * output of the external information commands.  Other keys are ignored.
	 */
	private static final HashSet<String> ELE_ALLOWED = new HashSet<String>() {
		private static final long serialVersionUID = 1L;
		{
			// Elements that are in the standard
			add("album");
			add("annotation");
			add("creator");
			add("duration");
			add("extension");
			add("identifier");
			add("image");
			add("info");
			add("link");
			add("location");
			add("meta");
			add("title");
			add("trackNum");
		}
	};
	private boolean append;  // True if outputting xspf to a single file
	private int errors;
	private boolean fast;    // Fast mode - don't run external applications for information
	private String m3uDir;
	private String m3uName;  // Input file, which is a list of songs
	private String mainTitle;
	private boolean verbose;
	private String xspfName; // Output file, which is an XML document following the XSPF specification

	private static String join(String sep, String[] args) {
		String result = "";
		boolean first = true;
		for (String arg : args) {
			result += (first ? "" : sep) + arg;
			first = false;
		}
		return result;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			usage(System.err);
			System.exit(1);
		}

		boolean verbose = false;
		boolean fast = false;
		String optOut = null;
		String xspfName = null;
		String optTitle = null;
		String mainTitle = null;
		int errors = 0;

		int optEnd = args.length;
		// Scanning stops at the first non-option argument or after "--".
		for (int idx = 0; idx < args.length && optEnd == args.length; ++idx) {
			String arg = args[idx];
			// A lone "-" is not an option; it names stdin as the M3U input.
			if (arg.length() < 2 || arg.charAt(0) != '-') {
				optEnd = idx;
				break;
			}
			String opt = null;
			// Every value-taking letter uses this same following argument. If the option is last,
			// its value is null.
			if (idx < (args.length - 1)) {
				opt = args[idx + 1];
			}
			// Letters may be bundled, as in "-fv".
			for (char argChar : arg.substring(1).toCharArray()) {
				if (argChar == '-') {
					// The arguments after "--" are M3U names even if they start with "-".
					optEnd = idx + 1;
					break;
				}
				else if (argChar == 'f') {
					fast = true;
				}
				else if (argChar == 'h') {
					usage(System.out);
					System.exit(0);
				}
				else if (argChar == 'v') {
					verbose = true;
				}
				else if (argChar == 'o') {
					optOut = opt;
					++idx;
				}
				else if (argChar == 't') {
					optTitle = opt;
					++idx;
				}
				else if (argChar == 'x') {
					// Format: <type>,<command>[,<separator>]
					try {
						ICmd.add(opt);
					}
					catch (M3UtoXSPFException e) {
						System.err.println("Error processing the -x option: " + e.getMessage());
						System.exit(1);
					}
					++idx;
				}
				else {
					System.err.println("Unknown option '" + argChar + "'");
					System.exit(1);
				}
			}
		}

		int nonOptArgs = args.length - optEnd;
		if (nonOptArgs < 1) {
			System.err.println("Expected one or more M3U files after the last option argument.");
			System.exit(1);
		}
		for (int optIdx = optEnd; optIdx < args.length; ++optIdx) {
			String m3uName = args[optIdx];
			if (optOut == null) {
				if (m3uName.equals("-")) {
					xspfName = "stdin.xspf";
				}
				else {
					// Every ".m3u" in the name is replaced, for example "lists/rock.m3u" becomes
					// "lists/rock.xspf". A name without ".m3u" gets ".xspf" added, so that the
					// playlist is not overwritten.
					xspfName = m3uName.replace(".m3u", ".xspf");
					if (xspfName.equals(m3uName)) {
						xspfName += ".xspf";
					}
				}
			}
			else {
				xspfName = optOut;
			}
			if (optTitle == null) {
				if (m3uName.equals("-")) {
					mainTitle = "stdin";
				}
				else {
					// "lists/rock.m3u" gives the title "rock". Only forward slashes are stripped.
					mainTitle = m3uName.replace(".m3u", "").replaceAll("^.*/", "");
				}
			}
			else {
				mainTitle = optTitle;
			}

			// With -o, each input appends its own XML document to the same output file.
			M3UtoXSPF m3UtoXSPF = new M3UtoXSPF(m3uName, xspfName, (optOut != null), fast, verbose, mainTitle);
			try {
				errors += m3UtoXSPF.process();
			}
			catch (Exception e) {
				// A failing input is counted and the remaining inputs are still processed.
				System.err.println(e.getMessage());
				// Increment the errors count to ensure non-zero exit value for exceptions.
				++errors;
			}
		}
		// Any per-song or per-file error makes the exit status 1.
		if (errors > 0) {
			System.exit(1);
		}
	}

	private static void usage(PrintStream usageOut) {
		String[] lines = {
			"Usage: m3utoxspf.jar [options] m3u1 [m3u2 [...]]",
			"Options:",
			"  --                  The remaining arguments are non-option arguments.",
			"  -f                  Fast mode - don't run external information commands.",
			"  -h                  Help (this usage statement)",
			"  -v                  Verbose",
			"  -o xspf             Output XSPF filename",
			"  -t title            Title to use.  Default is the M3U basename.",
			"  -x external_icmd    Add or override an external information command.",
			"                      Format: <type>,<command>[,<separator>]",
			"                      Current external information commands (note trailing ",
			"                      spaces):"
		};
		for (String line : lines) {
			usageOut.println(line);
		}
		for (Map.Entry<String, ICmd> entry : ICmd.list.entrySet()) {
			usageOut.println("    " + entry.getKey() + "," + entry.getValue());
		}
	}

	/**
	 * @param m3u   M3U input filename
	 * @param xspf  XSPF output filename
	 * @param title Main title
	 */
	public M3UtoXSPF(String m3u, String xspf, boolean append, boolean fast, boolean verbose, String title) {
		m3uName = m3u;
		xspfName = xspf;
		this.append = append;
		this.fast = fast;
		this.verbose = verbose;
		mainTitle = title;
		// "lists/rock.m3u" gives m3uDir "lists". A bare name or "-" uses the current directory.
		if (m3uName.contains("/") || m3uName.contains("\\")) {
			// Pull the directory where the song list was, which is assumed to be the same
			// directory as the song files.
			m3uDir = m3uName.replaceAll("[/\\\\][^/\\\\]*$", "");
		}
		else {
			m3uDir = ".";
		}
		if (verbose) {
			System.out.println("m3uName   : " + m3uName);
			System.out.println("m3uDir    : " + m3uDir);
			System.out.println("xspfName  : " + xspfName);
			System.out.println("mainTitle : " + mainTitle);
		}
	}

	private void appendKnownElements(Element trackEl, String song) throws IOException {
		// The type is the text after the last dot, or the whole name if there is no dot.
		String type = song.replaceAll(".*\\.", "");
		ICmd iCmd = ICmd.list.get(type);
		if (iCmd == null) {
			// The track still keeps its <location> element.
			++errors;
			System.err.println("Type \"" + type + "\" for song \"" + song + "\" is unknown.  " +
				"Try adding a handler with -x.  Outputting the <location> element only."
			);
			return;
		}
		// Set the last argument (the placeholder) to the current song location.
		iCmd.exeSplit[iCmd.exeSplit.length - 1] = song;
		ProcessBuilder oiPB = new ProcessBuilder(iCmd.exeSplit);
		Document doc = trackEl.getOwnerDocument();
		// Songs are run from the playlist's directory, so relative song paths in the M3U resolve
		// there.
		oiPB.directory(new File(m3uDir));
		// Standard error is not read, so it is discarded rather than left to fill its pipe.
		oiPB.redirectError(ProcessBuilder.Redirect.DISCARD);

		Process oiProc;
		try {
			oiProc = oiPB.start();
		}
		catch (Exception e) {
			++errors;
			System.err.println(
				"Unable to start \"" + join(" ", iCmd.exeSplit) + "\": " + e
			);
			return;
		}

		// Only the command's standard output is read.
		LineNumberReader oiIn = new LineNumberReader(new InputStreamReader(oiProc.getInputStream()));
		String oiLine;
		while ((oiLine = oiIn.readLine()) != null) {
			oiLine = oiLine.trim();
			// One output line may hold several tab-separated key/value items.
			for (String oiItem : oiLine.split("\t+")) {
				oiItem = oiItem.trim();
				// The split is at the first separator. With ": ", "title: Foo: Bar" gives key
				// "title" and value "Foo: Bar".
				int sepIdx = oiItem.indexOf(iCmd.sep);
				if (sepIdx == -1) {
					continue;
				}
				String key = oiItem.substring(0, sepIdx).trim();
				String value = oiItem.substring(sepIdx + iCmd.sep.length()).trim();
				// Stop reading the command output at the first blank value. Closing it ends a
				// command that is still writing.
				if (value.equals("")) {
					oiIn.close();
					return;
				}
				// The alias is applied before the allowed check, so "artist" is accepted as
				// "creator".
				if (ELE_ALIASES.containsKey(key)) {
					key = ELE_ALIASES.get(key);
				}
				if (ELE_ALLOWED.contains(key)) {
					if (verbose) {
						System.out.println("    " + key + "=" + value);
					}
					// A repeated key adds another element of the same name; it does not replace
					// the first.
					trackEl.appendChild(doc.createElement(key)).setTextContent(value);
				}
			}
		}
	}

	/**
	 * Process the input M3U file into an XSPF playlist
	 *
	 * @return The number of non-fatal errors
	 * @throws M3UtoXSPFException with interface-ready (single-line) error message
	 */
	private int process() throws M3UtoXSPFException {
		LineNumberReader m3uIn = null;
		try {
			Reader reader;
			if (m3uName.equals("-")) {
				// "-" reads the playlist from stdin.
				reader = new InputStreamReader(System.in);
			}
			else {
				reader = new FileReader(m3uName);
			}
			// Read the M3U file line by line
			m3uIn = new LineNumberReader(reader);
		}
		catch(FileNotFoundException e) {
			throw new M3UtoXSPFException("Could not open " + m3uName + " for read: " + e);
		}

		ArrayList<String> songs = new ArrayList<String>();
		String line;
		try {
			while ((line = m3uIn.readLine()) != null) {
				// Only lines whose first character is '#' are skipped, which covers #EXTM3U and
				// #EXTINF. Blank lines become tracks with an empty location.
				if (line.startsWith("#")) {
					// ignore comments
					continue;
				}
				songs.add(line.trim());
			}
		}
		catch(IOException e) {
			throw new M3UtoXSPFException("Could not read a line from " + m3uName + ": " + e);
		}
		finally {
			// Standard input stays open, so a later "-" finds its end rather than an error.
			if (!m3uName.equals("-")) {
				try {
					m3uIn.close();
				}
				catch (IOException e) {
					// Nothing is lost if the close fails.
				}
			}
		}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			throw new M3UtoXSPFException("Unable to create a new document builder: " + e);
		}

		Document doc = documentBuilder.newDocument();
		Element playlistEl = doc.createElement("playlist");
		doc.appendChild(playlistEl);
		// The namespace is set as a plain attribute, and the elements are created without a
		// namespace URI.
		playlistEl.setAttribute("xmlns", "http://xspf.org/ns/0/");
		playlistEl.setAttribute("version", "1");

		Element mainTitleEl = doc.createElement("title");
		playlistEl.appendChild(mainTitleEl);
		mainTitleEl.appendChild(doc.createTextNode(mainTitle));

		Element trackListEl = doc.createElement("trackList");
		playlistEl.appendChild(trackListEl);

		for (String song : songs) {
			if (verbose) {
				System.out.println("\nsong: " + song.trim());
			}
			Element trackEl = doc.createElement("track");
			trackListEl.appendChild(trackEl);
			trackEl.appendChild(doc.createElement("location")).setTextContent(song);

			if (!fast) {
				try {
					// In fast mode, tracks carry only <location>.
					appendKnownElements(trackEl, song);
				}
				catch (IOException e) {
					// A read failure on a command's output aborts this whole playlist, not just
					// the song.
					throw new M3UtoXSPFException("Unable to append known elements to the XML doc: " + e);
				}
			}
		}
		try {
			writeXSPF(doc, xspfName, append);
		}
		catch(Exception e) {
			throw new M3UtoXSPFException("Unable to write the XML doc to \"" + xspfName + "\": " + e.getMessage());
		}
		// This counts the unknown types and failed command starts, which main adds to its total.
		return errors;
	}

	private void writeXSPF(Document doc, String fName, boolean append) throws TransformerException, IOException {
		if (verbose) {
			// Add a leading newline to separate the final XML document from the song lists
			System.out.println("\nXML document output: " + fName);
		}
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This key in braces is specific to Apache-derived transformers. Without it, the indent
		// depth is left to the transformer.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		DOMSource source = new DOMSource(doc);
		StreamResult result;
		// "-" is reachable only through "-o -" and writes to stdout.
		if (fName.equals("-")) {
			result = new StreamResult(System.out);
		}
		else if (append) {
			// The file is not truncated, so documents from earlier runs remain ahead of the new
			// one.
			result = new StreamResult(new FileOutputStream(fName, true));
		}
		else {
			result = new StreamResult(fName);
		}
		transformer.transform(source, result);
		// The appended file is closed; standard output stays open for the next document.
		if (append && !fName.equals("-")) {
			result.getOutputStream().close();
		}
	}
}

/*
 * Drives the converter end to end. Each test builds playlists and songs in the temporary run
 * folder, then calls run to start the program as a child JVM in that folder with redirected
 * streams. It then checks the exit status, the captured output and error text, and the XSPF files
 * left on disk. run stores its results in the status, out and err fields, so assertions read the
 * latest run. xml and ogTrack normalise and build the expected markup so comparisons ignore
 * whitespace between elements, while exec makes songs with oggenc and eyeD3 and fails the test
 * when either exits non-zero.
 */
package org.daltetix.m3utoxspf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each job in JOBS.md, then the error paths they rest on. Each run starts
 * M3UtoXSPF.main in a child JVM in a temporary folder. Songs are made at test time and read with
 * the real eyeD3 and ogginfo, so these tests fail when either is missing.
 */
class M3UtoXSPFTest {
	/**
	 * The opening every generated playlist must contain once whitespace between elements is
	 * stripped; tests append the expected title text to it.
	 */
	private static final String HEAD = "<playlist xmlns=\"http://xspf.org/ns/0/\" version=\"1\"><title>";

	@TempDir
	Path dir;   // The folder the program runs in
	@TempDir
	Path io;    // The run's standard input, output and error, and raw audio

	/**
	 * Set by run to the exit code and the full standard output and error of the latest child run,
	 * and overwritten on each call.
	 */
	private int status;
	private String out;
	private String err;

	/**
	 * The command uses this JVM's java binary and the classpath location holding M3UtoXSPF, so the
	 * child runs the same compiled classes, with the arguments after the class name unchanged.
	 */
	private void run(String stdin, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			Path.of(M3UtoXSPF.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
			M3UtoXSPF.class.getName()
		));
		cmd.addAll(Arrays.asList(args));
		// A null stdin becomes an empty file, so the child reads end of input at once instead of
		// waiting.
		Path in = Files.writeString(io.resolve("in"), stdin == null ? "" : stdin);
		// The streams go to files rather than pipes, so waitFor cannot stall on a full pipe; the
		// files are read only after the process ends.
		Process proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectInput(in.toFile())
			.redirectOutput(io.resolve("out").toFile()).redirectError(io.resolve("err").toFile()).start();
		status = proc.waitFor();
		out = Files.readString(io.resolve("out"));
		err = Files.readString(io.resolve("err"));
	}

	/**
	 * Parent folders are created first so nested names such as lists/rock.m3u work; every name
	 * resolves under the run folder.
	 */
	private void write(String name, String text) throws Exception {
		Files.createDirectories(dir.resolve(name).getParent());
		Files.writeString(dir.resolve(name), text);
	}

	/** The XML of a written file, without the whitespace between elements. */
	private String xml(String name) throws Exception {
		// For example "<a>\n  <b>" becomes "<a><b>"; whitespace inside text stays, because the
		// pattern needs a > before it and a < after it.
		return Files.readString(dir.resolve(name)).replaceAll(">\\s+<", "><");
	}

	private static void exec(String... cmd) throws Exception {
		// Error is merged into output so a single read drains everything before waitFor, and that
		// text becomes the failure message on a non-zero exit.
		Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String text = new String(proc.getInputStream().readAllBytes());
		assertEquals(0, proc.waitFor(), text);
	}

	private void ogg(String name, String title) throws Exception {
		// 4000 zero bytes serve as the raw input for oggenc -r; the fixed artist, album and track
		// number are the values ogTrack expects.
		Path raw = Files.write(io.resolve("raw"), new byte[4000]);
		exec("oggenc", "-Q", "-r", raw.toString(), "-t", title, "-a", "Art A", "-l", "Alb L", "-N", "3",
			"-o", dir.resolve(name).toString());
	}

	private void mp3(String name, String title) throws Exception {
		// Five copies of the same four leading bytes, 417 bytes apart with zeros between, give
		// eyeD3 a file to tag with title, artist "MA" and album "MAl".
		byte[] frames = new byte[417 * 5];
		for (int idx = 0; idx < frames.length; idx += 417) {
			System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 0, frames, idx, 4);
		}
		Files.write(dir.resolve(name), frames);
		exec("eyeD3", "-t", title, "-a", "MA", "-A", "MAl", dir.resolve(name).toString());
	}

	/**
	 * The expected XSPF track for a song made by ogg, carrying the shared artist, album and track
	 * number.
	 */
	private static String ogTrack(String location, String title) {
		return "<track><location>" + location + "</location><title>" + title + "</title>" +
			"<creator>Art A</creator><album>Alb L</album><trackNum>3</trackNum></track>";
	}

	@Test
	void convertsPlaylistWithEyeD3AndOgginfo() throws Exception {
		// The #EXTINF line adds no track of its own. The mp3 track has no trackNum, and its title
		// "MT: Live" keeps the colon even though ": " separates fields for mp3.
		write("lists/rock.m3u", "#EXTM3U\n#EXTINF:1,x\na.ogg\nb.mp3\n");
		ogg("lists/a.ogg", "Song T");
		mp3("lists/b.mp3", "MT: Live");
		run(null, "lists/rock.m3u");
		assertEquals(0, status, err);
		assertEquals("", err);
		assertTrue(xml("lists/rock.xspf").contains(HEAD + "rock</title><trackList>" + ogTrack("a.ogg", "Song T") +
			"<track><location>b.mp3</location><title>MT: Live</title><creator>MA</creator><album>MAl</album></track>" +
			"</trackList></playlist>"), xml("lists/rock.xspf"));
	}

	@Test
	void convertsSeveralPlaylistsEachToItsOwnFile() throws Exception {
		write("a.m3u", "a.ogg\n");
		write("b.m3u", "b.ogg\n");
		write("c.M3U", "b.ogg\n");
		ogg("a.ogg", "First");
		ogg("b.ogg", "Second");
		run(null, "a.m3u", "b.m3u", "c.M3U");
		assertEquals(0, status, err);
		assertTrue(xml("a.xspf").contains(HEAD + "a</title><trackList>" + ogTrack("a.ogg", "First") + "</trackList>"));
		assertTrue(xml("b.xspf").contains(HEAD + "b</title><trackList>" + ogTrack("b.ogg", "Second") + "</trackList>"));
		// A name without ".m3u" keeps its playlist and gets ".xspf" added.
		assertEquals("b.ogg\n", Files.readString(dir.resolve("c.M3U")));
		assertTrue(xml("c.M3U.xspf").contains("<trackList>" + ogTrack("b.ogg", "Second") + "</trackList>"));
	}

	@Test
	void outputOptionAppendsEveryDocumentToOneFileOrStandardOutput() throws Exception {
		write("a.m3u", "#EXTM3U\n");
		write("b.m3u", "#EXTM3U\n");
		write("all.xml", "<!-- kept -->\n");
		run(null, "-o", "all.xml", "a.m3u", "b.m3u");
		assertEquals(0, status, err);
		// The file's earlier content stays first, followed by one XML declaration per playlist in
		// argument order.
		assertTrue(xml("all.xml").matches("(?s)<!-- kept --><\\?xml.*" + HEAD + "a</title>.*<\\?xml.*" + HEAD + "b</title>.*"));
		assertFalse(Files.exists(dir.resolve("a.xspf")));
		// "-" as the output name sends the document to standard output.
		run(null, "-o", "-", "a.m3u");
		assertEquals(0, status, err);
		assertTrue(out.replaceAll(">\\s+<", "><").contains(HEAD + "a</title>"), out);
	}

	@Test
	void titleOptionReplacesBaseName() throws Exception {
		write("a.m3u", "#EXTM3U\n");
		run(null, "-t", "My Mix", "a.m3u");
		assertEquals(0, status, err);
		assertTrue(xml("a.xspf").contains(HEAD + "My Mix</title>"));
	}

	@Test
	void fastModeRunsNoCommand() throws Exception {
		// Neither song exists and zzz has no command, yet with -f the run succeeds silently and
		// each track holds only its location.
		write("a.m3u", "missing.mp3\nsong.zzz\n");
		run(null, "-f", "a.m3u");
		assertEquals(0, status, err);
		assertEquals("", err);
		assertTrue(xml("a.xspf").contains("<trackList><track><location>missing.mp3</location></track>" +
			"<track><location>song.zzz</location></track></trackList>"));
	}

	@Test
	void extraCommandFillsTracksAndIsListed() throws Exception {
		write("a.m3u", "s.txt\n");
		// Only title, artist as creator and tracknumber as trackNum are kept; genre, the empty
		// album and info are dropped. "txt,cat" gets "=" as its separator, as the listing below
		// shows.
		write("s.txt", "title=T\nartist=A\ntracknumber=7\ngenre=rock\nalbum=\ninfo=late\n");
		run(null, "-x", "txt,cat", "a.m3u");
		assertEquals(0, status, err);
		assertTrue(xml("a.xspf").contains("<track><location>s.txt</location><title>T</title><creator>A</creator>" +
			"<trackNum>7</trackNum></track>"), xml("a.xspf"));
		// -h after two -x options lists them, and the mp3 entry given here replaces the built-in
		// eyeD3 one.
		run(null, "-x", "txt,cat", "-x", "mp3,cat,:", "-h");
		assertEquals(0, status, err);
		assertTrue(out.contains("\n    txt,cat,=\n") && out.contains("\n    mp3,cat,:\n") && !out.contains("eyeD3"), out);
	}

	@Test
	void dashReadsPlaylistFromStandardInput() throws Exception {
		ogg("a.ogg", "Song T");
		// With "-" the playlist comes from standard input, and the output is stdin.xspf titled
		// stdin.
		run("a.ogg\n", "-");
		assertEquals(0, status, err);
		assertTrue(xml("stdin.xspf").contains(HEAD + "stdin</title><trackList>" + ogTrack("a.ogg", "Song T")));
	}

	@Test
	void verbosePrintsNamesSongsFieldsAndOutput() throws Exception {
		write("a.m3u", "a.ogg\n");
		ogg("a.ogg", "Song T");
		run(null, "-v", "a.m3u");
		assertEquals(0, status, err);
		for (String line : new String[] {"m3uName   : a.m3u", "mainTitle : a", "song: a.ogg", "    title=Song T",
				"    creator=Art A", "XML document output: a.xspf"}) {
			assertTrue(out.contains(line + "\n"), line + " in " + out);
		}
	}

	@Test
	void helpPrintsUsageAndBuiltInCommands() throws Exception {
		run(null, "-h");
		assertEquals(0, status);
		assertTrue(out.startsWith("Usage: m3utoxspf.jar [options] m3u1"), out);
		// The built-in eyeD3 entry keeps a trailing space after its ": " separator.
		assertTrue(out.contains("\n    mp3,eyeD3 --no-color,: \n") && out.contains("\n    ogg,ogginfo,=\n"), out);
	}

	@Test
	void doubleDashEndsOptions() throws Exception {
		write("-x.m3u", "#EXTM3U\n");
		// After "--", "-x.m3u" is a file name, not the -x option, and the title drops ".m3u".
		run(null, "-f", "--", "-x.m3u");
		assertEquals(0, status, err);
		assertTrue(xml("-x.xspf").contains(HEAD + "-x</title>"));
	}

	@Test
	void songErrorsAreReportedAndTheRestIsDone() throws Exception {
		write("a.m3u", "song.zzz\ns.txt\n");
		write("b.m3u", "#EXTM3U\n");
		// A missing playlist, an unknown type and a command that cannot start are each reported,
		// yet a.xspf and b.xspf are still written and the exit status is 1.
		run(null, "-x", "txt,no-such-command", "missing.m3u", "a.m3u", "b.m3u");
		assertEquals(1, status);
		assertTrue(err.contains("Could not open missing.m3u for read"), err);
		assertTrue(err.contains("Type \"zzz\" for song \"song.zzz\" is unknown."), err);
		assertTrue(err.contains("Unable to start \"no-such-command s.txt\""), err);
		assertTrue(xml("a.xspf").contains("<trackList><track><location>song.zzz</location></track>" +
			"<track><location>s.txt</location></track></trackList>"));
		assertTrue(Files.exists(dir.resolve("b.xspf")));
	}

	@Test
	void argumentErrorsStopAtOnce() throws Exception {
		write("a.m3u", "#EXTM3U\n");
		// Each row is the expected start of standard error followed by the arguments; the last row
		// passes none.
		String[][] cases = {
			{"Error processing the -x option: There should be 2 or 3", "-x", "txt", "a.m3u"},
			{"Unknown option 'q'", "-fq", "a.m3u"},
			{"Expected one or more M3U files", "-f"},
			{"Usage: m3utoxspf.jar"},
		};
		for (String[] args : cases) {
			// Every case must exit 1 with nothing on standard output and no a.xspf, so a.m3u is
			// never converted.
			run(null, Arrays.copyOfRange(args, 1, args.length));
			assertEquals(1, status, args[0]);
			assertTrue(err.startsWith(args[0]), err);
			assertEquals("", out);
			assertFalse(Files.exists(dir.resolve("a.xspf")));
		}
	}
}

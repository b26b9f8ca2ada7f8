/*
 * Tests App end to end by running it in a separate JVM on files in a JUnit temporary folder, then
 * checking its exit status, console output and the files left on disk. It covers rewriting
 * accented vowels as HTML entities, a missing file, a file that is not UTF-8, and a save cut short
 * by a file size limit, where the original must stay unchanged.
 */
package info.pridetor.utf8maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Runs App in a child JVM, as its users do, since main ends in System.exit; fileLimit goes to ulimit -f.
	private static String run(String fileLimit, int status, String... files) throws Exception {
		// bash gets fileLimit as $0 and the java command as "$@", so exec replaces the shell only
		// after ulimit applies.
		List<String> cmd = new ArrayList<>(Arrays.asList("bash", "-c", "ulimit -f $0 && exec \"$@\"", fileLimit,
				System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=US-ASCII", "-cp", System.getProperty("java.class.path"), App.class.getName()));
		cmd.addAll(Arrays.asList(files));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, status, p.waitFor());
		return out;
	}

	private Path write(String name, String text) throws Exception {
		return Files.writeString(tmp.getRoot().toPath().resolve(name), text);
	}

	@Test
	public void rewritesEveryFileWithEntities() throws Exception {
		Path a = write("a.txt", "perché è così\nE' già\n");
		Path b = write("b.txt", "però più");
		String out = run("unlimited", 0, a.toString(), b.toString());
		assertTrue(out, out.endsWith("Operazione terminata con successo\n"));
		// The expected text shows "E'" becoming &Egrave; while così keeps its ì, and b gains a
		// trailing newline.
		assertEquals("perch&eacute; &egrave; così\n&Egrave; gi&agrave;\n", Files.readString(a));
		assertEquals("per&ograve; pi&ugrave;\n", Files.readString(b));
	}

	@Test
	public void missingFileStopsWithMinusOne() throws Exception {
		File missing = new File(tmp.getRoot(), "nessuno.txt");
		// An exit code of -1 reaches the parent as 255, its low eight bits.
		String out = run("unlimited", 255, missing.getPath());
		assertTrue(out, out.contains("Non riesco a trovare il file " + missing.getAbsolutePath()));
	}

	@Test
	public void keepsTheOriginalWhenLoadOrSaveFails() throws Exception {
		// In ISO-8859-1, è is one byte that is invalid as UTF-8, so loading fails.
		byte[] latin = "uno\ndue \u00e8\ntre\n".getBytes(StandardCharsets.ISO_8859_1);
		Path a = Files.write(tmp.getRoot().toPath().resolve("latin.txt"), latin);
		String out = run("unlimited", 255, a.toString());
		assertTrue(out, out.contains("Non riesco a leggere il file " + a.toAbsolutePath() + " come UTF-8"));
		assertArrayEquals(latin, Files.readAllBytes(a));

		// Rewritten as &egrave;, this grows to 1600 bytes, past the one-block ulimit, so saving
		// fails.
		String text = "è".repeat(200);
		Path b = write("big.txt", text);
		run("1", 255, b.toString());
		assertEquals(text, Files.readString(b));
	}
}

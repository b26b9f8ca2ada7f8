package info.pridetor.utf8maker;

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

	// Runs App in a child JVM, as its users do, since main ends in System.exit.
	private static String run(int status, String... files) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=US-ASCII", "-cp", System.getProperty("java.class.path"), App.class.getName()));
		cmd.addAll(Arrays.asList(files));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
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
		String out = run(0, a.toString(), b.toString());
		assertTrue(out, out.endsWith("Operazione terminata con successo\n"));
		assertEquals("perch&eacute; &egrave; così\n&Egrave; gi&agrave;\n", Files.readString(a));
		assertEquals("per&ograve; pi&ugrave;\n", Files.readString(b));
	}

	@Test
	public void missingFileStopsWithMinusOne() throws Exception {
		File missing = new File(tmp.getRoot(), "nessuno.txt");
		String out = run(255, missing.getPath());
		assertTrue(out, out.contains("Non riesco a trovare il file " + missing.getAbsolutePath()));
	}
}

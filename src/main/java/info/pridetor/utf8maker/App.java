/*
 * Rewrites each file named on the command line in place, swapping a few accented Italian letters
 * for HTML entities. Each file is read as UTF-8, cleaned in one shared buffer, written to a temp
 * file in the same folder, and then the original is deleted and the temp file is renamed over it.
 * Each failure prints a message and exits with -1, so later arguments are not processed.
 */
package info.pridetor.utf8maker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class App {

	public static void main(String[] args) {

		
		
		for (String fn : args) {
			File myObj = new File(fn);
			System.out.println("1) Carico il file " + fn + "...");
			StringBuffer file = loadFile(myObj);
			System.out.println("2) Pulisco il file ...");
			clean(file);
			// The text is saved beside the original first, so a failed save leaves it whole.
			File tmp = null;
			try {
				tmp = File.createTempFile("utf8maker", ".tmp", myObj.getAbsoluteFile().getParentFile());
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("Salvataggio file non riuscito");
				System.exit(-1);
			}
			save(tmp, file);
			if (!myObj.delete()) {
				System.err.println("Non riesco a cancellare " + fn);
				System.exit(-1);
			}
			System.out.println("3) Sostituisco il file ...");
			if (!tmp.renameTo(myObj)) {
				System.err.println("Non riesco a sostituire " + fn + ", il testo pulito si trova in " + tmp);
				System.exit(-1);
			}
		}

		System.out.println("Operazione terminata con successo");
		
		System.exit(0);
	}

	private static void save(File obj, StringBuffer file) {
		try (FileWriter fw = new FileWriter(obj, StandardCharsets.UTF_8); BufferedWriter bw = new BufferedWriter(fw)) {

			bw.write(file.toString());
			bw.flush();

		} catch (IOException e) {
			e.printStackTrace();
			// The original is still intact at this point, so dropping the partial temp file loses
			// nothing.
			obj.delete();
			System.err.println("Salvataggio file non riuscito");
			System.exit(-1);
		}

	}

	private static void clean(StringBuffer file) {
		//ATTENZIONE: inserire i simboli più specifici per primi!
		
		replace(file, "è", "&egrave;");
		replace(file, "é", "&eacute;");
		replace(file, "ò", "&ograve;");
		replace(file, "à", "&agrave;");
		replace(file, "ù", "&ugrave;");
		replace(file, "E'", "&Egrave;");

	}

	private static void replace(StringBuffer file, String torep, String replaced) {
		// Both strings act as regex and replacement syntax, so a new entry containing characters
		// such as $ or \ would be interpreted rather than copied literally.
		Pattern p1 = Pattern.compile(torep);
		Matcher m1 = p1.matcher(file);
		StringBuffer nuova=new StringBuffer();
		while (m1.find()) {
			m1.appendReplacement(nuova, replaced);
		}
		m1.appendTail(nuova);
		// The caller's buffer is emptied and refilled, so clean sees each replacement without a
		// return value.
		file.replace(0, file.length(), "");
		file.append(nuova);
	}

	private static StringBuffer loadFile(File myObj) {
		StringBuffer file = new StringBuffer();
		try (Scanner myReader = new Scanner(myObj, "utf-8")) {
			while (myReader.hasNextLine()) {
				String data = myReader.nextLine();
				// Every line, including the last, gets "\n", so CRLF endings become LF and a file
				// without a final newline gains one.
				file.append(data).append("\n");
			}
			// Scanner reports read errors only here, so without this check a file that fails to
			// decode would be saved truncated.
			if (myReader.ioException() != null) {
				System.err.println("Non riesco a leggere il file " + myObj.getAbsolutePath() + " come UTF-8");
				System.exit(-1);
			}

		} catch (FileNotFoundException e) {
			System.err.println("Non riesco a trovare il file " + myObj.getAbsolutePath());
			System.exit(-1);
		}
		return file;
	}
}

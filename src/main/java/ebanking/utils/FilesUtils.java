/*
 * Writes a text as UTF-8 to the named path, creating the file or replacing its content.
 */
package ebanking.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Saves a page for debugging.
 */
public class FilesUtils {
	public static void saveToFile(String name, String text) throws IOException {
		Files.write(Paths.get(name), text.getBytes(StandardCharsets.UTF_8));
	}
}

package ch.cyritix.pervivo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This installation's id: made once at random and kept in the app's files, so every start
 * sends the same deviceuid.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			// Only the first call writes the file. Later calls, and later starts, read the same
			// UUID back.
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes());
				out.close();
			}
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			// The int cast holds because the file contains one 36-character UUID.
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes);
		} catch (IOException e) {
			// Any IO failure reaches callers unchecked.
			throw new RuntimeException(e);
		}
	}
}

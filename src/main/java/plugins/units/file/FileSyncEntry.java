package plugins.units.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * One file to sync: its relative name, length and modification time; the CRC32 of its content is
 * computed on first use.
 */
class FileSyncEntry {

	final File file;
	final String name;
	final long size;
	final long time;
	/**
	 * -1 means not yet computed. CRC32 values fit in 0..2^32-1, so a computed value is never
	 * negative.
	 */
	private long crc = -1;

	FileSyncEntry(File _file, String _name) {
		file = _file;
		name = _name;
		// Size and time are taken here, but the CRC is read on first getCrc, so they can describe
		// different moments if the file changes.
		size = _file.length();
		time = _file.lastModified();
	}

	long getCrc() {
		if (crc < 0) {
			CRC32 c = new CRC32();
			try {
				c.update(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			crc = c.getValue();
		}
		return crc;
	}
}

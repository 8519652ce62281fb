/*
 * Orders FileSyncEntry objects by up to four keys in fixed priority: name, size, time, then CRC,
 * each used only if its constructor flag is true. The first enabled key that differs decides the
 * result. With every flag off, all entries compare equal.
 */
package plugins.units.file;

import java.util.Comparator;

class FileSyncEntryComparator implements Comparator<FileSyncEntry> {

	private final boolean name;
	private final boolean size;
	private final boolean time;
	private final boolean crc;

	FileSyncEntryComparator(boolean _name, boolean _size, boolean _time, boolean _crc) {
		name = _name;
		size = _size;
		time = _time;
		crc = _crc;
	}

	@Override
	public int compare(FileSyncEntry u1, FileSyncEntry u2) {

		if (name) {
			// Lexicographic String.compareTo, so "B" sorts before "a".
			int i = u1.name.compareTo(u2.name);
			if (i != 0) {
				return i;
			}
		}
		if (size) {
			if (u1.size < u2.size) {
				return -1;
			} else if (u1.size > u2.size) {
				return 1;
			}
		}
		if (time) {
			if (u1.time < u2.time) {
				return -1;
			} else if (u1.time > u2.time) {
				return 1;
			}
		}
		if (crc) {
			if (u1.getCrc() < u2.getCrc()) {
				return -1;
			} else if (u1.getCrc() > u2.getCrc()) {
				return 1;
			}
		}

		return 0;
	}

}

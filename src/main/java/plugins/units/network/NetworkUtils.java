package plugins.units.network;

import java.util.regex.Pattern;

/** Address helpers for the network units. */
public final class NetworkUtils {
	/**
	 * Each octet is limited to 0..255. The whole string must match, so "1.2.3" is rejected.
	 */
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

	private NetworkUtils() {
	}

	/** Syntax check only, no lookup: true for an IPv4 literal or a host name such as "localhost". */
	public static boolean isValidHostAddress(String _address) {
		if (_address == null || _address.isEmpty() || _address.length() > 253) return false;
		if (IPV4.matcher(_address).matches()) return true;
		if (_address.matches("[\\d.]+")) return false;
		// Limit -1 keeps empty labels, so "a..b" or a trailing dot fails. A label is 1 to 63
		// characters, with no hyphen at either end.
		for (String label : _address.split("\\.", -1)) {
			if (!LABEL.matcher(label).matches()) return false;
		}
		return true;
	}
}

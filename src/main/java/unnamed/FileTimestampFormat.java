package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class FileTimestampFormat
	extends ThreadLocal {

	@Override
	protected final Object initialValue () {
		// The pattern has no spaces or colons, so its output can be used in file names and sorts
		// by time.
		return new SimpleDateFormat ("yyyy-MM-dd_HH-mm", Locale.GERMANY);
   	}
}

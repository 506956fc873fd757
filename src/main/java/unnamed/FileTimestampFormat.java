/*
 * Gives each thread its own minute-precision SimpleDateFormat, since SimpleDateFormat instances
 * are not thread-safe.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class FileTimestampFormat
	extends ThreadLocal<DateFormat> {

	@Override
	protected final DateFormat initialValue () {
		return new SimpleDateFormat ("yyyy-MM-dd_HH-mm", Locale.GERMANY);
   	}
}

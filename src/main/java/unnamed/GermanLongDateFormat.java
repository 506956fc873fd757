/*
 * Gives each thread its own German long-date SimpleDateFormat with month names and the Uhr suffix.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class GermanLongDateFormat
	extends ThreadLocal<DateFormat> {

	@Override
	protected final DateFormat initialValue () {
		return new SimpleDateFormat ("dd. MMMM yyyy 'um' HH:mm 'Uhr'", Locale.GERMANY);
	}
}

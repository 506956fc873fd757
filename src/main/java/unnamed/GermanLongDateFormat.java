package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

final class GermanLongDateFormat
	extends ThreadLocal {

	@Override
	protected final Object initialValue () {
		// Month names come out in German because of Locale.GERMANY, with the literal words um and
		// Uhr.
		return new SimpleDateFormat ("dd. MMMM yyyy 'um' HH:mm 'Uhr'", Locale.GERMANY);
	}
}

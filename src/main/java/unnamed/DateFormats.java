package unnamed;

import java.text.DateFormat;

public final class DateFormats {

	// Zur korrekten Übersetzung der Datumsfelder in Deutsch (De)
	public static final ThreadLocal<DateFormat> germanLongDateFormat = new GermanLongDateFormat();
	   
	static final ThreadLocal<DateFormat> fileTimestampFormat = new FileTimestampFormat();
}

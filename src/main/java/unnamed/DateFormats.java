package unnamed;

public final class DateFormats {

	// Zur korrekten Übersetzung der Datumsfelder in Deutsch (De)
	public static final ThreadLocal  germanLongDateFormat = new GermanLongDateFormat();
	   
	static final ThreadLocal fileTimestampFormat = new FileTimestampFormat();
}

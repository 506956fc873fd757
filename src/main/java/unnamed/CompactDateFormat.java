/*
 * Supplies each thread its own SimpleDateFormat for eight-digit year-month-day text in the German
 * locale.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CompactDateFormat extends ThreadLocal<DateFormat> {

    @Override
    protected final DateFormat initialValue() {
        return new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
    }
}

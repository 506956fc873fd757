/*
 * Supplies each thread its own SimpleDateFormat that writes the full month name and the year in
 * the German locale.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class MonthYearFormat extends ThreadLocal<DateFormat> {

    @Override
    protected final DateFormat initialValue() {
        return new SimpleDateFormat("MMMM yyyy", Locale.GERMANY);
    }
}

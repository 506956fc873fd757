/*
 * Supplies each thread its own SimpleDateFormat that writes day, full month name and year in the
 * German locale.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class DayMonthYearFormat extends ThreadLocal<DateFormat> {

    @Override
    protected final DateFormat initialValue() {
        return new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
    }
}

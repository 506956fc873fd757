package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Per-thread German "MMMM yyyy" formatter, for example "März 2024".
 */
final class MonthYearFormat extends ThreadLocal {

    @Override
    protected final Object initialValue() {
        return new SimpleDateFormat("MMMM yyyy", Locale.GERMANY);
    }
}

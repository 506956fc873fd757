package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gives German month names per thread, for example "05. März 2024".
 */
final class DayMonthYearFormat extends ThreadLocal {

    @Override
    protected final Object initialValue() {
        return new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
    }
}

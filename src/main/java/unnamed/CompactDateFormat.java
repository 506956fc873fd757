package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One parser per thread, because SimpleDateFormat is not thread-safe.
 */
final class CompactDateFormat extends ThreadLocal {

    @Override
    protected final Object initialValue() {
        return new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
    }
}

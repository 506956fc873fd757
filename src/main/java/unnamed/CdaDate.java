/*
 * Turns a digit-only date string of year, year-month or full-date precision into German display
 * text. isValidFormat gates both formatDate and isFullDate, and formatDate parses through the
 * compact year-month-day formatter, then reformats with the long or month-year formatter held per
 * thread.
 */
package unnamed;

import java.text.DateFormat;
import java.util.Date;

public final class CdaDate {

    private String value;

    /**
     * Each formatter lives in a ThreadLocal because a SimpleDateFormat instance must not be shared
     * between threads.
     */
    private static final ThreadLocal<DateFormat> compactDateFormat = new CompactDateFormat();
    private static final ThreadLocal<DateFormat> longDateFormat = new DayMonthYearFormat();
    private static final ThreadLocal<DateFormat> monthYearFormat = new MonthYearFormat();

    public CdaDate(String value) {
        this.value = value;
    }

    public final boolean isValidFormat() {
        // Accepts four to eight digits, so five- and seven-digit values pass here, but formatDate
        // still returns null for them.
        if (this.value == null || this.value.length() < 4 || this.value.length() > 8 || !this.value.matches("[0-9]+")) {
            return false;
        } else {
            return true;
        }
    }

    public final String formatDate() {
        if (!isValidFormat()) {
            return null;
        }

        if (this.value.length() == 8) {
            try {
                Date date = compactDateFormat.get().parse(this.value);
                return longDateFormat.get().format(date);
            } catch (Exception ex) {
                return null;
            }
        } else if (this.value.length() == 6) {
            try {
                // Appending day 01 lets a six-digit year-month value parse with the eight-digit
                // pattern, and the month-year output then drops the day again.
                Date date = compactDateFormat.get().parse(this.value + "01"); // add day to have valid format
                return monthYearFormat.get().format(date);
            } catch (Exception ex) {
                return null;
            }
        } else if (this.value.length() == 4) {
            // A four-digit year is returned unchanged, without any parsing.
            return this.value;
        }

        return null;
    }

    public final boolean isFullDate() {
        return isValidFormat() && this.value.length() == 8;
    }
}

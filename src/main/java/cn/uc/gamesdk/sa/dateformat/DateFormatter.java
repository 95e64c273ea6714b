/*
 * Formats a Date with Android's DateFormat and then adds millisecond support. Each run of the
 * letter 'f' left in the formatted text is replaced by the date's millisecond, zero-padded to the
 * length of the run. The result keeps spans when the pattern was Spanned and is a plain String
 * otherwise.
 */
package cn.uc.gamesdk.sa.dateformat;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormatter
{
	public static final char MILLISECOND_CODE = 'f';

    public static final CharSequence format(CharSequence format, Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        SpannableStringBuilder sb = new SpannableStringBuilder(DateFormat.format(format, cal));
        int count = 1, c;
        String replacement = null;
        // Scans the text in runs of equal characters. j advances by the run length, or by the
        // inserted length after a replacement, so newly written digits are never rescanned.
        for (int j = 0, length=sb.length(); j < length; j += count) {
            count = 1;
            c = sb.charAt(j);
            while ((j + count < length) && (sb.charAt(j + count) == c))
                ++count;

            switch (c) {
                case MILLISECOND_CODE:
                    // For example, 45 ms with "fff" gives "045", and 7 ms with "ff" gives "07".
                    replacement = padWithZeros(cal.get(GregorianCalendar.MILLISECOND), count);
                    break;
                default:
                    replacement = null;
            }

            if (replacement != null) {
                sb.replace(j, j + count, replacement);
                count = replacement.length();
                // The replacement may have grown or shrunk the builder, so the loop bound is
                // refreshed.
                length = sb.length();
                replacement = null;
            }
        }
        return (format instanceof Spanned) ? new SpannedString(sb) : sb.toString();
    }

    private static final String padWithZeros(int number, int digits) {
        String text = String.valueOf(number);
        // Numbers wider than the requested width come back unchanged, so 123 with 2 digits stays
        // "123".
        if (text.length() >= digits)
            return text;
        else {
            char[] padded = new char[digits];
            for (int i = 0; i < digits; i++) {
                padded[i] = '0';
            }
            // Copies the digits into the right end of the zero-filled array.
            text.getChars(0, text.length(), padded, digits - text.length());
            return new String(padded);
        }
    }
}

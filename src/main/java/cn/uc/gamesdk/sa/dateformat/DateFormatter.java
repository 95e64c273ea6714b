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
        CharSequence tmpResult = DateFormat.format(format, cal);
        SpannableStringBuilder sb = new SpannableStringBuilder(tmpResult);
        int count = 1, i;
        String tmp = null;
        for (int j = 0, length=sb.length(); j < length; j += count) {
            count = 1;
            i = sb.charAt(j);
            while ((j + count < length) && (sb.charAt(j + count) == i))
                ++count;

            switch (i) {
                case MILLISECOND_CODE:
                    tmp = padWithZeros(cal.get(GregorianCalendar.MILLISECOND), count);
                    break;
                default:
                    tmp = null;
            }

            if (tmp != null) {
                sb.replace(j, j + count, tmp);
                count = tmp.length();
                length = sb.length();
                tmp = null;
            }
        }
        return (format instanceof Spanned) ? new SpannedString(sb) : sb.toString();
    }

    private static final String padWithZeros(int number, int digits) {
        String x = String.valueOf(number);
        if (x.length() >= digits)
            return x;
        else {
            char[] tmp = new char[digits];
            for (int i = 0; i < digits; i++) {
                tmp[i] = '0';
            }
            x.getChars(0, x.length(), tmp, digits - x.length());
            return new String(tmp);
        }
    }
}

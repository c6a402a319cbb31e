/*
 * Provides string helpers for rotating and swapping characters, random decimal codes, and
 * converting between Date and text. The date methods build a new SimpleDateFormat on each call and
 * fall back to DATE_FORMAT when fmt is null. dateFromValue formats its numeric parts into text and
 * parses that text back.
 */
package kr.pridabex.common;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
    public static final String STRING_DATE_FORMAT = "%04d-%02d-%02d %02d:%02d:%02d";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Rotates right by one: "abcd" becomes "dabc". An empty string throws.
     */
    public static String rShift(String Input)
    {
        return Input.charAt(Input.length() - 1) + Input.substring(0, Input.length() - 1);
    }

    /**
     * Rotates right by n modulo the length: "abcde" with n=7 gives N=2, so the result is "de" +
     * "abc" = "deabc". A multiple of the length returns the input unchanged.
     */
    public static String nrShift(String Input, int n)
    {
        int N = n % Input.length();
        if(N == 0)
            return Input;
        else
            return Input.substring(Input.length() - N, Input.length()) + Input.substring(0, Input.length() - N);
    }

    /**
     * Both indices wrap modulo the length: "abcd" with n1=1 and n2=6 swaps indices 1 and 2, giving
     * "acbd". Equal indices return an equal string.
     */
    public static String exchange(String Input, int n1, int n2)
    {
        if(Input.length() == 0)
            return Input;
        n1 %= Input.length();
        n2 %= Input.length();
        final char c1 = Input.charAt(n1);
        final char c2 = Input.charAt(n2);
        StringBuilder sb = new StringBuilder(Input);
        sb.setCharAt(n1, c2);
        sb.setCharAt(n2, c1);
        return sb.toString();
    }

    public static String getRandomCode(int nDigit) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<nDigit; i++) {
            // Each digit is 0 to 9, and leading zeros are kept, so the result is exactly nDigit
            // characters long; zero or a negative count gives an empty string.
            int j = new SecureRandom().nextInt(9 + 1);
            sb.append(j);
        }
        return sb.toString();
    }

    public static String stringFromDate(final Date date, String fmt) {
        if(fmt == null) fmt = DATE_FORMAT;
        final SimpleDateFormat sdfFmt = new SimpleDateFormat(fmt);
        return sdfFmt.format(date);
    }
    public static Date dateFromString(final String szDate, String fmt) {
        Date date = null;
        // Empty or null input, and text that fails to parse, both return null; a parse failure is
        // also printed.
        if(szDate == null || szDate.length() == 0) return date;

        if(fmt == null) fmt = DATE_FORMAT;
        SimpleDateFormat sdfFmt = new SimpleDateFormat(fmt);
        try {
            date = sdfFmt.parse(szDate);
        }
        catch (ParseException pe)
        {
            pe.printStackTrace();
        }
        return date;
    }

    /**
     * Pads the year to four digits and every other field to two, so month 3 becomes "03". The
     * output matches DATE_FORMAT.
     */
    public static String stringFromValue(final int wYear, final int wMonth, final int wDay, final int wHour, final int wMinute, final int wSecond) {
        return String.format(STRING_DATE_FORMAT, wYear, wMonth, wDay, wHour, wMinute, wSecond);
    }
    /**
     * Month is 1-based here because the text is parsed with MM. The formatter is lenient by
     * default, so out-of-range fields roll over: month 13 becomes January of the next year.
     */
    public static Date dateFromValue(final int wYear, final int wMonth, final int wDay, final int wHour, final int wMinute, final int wSecond) {
        String szDate = stringFromValue(wYear, wMonth, wDay, wHour, wMinute, wSecond);
        return dateFromString(szDate, DATE_FORMAT);
    }
}

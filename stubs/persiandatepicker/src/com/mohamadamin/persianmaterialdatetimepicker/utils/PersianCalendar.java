package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;

/**
 * Stand-in for PersianCalendar of the PersianMaterialDateTimePicker library (com.mohamadamin), which
 * Maven Central does not serve. Written for this project from its callers (SubmitCheckFragment,
 * SubmitReceiptFragment, DateOptionGroup, both RegisterFragments, and this stand-in's
 * DatePickerDialog): a calendar on the current moment that also gives its day in the Persian solar
 * hijri (Jalali) calendar. The conversion is Borkowski's arithmetic: the years where the 33-year
 * leap pattern restarts are listed, and from them the March day of each 1 Farvardin is found.
 */
public class PersianCalendar extends GregorianCalendar {

    // Jalali years at which the leap-year pattern starts a new run.
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    public PersianCalendar() {
        super();
    }

    public int getPersianYear() {
        return toPersian()[0];
    }

    /**
     * 0 is Farvardin, 11 is Esfand.
     */
    public int getPersianMonth() {
        return toPersian()[1];
    }

    public int getPersianDay() {
        return toPersian()[2];
    }

    public static boolean isPersianLeapYear(int persianYear) {
        return yearStart(persianYear)[0] == 0;
    }

    /**
     * {year, month (0-based), day} of this calendar's date.
     */
    private int[] toPersian() {
        int gy = get(YEAR);
        int day = dayNumber(gy, get(MONTH) + 1, get(DAY_OF_MONTH));
        int jy = gy - 621;
        int[] start = yearStart(jy);
        int k = day - dayNumber(gy, 3, start[1]);
        if (k >= 0) {
            // The first six months have 31 days.
            if (k <= 185) {
                return new int[]{jy, k / 31, k % 31 + 1};
            }
            k -= 186;
        } else {
            // Before 1 Farvardin: the day is in the last months of the year before.
            jy--;
            k += 179;
            if (start[0] == 1) {
                k++;
            }
        }
        return new int[]{jy, 6 + k / 30, k % 30 + 1};
    }

    /**
     * For a Jalali year: {its place in the 4-year leap run (0 = leap year), the March day of its
     * 1 Farvardin in the Gregorian year jy + 621}.
     */
    private static int[] yearStart(int jy) {
        if (jy < BREAKS[0] || jy >= BREAKS[BREAKS.length - 1]) {
            throw new IllegalArgumentException("Persian year out of range: " + jy);
        }
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) {
                break;
            }
            leapJ += jump / 33 * 8 + jump % 33 / 4;
            jp = jm;
        }
        int n = jy - jp;
        // Leap years before this one, since the epoch.
        leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4) {
            leapJ++;
        }
        // Gregorian leap days in the same span.
        int leapG = gy / 4 - (gy / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapJ - leapG;
        if (jump - n < 6) {
            n = n - jump + (jump + 4) / 33 * 33;
        }
        int leap = ((n + 1) % 33 - 1) % 4;
        if (leap == -1) {
            leap = 4;
        }
        return new int[]{leap, march};
    }

    /**
     * Julian day number of a Gregorian date (month 1-based).
     */
    private static int dayNumber(int gy, int gm, int gd) {
        int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4
                + (153 * ((gm + 9) % 12) + 2) / 5
                + gd - 34840408;
        return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
    }
}

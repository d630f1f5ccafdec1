/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: date
 * arithmetic on a Calendar.
 */
package com.ysscale.framework.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The date moved by amount units of the Calendar field. */
    public static Date addTime(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}

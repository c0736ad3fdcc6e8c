/*
 * Static helpers that format, parse and subtract date-times held as strings in the "yyyy-MM-dd
 * HH:mm:ss" pattern (df) or the "yyyy-MM-dd" pattern (df1). Both formatters are static fields
 * shared by every method, so all parsing and formatting goes through the same two instances. Most
 * duration methods take a millisecond difference and split it into day, hour, minute and second
 * fields by repeated division and subtraction. They differ in which two instants they compare and
 * in what they return on failure. getWheelView builds start and end bounds for a chosen year and
 * month relative to today.
 */
package com.alrenia.agency.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {
    /**
     * Full pattern with a 24-hour hour field, used for parsing and formatting everywhere except
     * getNowDate and the three-argument formatDate.
     */
    static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
    //获取当前时间（yyyy-MM-dd HH:mm:ss）
    public static String getNowTime() {
        long time = System.currentTimeMillis();
        Date mDate = new Date(time);
        return df.format(mDate);
    }

    /**
     * Returns yesterday at 23:59:59 by decrementing the day of month; on the first of the month
     * nothing is changed and the current moment is returned as is.
     */
    public static Date getLastDay() {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DATE);
        if (currentDay != 1) {
            currentDay--;
            calendar.set(Calendar.DATE, currentDay);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }
        return calendar.getTime();
    }

    /**
     * Returns a map where key 1 holds "1", "0" or "-1" for a chosen month before, equal to or
     * after the current month, key 2 the latest allowed date-time and key 3 the earliest, both in
     * the full pattern. The month is zero-based, as in Calendar.
     */
    public static Map<Integer,String> getWheelView(int year,int month) {
        Map<Integer,String> map = new HashMap<>();
        Calendar calendar=Calendar.getInstance();
        Calendar selectedCalendar= Calendar.getInstance();
        long time = System.currentTimeMillis();
        Date mDate = new Date(time);
        // Both calendars start at today 23:59:59, so the comparison below depends only on the year
        // and month set on selectedCalendar, and equality means the current month.
        mDate.setHours(23);
        mDate.setMinutes(59);
        mDate.setSeconds(59);
        calendar.setTime(mDate);
        selectedCalendar.setTime(mDate);
        selectedCalendar.set(Calendar.YEAR,year);
        selectedCalendar.set(Calendar.MONTH,month);
        long currentDate = calendar.getTimeInMillis();//当前时间
        long selectedDate = selectedCalendar.getTimeInMillis();//选择时间
        int currentDay = selectedCalendar.get(Calendar.DATE);//结束日期的天
        // Past month: the end bound becomes the month's last day and the start bound its first day
        // at 00:00:00.
        if (currentDate > selectedDate) {//选择的日期<当前日期
            switch (month) {
                case Calendar.JANUARY:
                case Calendar.MARCH:
                case Calendar.MAY:
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.OCTOBER:
                case Calendar.DECEMBER:
                    currentDay = 31;
                    break;
                case Calendar.FEBRUARY:
                    // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400, so
                    // a century year gets 29 days only when divisible by 400.
                    currentDay = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;
                    break;
                case Calendar.APRIL:
                case Calendar.JUNE:
                case Calendar.SEPTEMBER:
                case Calendar.NOVEMBER:
                    currentDay = 30;
                    break;
                default:
                    break;
            }
            map.put(1,"1");
            calendar.set(Calendar.DATE,1);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else if (currentDate == selectedDate) {//选择当前月日期
            // Current month: the end is yesterday at 23:59:59 and the start the 1st at 00:00:00;
            // on the 1st both bounds collapse to today at 00:00:00 because there is no earlier
            // day.
            if (currentDay > 1) {
                currentDay--;
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else {//当前日期为月份第一天
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
                selectedCalendar.set(Calendar.MINUTE, 0);
                selectedCalendar.set(Calendar.SECOND, 0);
            }
            map.put(1,"0");
        } else {//选择的日期>当前日期
            // Future month: both bounds keep today's day number and 23:59:59, moved into the
            // chosen year and month, so they are equal.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            map.put(1,"-1");
        }
        // Applied after the branches so every case ends with the chosen month and the computed day
        // on the end bound.
        selectedCalendar.set(Calendar.MONTH, month);
        selectedCalendar.set(Calendar.DATE,currentDay);
        String maxCalStr=df.format(selectedCalendar.getTime());
        String minCalStr=df.format(calendar.getTime());
        map.put(2,maxCalStr);
        map.put(3,minCalStr);
        return map;
    }

    //获取当前日期 yyyy-MM-dd
    public static String getNowDate() {
        long time = System.currentTimeMillis();
        Date mDate = new Date(time);
        return df1.format(mDate);
    }

    // 计算两个日期之间的时长
    public static String getTime(String string1, String string2) {
        // Subtracts the first time from the second and splits the milliseconds; for example
        // 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second, returned as "1天1小时1分1秒". A
        // later first argument makes every field zero or negative, since division truncates toward
        // zero. Any parse failure returns "数据异常".
        try {
            Date date1 = df.parse(string1);
            Date date2 = df.parse(string2);
            long l = (date2.getTime() - date1.getTime());
            long d = l / (1000 * 60 * 60 * 24L);
            l = l - (d * (1000 * 60 * 60 * 24L));
            long h = l / (60 * 60 * 1000);
            l = l - (h * (60 * 60 * 1000L));
            long m = l / (60 * 1000L);
            l = l - (m * (60 * 1000L));
            long s = l / 1000L;
            return d + "天" + h + "小时" + m + "分" + s + "秒";
        } catch (Exception e) {
        }
        return "数据异常";
    }

    /**
     * Same split as getTime but returned as {days, hours, minutes, seconds}; on a parse failure
     * the array stays all zeros, the same as for two equal times.
     */
    public static long[] getTimes(String string1, String string2) {
        long[] longs = new long[4];
        try {
            Date date1 = df.parse(string1);
            Date date2 = df.parse(string2);
            long l = (date2.getTime() - date1.getTime());
            long d = l / (1000 * 60 * 60 * 24L);
            l = l - (d * (1000 * 60 * 60 * 24L));
            long h = l / (60 * 60 * 1000);
            l = l - (h * (60 * 60 * 1000L));
            long m = l / (60 * 1000L);
            l = l - (m * (60 * 1000L));
            long s = l / 1000L;
            longs[0]=d;
            longs[1]=h;
            longs[2]=m;
            longs[3]=s;
        } catch (Exception e) {
        }
        return longs;
    }

    //将格式化时间转换为时间戳
    public static long parseDate(String time) {
        // Returns the epoch milliseconds of a full-pattern string, or 0 when it cannot be parsed.
        try {
            Date m = df.parse(time);
            return m.getTime();
        } catch (ParseException e) {
        }
        return 0L;
    }

    //格式化指定日期时间
    public static String formatDate(int year, int month, int day, int hour, int minute, int second) {
        // Month is zero-based as in Calendar; milliseconds keep their current value but the
        // pattern does not print them. Out-of-range fields roll over, since Calendar.getInstance
        // is lenient by default.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return df.format(calendar.getTime());
    }

    /**
     * Date-only variant formatted with df1, so the time fields zeroed here do not appear in the
     * output.
     */
    public static String formatDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return df1.format(calendar.getTime());
    }

    //根据租赁时间，已租时间和开始时间返回来获取剩余时间：
    public static long[] getRemainTime(long time1, long time2, long model, String starttime) {
        long[] longs = new long[4];
        // The difference time1 - time2 is divided by model first, with integer division, and the
        // quotient is taken as hours; for example 10 - 4 with model 2 gives 3 hours, or 10,800,000
        // ms. A model of zero throws ArithmeticException here, outside the try.
        long ll = (time1 - time2) /model * 60 * 60 * 1000;//剩余毫秒数
        try {
            Date date1 = df.parse(starttime);
            // Formatting now and parsing it back drops the milliseconds, so elapsed time is
            // counted in whole seconds like the start time.
            String nowtime = df.format(new Date());
            Date date2 = df.parse(nowtime);
            long l = (ll - (date2.getTime() - date1.getTime()));//ll-已历时间
            // Once the elapsed time reaches the allowance, the result is all zeros rather than
            // negative.
            if (l <= 0) {
                longs[0] = 0;
                longs[1] = 0;
                longs[2] = 0;
                longs[3] = 0;
            } else {
                long d = l / (1000 * 60 * 60 * 24L);
                l = l - (d * (1000 * 60 * 60 * 24L));
                long h = l / (60 * 60 * 1000);
                l = l - (h * (60 * 60 * 1000L));
                long m = l / (60 * 1000L);
                l = l - (m * (60 * 1000L));
                long s = l / 1000L;
                longs[0] = d;
                longs[1] = h;
                longs[2] = m;
                longs[3] = s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return longs;
    }

    //获取使用时间
    public static long[] getUseTime(String string1) {
        // Elapsed time from string1 until now as {days, hours, minutes, seconds}; all zeros if
        // string1 cannot be parsed.
        long[] longs = new long[4];
        try {
            Date date1 = df.parse(string1);
            String nowtime = df.format(new Date());
            Date date2 = df.parse(nowtime);
            long l = (date2.getTime() - date1.getTime());
            long d = l / (1000 * 60 * 60 * 24L);
            l = l - (d * (1000 * 60 * 60 * 24L));
            long h = l / (60 * 60 * 1000);
            l = l - (h * (60 * 60 * 1000L));
            long m = l / (60 * 1000L);
            l = l - (m * (60 * 1000L));
            long s = l / 1000L;
            longs[0]=d;
            longs[1]=h;
            longs[2]=m;
            longs[3]=s;
        } catch (Exception e) {

        }
        return longs;
    }

    //根据开始时间和h获取结束时间
    public static String addHour(String evalue, long time) {
        // Adds time hours to a full-pattern string; an unparseable input is returned unchanged.
        String value = evalue;
        long l;
        try {
            Date date1 = df.parse(evalue);
            l = date1.getTime() + time * 60 * 60 * 1000;
            value=df.format(new Date(l));
        } catch (Exception e) {
        }
        return value;
    }

    //根据时间和h获取提前h小时的时间
    public static String minHour(String evalue, long time) {
        // Subtracts time hours from a full-pattern string; an unparseable input is returned
        // unchanged.
        String value = evalue;
        long l;
        try {
            Date date1 = df.parse(evalue);
            l = date1.getTime() - time * 60 * 60 * 1000;
            value=df.format(new Date(l));
        } catch (Exception e) {
        }
        return value;
    }

    //从当前时间获取剩余时间：
    public static long[] getLeftTime(String string1) {
        // Time from now until string1; index 4 carries the raw millisecond difference, which is
        // negative once string1 has passed, so callers can test it without combining the fields.
        long[] longs = new long[5];
        try {
            Date date1 = df.parse(string1);
            String nowtime = df.format(new Date());
            Date date2 = df.parse(nowtime);
            long l = (date1.getTime() - date2.getTime());
            long d = l / (1000 * 60 * 60 * 24L);
            l = l - (d * (1000 * 60 * 60 * 24L));
            long h = l / (60 * 60 * 1000);
            l = l - (h * (60 * 60 * 1000L));
            long m = l / (60 * 1000L);
            l = l - (m * (60 * 1000L));
            long s = l / 1000L;
            longs[0]=d;
            longs[1]=h;
            longs[2]=m;
            longs[3]=s;
            longs[4]=(date1.getTime() - date2.getTime());
        } catch (Exception e) {
        }
        return longs;
    }

    //从预计订单时间获取剩余时间：
    public static long[] getLeftTime(String nowtime, String endtime) {
        // Like the one-argument form but measured from the given nowtime, with one second added
        // before splitting; for example a 59,000 ms gap becomes 60,000 and reads as 0 days, 0
        // hours, 1 minute, 0 seconds. Index 4 includes that extra second.
        long[] longs = new long[5];
        try {
            Date date1 = df.parse(endtime);
            Date date2 = df.parse(nowtime);
            long l = (date1.getTime() - date2.getTime()+1000);
            long d = l / (1000 * 60 * 60 * 24L);
            l = l - (d * (1000 * 60 * 60 * 24L));
            long h = l / (60 * 60 * 1000);
            l = l - (h * (60 * 60 * 1000L));
            long m = l / (60 * 1000L);
            l = l - (m * (60 * 1000L));
            long s = l / 1000L;
            longs[0]=d;
            longs[1]=h;
            longs[2]=m;
            longs[3]=s;
            longs[4]=(date1.getTime() - date2.getTime()+1000);
        } catch (Exception e) {
        }
        return longs;
    }
}

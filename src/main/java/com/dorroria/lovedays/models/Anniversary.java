package com.dorroria.lovedays.models;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Ordered by dday, largest first; compareTo returns another.dday - dday, so dday 10 against 3
 * gives 3 - 10 = -7 and 10 sorts first.
 */
public class Anniversary implements Comparable<Anniversary>, Serializable {

    public static final int REPEAT_NONE    = 0;
    public static final int REPEAT_WEEKLY  = 1;
    public static final int REPEAT_MONTHLY = 2;
    public static final int REPEAT_YEARLY  = 3;

    public static final int TYPE_NORMAL   = 0;
    public static final int TYPE_BIRTHDAY = 1;

    public String id;
    public String title;

    public DateTime date;
    /**
     * For the user's own entries, the date they are stored under; a yearly entry's later years
     * keep their first year's.
     */
    public DateTime storedDate;
    public int dday;
    public int passed;

    public int repeat = REPEAT_NONE;
    public int type = TYPE_NORMAL;

    public boolean editable = true;

    @Override
    public int compareTo(Anniversary another) {
        return another.dday - dday;
    }

}

/*
 * Holds one dated entry. It stores a day number (depoch), how that day's distance from today is
 * shown, how it repeats, and indices into parallel tables of background and icon drawables and of
 * method and repeat name strings. New records pick their background and icon index at random
 * through SProbability with equal weights, and the copy constructor duplicates a record field by
 * field. Date methods convert between the day number and Calendar milliseconds through SDateTime,
 * and the display text is derived from depoch minus SDateTime.getDepoch(0). Every lookup by bg,
 * icon, method or repeat clamps an out-of-range index to 0 instead of throwing.
 */
package com.velsadex.afterthen;

import android.content.Context;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SProbability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class Record {
    private final static String TAG = "Record";
    private final static boolean DEBUG = false;

    /**
     * Display modes read by getDaysString; METHOD_COUNT_MAX equals the number of modes and the
     * length of METHOD_NAME_STRING_RES, which is three.
     */
    final static int METHOD_COUNTDOWN = 0;
    final static int METHOD_COUNT_DAY = 1;
    final static int METHOD_COUNT_WEEK = 2;
    final static int METHOD_COUNT_MAX = 3;

    /**
     * Indexed by the METHOD_ constants, so the entry order must follow their values 0 to 2.
     */
    private final static int[] METHOD_NAME_STRING_RES = {
            R.string.method_countdown,
            R.string.method_count_day,
            R.string.method_count_week
    };

    /**
     * Repeat rules applied by setToNextRepeat; REPEAT_MAX equals the number of rules and bounds
     * the row loop in SelRepeatDialog.
     */
    final static int REPEAT_NONE = 0;
    final static int REPEAT_MONTHLY = 1;
    final static int REPEAT_YEARLY = 2;
    final static int REPEAT_MAX = 3;

    /**
     * Indexed by the REPEAT_ constants, so the order must follow their values 0 to 2.
     */
    private final static int[] REPEAT_NAME_STRING_RES = {
            R.string.repeat_none,
            R.string.repeat_monthly,
            R.string.repeat_yearly
    };

    int id;
    String title;
    /**
     * Day number in SDateTime's scale; a value of 0 or below makes getDateString return an empty
     * string.
     */
    int depoch;
    boolean atTop;
    int method;
    int repeat;
    String something;
    boolean archived;
    boolean notified;
    /**
     * The _h icons are returned by the light getters and the _d icons by the dark one, both
     * indexed by the same icon value, so the two tables must keep the same thirty entries in the
     * same order.
     */
    private static final int[] ICON_H_DRAWABLE_RES = {
            R.drawable.icon_cake_h,
            R.drawable.icon_heart_h,
            R.drawable.icon_drink_h,
            R.drawable.icon_tree_h,
            R.drawable.icon_rose_h,
            R.drawable.icon_lollipop_h,
            R.drawable.icon_strawberry_h,
            R.drawable.icon_balloon_h,
            R.drawable.icon_weight_h,
            R.drawable.icon_ring_h,
            R.drawable.icon_tie_h,
            R.drawable.icon_egg_h,
            R.drawable.icon_love_h,
            R.drawable.icon_apple_h,
            R.drawable.icon_crown_h,
            R.drawable.icon_tea_h,
            R.drawable.icon_travel_h,
            R.drawable.icon_dog_h,
            R.drawable.icon_check_h,
            R.drawable.icon_star_h,
            R.drawable.icon_hat_h,
            R.drawable.icon_bottle_h,
            R.drawable.icon_plane_h,
            R.drawable.icon_flower_h,
            R.drawable.icon_basketball_h,
            R.drawable.icon_gift_h,
            R.drawable.icon_write_h,
            R.drawable.icon_exam_h,
            R.drawable.icon_cat_h,
            R.drawable.icon_sneaker_h
    };
    private static final int[] ICON_D_DRAWABLE_RES = {
            R.drawable.icon_cake_d,
            R.drawable.icon_heart_d,
            R.drawable.icon_drink_d,
            R.drawable.icon_tree_d,
            R.drawable.icon_rose_d,
            R.drawable.icon_lollipop_d,
            R.drawable.icon_strawberry_d,
            R.drawable.icon_balloon_d,
            R.drawable.icon_weight_d,
            R.drawable.icon_ring_d,
            R.drawable.icon_tie_d,
            R.drawable.icon_egg_d,
            R.drawable.icon_love_d,
            R.drawable.icon_apple_d,
            R.drawable.icon_crown_d,
            R.drawable.icon_tea_d,
            R.drawable.icon_travel_d,
            R.drawable.icon_dog_d,
            R.drawable.icon_check_d,
            R.drawable.icon_star_d,
            R.drawable.icon_hat_d,
            R.drawable.icon_bottle_d,
            R.drawable.icon_plane_d,
            R.drawable.icon_flower_d,
            R.drawable.icon_basketball_d,
            R.drawable.icon_gift_d,
            R.drawable.icon_write_d,
            R.drawable.icon_exam_d,
            R.drawable.icon_cat_d,
            R.drawable.icon_sneaker_d
    };
    /**
     * The four background tables are all indexed by the same bg value, so each must keep six
     * entries in matching order; randBgId sizes its draw from this table alone.
     */
    private static final int[] BG_H_DRAWABLE_RES = {
            R.drawable.xml_bg0_h,
            R.drawable.xml_bg1_h,
            R.drawable.xml_bg2_h,
            R.drawable.xml_bg3_h,
            R.drawable.xml_bg4_h,
            R.drawable.xml_bg5_h
    };
    private static final int[] BG_D_DRAWABLE_RES = {
            R.drawable.xml_bg0_d,
            R.drawable.xml_bg1_d,
            R.drawable.xml_bg2_d,
            R.drawable.xml_bg3_d,
            R.drawable.xml_bg4_d,
            R.drawable.xml_bg5_d
    };
    private static final int[] BG_SEL_DRAWABLE_RES = {
            R.drawable.xml_bg0_sel,
            R.drawable.xml_bg1_sel,
            R.drawable.xml_bg2_sel,
            R.drawable.xml_bg3_sel,
            R.drawable.xml_bg4_sel,
            R.drawable.xml_bg5_sel
    };
    private static final int[] DIALOG_BG_DRAWABLE_RES = {
            R.drawable.xml_dialog_bg0,
            R.drawable.xml_dialog_bg1,
            R.drawable.xml_dialog_bg2,
            R.drawable.xml_dialog_bg3,
            R.drawable.xml_dialog_bg4,
            R.drawable.xml_dialog_bg5
    };
    /**
     * bg and icon are indices into the tables above, not drawable ids.
     */
    int type;
    int bg;
    int icon;
    int count;
    int createdAt;
    int updatedAt;

    /**
     * A new record starts with empty text, unarchived, counting down and not repeating; between
     * new records only bg, icon and createdAt differ, and the first two are chosen at random.
     */
    Record() {
        id = 0;
        title = "";
        depoch = 0;
        atTop = false;
        method = METHOD_COUNTDOWN;
        repeat = REPEAT_NONE;
        something = "";
        archived = false;
        notified = false;
        type = 1;
        bg = randBgId();
        icon = randIconId();
        count =  0;
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * Field-by-field copy; every field is a primitive or an immutable String, so later changes to
     * the copy never reach the original.
     */
    Record(Record record) {
        id = record.id;
        title = record.title;
        depoch = record.depoch;
        atTop = record.atTop;
        method = record.method;
        repeat = record.repeat;
        something = record.something;
        archived = record.archived;
        notified = record.notified;
        type = record.type;
        bg = record.bg;
        icon = record.icon;
        count = record.count;
        createdAt = record.createdAt;
        updatedAt = record.updatedAt;
    }

    /**
     * Moves depoch forward one repeat period. The day number is turned into start-of-day
     * milliseconds, one calendar month or year is added, and the result is converted back. With
     * REPEAT_NONE nothing is added, so depoch is recomputed from the same day's start. Calendar
     * clamps the day of the month, so a record on the 31st moved monthly into a 30-day month lands
     * on the 30th, and a leap-day record moved yearly lands on the 28th.
     */
    void setToNextRepeat() {
        Calendar curCal = Calendar.getInstance();
        // Multiplying by 1000L does the product in long arithmetic; an int second count times 1000
        // would overflow int.
        long beginTime = SDateTime.getDayBeginEpoch(depoch) * 1000L;
        curCal.setTimeInMillis(beginTime);
        switch (repeat) {
            case REPEAT_YEARLY:
                curCal.add(Calendar.YEAR, 1);
                break;
            case REPEAT_MONTHLY:
                curCal.add(Calendar.MONTH, 1);
                break;
        }
        depoch = SDateTime.getDepoch((int) (curCal.getTimeInMillis() / 1000));
    }

    /**
     * Adds one weight of 1 per background, six in all, so SProbability sees equal weights, and
     * returns its elected value as the bg index; the drawable ids themselves play no part in the
     * draw.
     */
    private int randBgId() {
        List<Integer> rawList = new ArrayList<>();
        for (int i : BG_H_DRAWABLE_RES) {
            log("i " + i);
            rawList.add(1);
        }

        SProbability probability = new SProbability(rawList);
        return probability.elect();
    }

    /**
     * Same equal-weight draw, over the thirty icons.
     */
    private int randIconId() {
        List<Integer> rawList = new ArrayList<>();
        for (int i : ICON_H_DRAWABLE_RES) {
            log("i " + i);
            rawList.add(1);
        }

        SProbability probability = new SProbability(rawList);
        return probability.elect();
    }

    /**
     * month is zero-based as Calendar.set expects, so January is 0. A default Calendar is lenient,
     * so out-of-range values roll over; month 12, for example, becomes January of the next year.
     * The time of day stays at now, and getDepoch maps the result to a day. On any exception
     * depoch keeps its previous value.
     */
    void setDepoch(int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            depoch = SDateTime.getDepoch((int)(calendar.getTimeInMillis() / 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Formats the start of the depoch day in the default locale and time zone as year-month-day,
     * with the abbreviated weekday appended when isFull is set; a day number of 0 or less, or any
     * failure while formatting, gives an empty string.
     */
    String getDateString(boolean isFull) {
        if (depoch <= 0) return "";
        try {
            // getInstance is declared to return a DateFormat, so this cast depends on the runtime
            // type; a ClassCastException would land in the catch below.
            SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat.getInstance();
            String pattern = "yyyy-MM-dd";
            if (isFull) {
                pattern = pattern + " E";
            }
            format.applyPattern(pattern);
            long date = SDateTime.getDayBeginEpoch(depoch) * 1000L;
            return format.format(date);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * daysLeft is positive for a future day. Day mode shows the absolute count followed by the
     * days string, so -10 gives 10 and that text. Week mode splits the absolute count into weeks
     * and leftover days, so 17 gives 2W+3. Countdown mode, and any unknown method, shows D+ and
     * the count for a future day and D- and the magnitude otherwise, so -3 gives D-3 and 0 gives
     * D-0.
     */
    String getDaysString(Context context) {
        int daysLeft = getDaysLeft();
        switch (method) {
            case METHOD_COUNT_DAY:
                if (daysLeft < 0) {
                    daysLeft = -daysLeft;
                }
                return  daysLeft + context.getString(R.string.days);
            case METHOD_COUNT_WEEK:
                if (daysLeft < 0) {
                    daysLeft = -daysLeft;
                }
                return (daysLeft / 7) + "W+" + (daysLeft % 7);
            case METHOD_COUNTDOWN:
            default:
                if (daysLeft > 0) {
                    return "D+" + daysLeft;
                }
                if (daysLeft < 0) {
                    return "D-" + (-daysLeft);
                }
                return "D-" + (-daysLeft);
        }
    }

    /**
     * Takes SDateTime.getDepoch(0) as today's day number, so the result is negative once the day
     * has passed.
     */
    private int getDaysLeft() {
        int today = SDateTime.getDepoch(0);
        return depoch - today;
    }

    /**
     * Clamps an out-of-range bg to 0, so a bad stored value shows the first background; each
     * lookup below applies the same guard to its own table.
     */
    int getBgLightDrawableRes() {
        int i = 0;
        if (bg >= 0 && bg < BG_H_DRAWABLE_RES.length) {
            i = bg;
        }
        return BG_H_DRAWABLE_RES[i];
    }

    /**
     * Static form for callers that hold only an index; it reads the light table.
     */
    static int getBgDrawableRes(int bgIndex) {
        int i = 0;
        if (bgIndex >= 0 && bgIndex < BG_H_DRAWABLE_RES.length) {
            i = bgIndex;
        }
        return BG_H_DRAWABLE_RES[i];
    }

    int getBgDarkDrawableRes() {
        int i = 0;
        if (bg >= 0 && bg < BG_D_DRAWABLE_RES.length) {
            i = bg;
        }
        return BG_D_DRAWABLE_RES[i];
    }

    int getBgSelDrawableRes() {
        int i = 0;
        if (bg >= 0 && bg < BG_SEL_DRAWABLE_RES.length) {
            i = bg;
        }
        return BG_SEL_DRAWABLE_RES[i];
    }

    int getDialogBgDrawableRes() {
        int i = 0;
        if (bg >= 0 && bg < DIALOG_BG_DRAWABLE_RES.length) {
            i = bg;
        }
        return DIALOG_BG_DRAWABLE_RES[i];
    }

    int getIconLightDrawableRes() {
        int i = 0;
        if (icon >= 0 && icon < ICON_H_DRAWABLE_RES.length) {
            i = icon;
        }
        return ICON_H_DRAWABLE_RES[i];
    }

    /**
     * Thirty; SelIconDialog uses it to decide which of its slots get an icon.
     */
    static int getIconListSize() {
        return ICON_H_DRAWABLE_RES.length;
    }

    static int getIconDrawableRes(int iconIndex) {
        int i = 0;
        if (iconIndex >= 0 && iconIndex < ICON_H_DRAWABLE_RES.length) {
            i = iconIndex;
        }
        return ICON_H_DRAWABLE_RES[i];
    }

    int getIconDarkDrawableRes() {
        int i = 0;
        if (icon >= 0 && icon < ICON_D_DRAWABLE_RES.length) {
            i = icon;
        }
        return ICON_D_DRAWABLE_RES[i];
    }

    /**
     * A null context gives an empty string; a method value outside 0 to 2 falls back to the first
     * name.
     */
    String getMethodName(Context context) {
        if (context == null) return "";
        int i = 0;
        if (method >= 0 && method < METHOD_NAME_STRING_RES.length) {
            i = method;
        }
        return context.getString(METHOD_NAME_STRING_RES[i]);
    }

    /**
     * Static counterpart that takes the index directly, with the same null and range handling.
     */
    static String countMethodName(Context context, int index) {
        if (context == null) return "";
        int i = 0;
        if (index >= 0 && index < METHOD_NAME_STRING_RES.length) {
            i = index;
        }
        return context.getString(METHOD_NAME_STRING_RES[i]);
    }

    String getRepeatName(Context context) {
        if (context == null) return "";
        int i = 0;
        if (repeat >= 0 && repeat < REPEAT_NAME_STRING_RES.length) {
            i = repeat;
        }
        return context.getString(REPEAT_NAME_STRING_RES[i]);
    }

    /**
     * SelRepeatDialog uses this to label each of its rows.
     */
    static String repeatName(Context context, int index) {
        if (context == null) return "";
        int i = 0;
        if (index >= 0 && index < REPEAT_NAME_STRING_RES.length) {
            i = index;
        }
        return context.getString(REPEAT_NAME_STRING_RES[i]);
    }

    private static void log(String cont) {
    }
}

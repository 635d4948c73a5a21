/*
 * Holds membership and donation prices as whole hundredths for the dollar and yuan units, with
 * defaults used when stored prices are missing or incomplete. Prices round-trip as JSON through
 * SConfigsBase, and save and set stamp the stored copy with the current epoch time. load returns
 * the stored or default prices at once and, when the stamp is over eight hours old, asks
 * SPayController to update them, so new values appear only on a later load. Getters pick the
 * dollar field when the unit is "$" and the yuan field otherwise.
 */
package com.velsadex.slib.business;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import com.google.gson.Gson;

@SuppressWarnings({"unused", "rawtypes"})
public class SMemberPrices {
    private static final String TAG = "SMemberPrices";
    public static final boolean DEBUG = false;

    public int usdWeekTrial = 20;
    public int usdAnnualMember = 399;
    public int rmbWeekTrial = 80;
    public int rmbAnnualMember = 1990;
    public int usdDonateA = 990;
    public int usdDonateB = 2000;
    public int rmbDonateA = 6660;
    public int rmbDonateB = 15000;
    // Epoch seconds of the last save; it stays 0 on a new object, so default prices always count
    // as stale.
    public int timestamp;

    private static final int PRICE_AVAILABLE_TIME = 8 * 3600;

    public static String encode(SMemberPrices prices) {
        Gson gson = new Gson();
        return gson.toJson(prices);
    }

    public static SMemberPrices decode(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SMemberPrices.class);
    }

    // A single non-positive price makes the whole set count as empty, so load falls back to every
    // default.
    public boolean isEmpty() {
        return  (usdWeekTrial <= 0)
                ||
                (usdAnnualMember <= 0)
                ||
                (rmbWeekTrial <= 0)
                ||
                (rmbAnnualMember <= 0)
                ||
                (usdDonateA <= 0)
                ||
                (usdDonateB <= 0)
                ||
                (rmbDonateA <= 0)
                ||
                (rmbDonateB <= 0);
    }

    public int getAnnualMemberPriceAmount(String unit) {
        // Any unit other than "$" selects the yuan price.
        if (unit.equals("$")) return usdAnnualMember;
        return rmbAnnualMember;
    }

    // sureChange selects donation B over A; the unit comes from SPayController rather than a
    // parameter.
    public int getDonatePriceAmount(boolean sureChange) {
        final String unit = SPayController.getInstance().paymentUnit();
        if (unit.equals("$")) {
            if (sureChange) return usdDonateB;
            return usdDonateA;
        }
        if (sureChange) return rmbDonateB;
        return rmbDonateA;
    }

    public int getDonationAPriceAmount(String unit) {
        if (unit.equals("$")) return usdDonateA;
        return rmbDonateA;
    }

    public int getDonationBPriceAmount(String unit) {
        if (unit.equals("$")) return usdDonateB;
        return rmbDonateB;
    }

    public int getMemberPriceAmount(boolean forAnnualMember) {
        final String unit = SPayController.getInstance().paymentUnit();
        if (unit.equals("$")) {
            if (forAnnualMember) return usdAnnualMember;
            return usdWeekTrial;
        }
        if (forAnnualMember) return rmbAnnualMember;
        return rmbWeekTrial;
    }

    public int getWeekTrialPriceAmount(String unit) {
        if (unit.equals("$")) return usdWeekTrial;
        return rmbWeekTrial;
    }

    public static SMemberPrices load(SActivityBase ctx) {
        SMemberPrices prices = SMemberPrices.decode(SConfigsBase.getMemberPricesJson());
        // A defaults object keeps timestamp 0, so the staleness check below always requests an
        // update.
        if (prices == null || prices.isEmpty()) prices = new SMemberPrices();
        int now = SDateTime.getEpochTime();
        // Example: stored at 1000, now 30000; 1000 + 28800 = 29800 < 30000, so an update is
        // requested, yet the old prices are still returned.
        if ((prices.timestamp + PRICE_AVAILABLE_TIME) < now) {
            SPayController.getInstance().updatePrices(ctx);
        }
        return prices;
    }

    public static String getPriceAmountString(int priceAmount) {
        return getPriceAmountString(priceAmount, false);
    }

    public static String getPriceAmountString(int priceAmount, boolean withUnit) {
        // Example: 1990 gives "19", then remainder 90 appends ".9" with no second digit, giving
        // "19.9". For 2005 the result is "20.05", and for 2000 it is "20".
        String s = "" + (priceAmount / 100);
        int r = priceAmount % 100;
        if (r > 0) {
            s += "." + (r / 10);
            r %= 10;
            if (r > 0) s += r;
        }
        return (withUnit ? SPayController.getInstance().paymentUnit() : "") + s;
    }

    //----------------------------------------------------------

    public static void save(String json) {
        SMemberPrices prices = decode(json);
        if (prices == null) return;
        // Any timestamp inside the incoming JSON is overwritten with the save time.
        prices.timestamp = SDateTime.getEpochTime();
        SConfigsBase.setMemberPricesJson(encode(prices));
    }

    public static void set(int[] args) {
        String s;
        // With fewer than eight values the stored prices stay untouched; values past the eighth
        // are ignored.
        if (args == null || args.length < 8) {
            s = "updprices input prices wrong!";
        } else {
            SMemberPrices prices = new SMemberPrices();
            // Argument order is annual, week trial, donation A, then donation B, each as dollar
            // then yuan, which differs from the field order.
            prices.usdAnnualMember = args[0];
            prices.rmbAnnualMember = args[1];
            prices.usdWeekTrial = args[2];
            prices.rmbWeekTrial = args[3];
            prices.usdDonateA = args[4];
            prices.rmbDonateA = args[5];
            prices.usdDonateB = args[6];
            prices.rmbDonateB = args[7];
            prices.timestamp = SDateTime.getEpochTime();
            SConfigsBase.setMemberPricesJson(encode(prices));
            s = "updprices all done.";
        }
        log(s);
    }

    //----------------------------------------------------------

    private static void log(String msg) {
    }
}

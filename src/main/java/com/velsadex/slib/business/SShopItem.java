/*
 * Keeps a fixed catalogue of four purchasable items, each held in a static field and keyed by a
 * sku constant. init builds any missing item from localized strings and from member prices for the
 * sdk's currency. get maps a sku to its item, and makePayment turns an item into the SPayment that
 * SPayController.start reads. skus lists the same four skus for the price update request.
 */
package com.velsadex.slib.business;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SShopItem {
    public static final String SKU_WEEK_MEMBER = "WEEKMEMBER";
    public static final String SKU_ANNUAL_MEMBER = "ANNUALMEMBER";
    public static final String SKU_DONATION_A = "DONATIONA";
    public static final String SKU_DONATION_B = "DONATIONB";

    public static final boolean DEBUG = false;
    private static final String TAG = "SShopItem";

    public int id;
    public String sku;
    public String name;
    public String desc;

    // remote actual price
    public int priceAmount;
    public String priceUnit;

    public static SShopItem weekTrial;
    public static SShopItem annualMember;
    public static SShopItem donationA;
    public static SShopItem donationB;

    private static void log(String msg) {
    }

    /**
     * A null sku throws NullPointerException from the string switch. Known skus return their
     * static item, which is null until init has built it; any other sku returns a fresh blank
     * item.
     */
    public static SShopItem get(String sku) {
        switch (sku) {
            case SKU_ANNUAL_MEMBER: return annualMember;
            case SKU_WEEK_MEMBER: return weekTrial;
            case SKU_DONATION_A: return donationA;
            case SKU_DONATION_B: return donationB;
            default: return new SShopItem();
        }
    }

    /**
     * Each item is built only while its field is null, so later calls keep the first name,
     * currency and price even if prices or the sdk have changed since. With a null actBase the
     * texts stay empty, and the currency is empty when no sdk is set.
     */
    public static void init(SActivityBase actBase) {
        SMemberPrices memberPrices = SMemberPrices.load(actBase);
        String currency = SPayController.getInstance().paymentUnit();

        if (annualMember == null) {
            String name = "";
            String title = "";
            if (actBase != null) {
                name = actBase.getString(R.string.slib_pay_annual_member);
                title = actBase.getString(R.string.slib_pay_annual_membership);
            }
            annualMember = new SShopItem(SKU_ANNUAL_MEMBER, name, title);
            annualMember.priceUnit = currency;
            annualMember.priceAmount = memberPrices.getAnnualMemberPriceAmount(currency);
        }

        if (weekTrial == null) {
            String name = "";
            String title = "";
            if (actBase != null) {
                name = actBase.getString(R.string.slib_pay_week_trial_member);
                title = actBase.getString(R.string.slib_pay_try_for_a_week);
            }
            weekTrial = new SShopItem(SKU_WEEK_MEMBER, name, title);
            weekTrial.priceUnit = currency;
            weekTrial.priceAmount = memberPrices.getWeekTrialPriceAmount(currency);
        }

        if (donationA == null) {
            String name = "";
            if (actBase != null) {
                name = actBase.getString(R.string.slib_pay_donate) + " A";
            }
            donationA = new SShopItem(SKU_DONATION_A, name, "");
            donationA.priceUnit = currency;
            donationA.priceAmount = memberPrices.getDonationAPriceAmount(currency);
        }

        if (donationB == null) {
            String name = "";
            if (actBase != null) {
                name = actBase.getString(R.string.slib_pay_donate) + " B";
            }
            donationB = new SShopItem(SKU_DONATION_B, name, "");
            donationB.priceUnit = currency;
            donationB.priceAmount = memberPrices.getDonationBPriceAmount(currency);
        }
    }

    /**
     * Returns the text ["ANNUALMEMBER","WEEKMEMBER","DONATIONA","DONATIONB"].
     */
    public static String skus() {
        return "[\"" +
                SKU_ANNUAL_MEMBER + "\"," +
                "\"" + SKU_WEEK_MEMBER + "\"," +
                "\"" + SKU_DONATION_A + "\"," +
                "\"" + SKU_DONATION_B + "\"" +
                "]";
    }

    public SShopItem() {
    }

    public SShopItem(String sku, String name, String desc) {
        this.sku = sku;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Copies exactly the four fields that SPayController.start reads from a payment.
     */
    public SPayment makePayment() {
        SPayment payment = new SPayment();
        payment.itemId = id;
        payment.sku = sku;
        payment.amount = priceAmount;
        payment.unit = priceUnit;
        return payment;
    }
}

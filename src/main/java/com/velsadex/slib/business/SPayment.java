/*
 * Holds one purchase: the item, amount and unit set before start, plus the order and payment
 * details filled in later; name and getTitle look the item up by sku in SShopItem.
 */
package com.velsadex.slib.business;

public class SPayment {

    public static final boolean DEBUG = false;
    private static final String TAG = "SPayment";

    public int itemId;
    public String orderId;
    public String paymentId;
    public String orderType;
    public String paymentType;
    public String paymentNo;
    public String note;
    public int orderTime;
    public int paymentTime;

    public String sku;
    public int amount;
    public String unit;

    private static void log(String msg) {
    }

    public String name() {
        SShopItem item = SShopItem.get(sku);
        if (item != null) {
            return item.name;
        } else {
            return "";
        }
    }

    /**
     * Returns the item's name followed by the amount as formatted by SMemberPrices, or empty when
     * get returns null.
     */
    public String getTitle() {
        SShopItem item = SShopItem.get(sku);
        if (item != null) {
            return item.name + " " + SMemberPrices.getPriceAmountString(amount, true);
        } else {
            return "";
        }
    }
}

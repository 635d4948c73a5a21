/*
 * Holds one record of seven public fields and moves it to and from SConfigsBase through matching
 * getter and setter pairs. load reads every field and save writes every field, while clear, copy
 * and isEmpty work only on the in-memory values.
 */
package com.velsadex.slib.info;

import android.util.Log;

public class SPmtInfo {
    private static final String TAG = "SPmtInfo";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public int id;
    public String pkg;
    public String name;
    public String logo;
    public String brief;
    public int score;
    public String promotion;

    /**
     * Resets to a state that isEmpty reports as empty. Empty strings are used instead of null, so
     * the text fields can be read without null checks.
     */
    public void clear() {
        id = 0;
        pkg = "";
        name = "";
        logo = "";
        brief = "";
        score = 0;
        promotion = "";
    }

    public SPmtInfo copy() {
        SPmtInfo pi = new SPmtInfo();
        pi.id = this.id;
        pi.pkg = this.pkg;
        pi.name = this.name;
        pi.logo = this.logo;
        pi.brief = this.brief;
        pi.score = this.score;
        pi.promotion = this.promotion;
        return pi;
    }

    /**
     * Only id and pkg decide emptiness. An id of zero or below is empty, and so is id 3 with a
     * null pkg, even when name and logo are set.
     */
    public boolean isEmpty() {
        if (id <= 0) return true;
        if (pkg == null || pkg.isEmpty()) return true;
        return false;
    }

    public void load() {
        id = SConfigsBase.getPmtId();
        pkg = SConfigsBase.getPmtPkg();
        name = SConfigsBase.getPmtName();
        logo = SConfigsBase.getPmtLogo();
        brief = SConfigsBase.getPmtBrief();
        score = SConfigsBase.getPmtScore();
        promotion = SConfigsBase.getPmtPromotion();
    }

    public void save() {
        SConfigsBase.setPmtId(id);
        SConfigsBase.setPmtPkg(pkg);
        SConfigsBase.setPmtName(name);
        SConfigsBase.setPmtLogo(logo);
        SConfigsBase.setPmtBrief(brief);
        SConfigsBase.setPmtScore(score);
        SConfigsBase.setPmtPromotion(promotion);
    }
}

/*
 * Parses a JSON array of dated assets once, sorts it by start and then end time, and answers
 * membership questions from that list. getVipValidityPeriod merges the VIP, WKVIP and DVIP assets
 * into back-to-back runs. getVipType, getVipValidityPeriodStr and isVip read the current epoch and
 * build on that result. vipName and isDonor scan the list without looking at dates, while vipDays
 * and vipExpired each compare one member asset with now.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SUserAssets {
    private static final String TAG = "SUserAssets";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    /**
     * These type strings are matched exactly against Asset.type. getVipType compares the same
     * values as literals, so a change here must be mirrored there.
     */
    private static final String ASSET_TYPE_DONOR = "DONOR";
    private static final String ASSET_TYPE_VIP = "VIP";
    private static final String ASSET_TYPE_WK_VIP = "WKVIP";
    private static final String ASSET_TYPE_DAY_VIP = "DVIP";

    /**
     * Orders null entries first, then by begin_at ascending, breaking ties by end_at. For example,
     * (100,200), (100,150), (50,300) sort to (50,300), (100,150), (100,200).
     */
    public static class SComparator implements Comparator<Asset> {
        private SComparator() {}

        @Override
        public int compare(Asset o1, Asset o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            if (o1.begin_at == o2.begin_at) {
                return Integer.compare(o1.end_at, o2.end_at);
            } else if (o1.begin_at < o2.begin_at) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public static class Asset {
        public String type;
        public String unit;
        public int value;
        public int begin_at;
        public int end_at;

        private Asset() {}
    }

    /**
     * The constructor sorts this list with SComparator, and the first/latest lookups and the run
     * merging in getVipValidityPeriod rely on that order.
     */
    private final List<Asset> mAssets = new ArrayList<>();

    public SUserAssets(String assetJson) {
        log("assetJson: " + assetJson);
        Gson gson = new Gson();
        try {
            mAssets.clear();
            // A JSON null gives a null array and leaves the list empty. Malformed JSON throws into
            // the catch below, which also leaves it empty.
            Asset[] assets = gson.fromJson(assetJson, Asset[].class);
            if (assets == null) return;
            mAssets.addAll(Arrays.asList(assets));
            log("misqinqin mAssets " + mAssets.size());
            if (mAssets.size() > 0) log("misqinqin mAssets[0] " + mAssets.get(0));
            Collections.sort(mAssets, new SComparator());
        } catch (Exception e) {
            log("Exception: " + e);
        }
    }

    public String getVipType() {
        String mMembershipType = "";
        // The type comes from whichever run getVipValidityPeriod returns. This method does not
        // itself check that curTime lies inside that run.
        int curTime = SDateTime.getEpochTime();
        ValidityPeriod vipValidityPeriod = getVipValidityPeriod(curTime);
        if (vipValidityPeriod != null) {
            if (vipValidityPeriod.type != null) {
                if (vipValidityPeriod.type.equals("VIP") || vipValidityPeriod.type.equals("WKVIP")) {
                    mMembershipType = "vip";
                } else if (vipValidityPeriod.type.equals("DVIP")) {
                    mMembershipType = "temp";
                }
            }
        }
        return mMembershipType;
    }

    /**
     * Returns the first asset of the given type whose inclusive range begin_at..end_at contains
     * epoch.
     */
    private Asset getAsset(String type, int epoch) {
        if (type == null || type.isEmpty()) return null;
        if (epoch <= 0) return null;
        for (Asset asset : mAssets) {
            if (asset.type.equals(type)) {
                if (epoch >= asset.begin_at && epoch <= asset.end_at) {
                    return asset;
                }
            }
        }
        return null;
    }

    private Asset getFirstMemberAsset() {
        for (int i = 0; i < mAssets.size(); i ++) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) ||
                    asset.type.equals(ASSET_TYPE_WK_VIP) ||
                    asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Scans from the end, so it returns the member asset with the latest begin_at, which may not
     * be the one that ends last.
     */
    private Asset getLatestMemberAsset() {
        for (int i = mAssets.size() - 1; i >= 0; i --) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) ||
                    asset.type.equals(ASSET_TYPE_WK_VIP) ||
                    asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }
        return null;
    }

    private boolean hasAsset(String type) {
        if (type == null || type.isEmpty()) return false;
        for (Asset asset : mAssets) {
            if (asset.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static class ValidityPeriod {
        public String type;
        public int begin;
        public int end;

        private ValidityPeriod() {}
    }

    /**
     * Walks the member assets in sorted order and merges them into runs. A new run starts at the
     * first asset, or when an asset begins more than one unit after the current end, and just
     * before switching the loop stops if epoch lies in the finished run. If epoch is in no run,
     * the last run is returned. With no member assets the result has an empty type and begin and
     * end of 0.
     */
    public ValidityPeriod getVipValidityPeriod(int epoch) {
        ValidityPeriod vip_vp = new ValidityPeriod();
        vip_vp.type = "";
        vip_vp.begin = 0;
        vip_vp.end = 0;
        for (int i = 0; i < mAssets.size(); i++) {
            Asset asset = mAssets.get(i);
            if (!asset.type.equals(ASSET_TYPE_VIP) &&
                    !asset.type.equals(ASSET_TYPE_WK_VIP) &&
                    !asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                continue;
            }

            if (vip_vp.begin == 0 || asset.begin_at > vip_vp.end + 1) {
                if (epoch >= vip_vp.begin && epoch <= vip_vp.end) {
                    break;
                }
                vip_vp.begin = asset.begin_at;
            }
            vip_vp.end = asset.end_at;
            // Type is never reset between runs: VIP wins over all, WKVIP wins over DVIP, and DVIP
            // never replaces another type. For example, with VIP 100..199, DVIP 200..299 and WKVIP
            // 500..599, epoch 250 returns VIP 100..299, and epoch 700 returns VIP 500..599,
            // carrying VIP over from the earlier run.
            if (vip_vp.type.isEmpty()) {
                vip_vp.type = asset.type;
                continue;
            } else if (asset.type.equals(ASSET_TYPE_VIP)) {
                vip_vp.type = ASSET_TYPE_VIP;
            } else if (asset.type.equals(ASSET_TYPE_WK_VIP) && !vip_vp.type.equals(ASSET_TYPE_VIP)) {
                vip_vp.type = ASSET_TYPE_WK_VIP;
            }
        }
        return vip_vp;
    }

    public String getVipValidityPeriodStr(Context context) {
        String result = "";
        int curTime = SDateTime.getEpochTime();
        ValidityPeriod vp = getVipValidityPeriod(curTime);
        // A zero begin or end means there are no member assets, which gives an empty string.
        if (vp != null && vp.begin > 0 && vp.end > 0) {
            String format = "yyyy-M-d";
            if (context != null) {
                format = context.getString(R.string.slib_yyyymmmd_format);
            }
            if (curTime <= vp.end) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(SDateTime.getDateStringWithPattern(vp.begin, format)).append(" ~ ");
                strBuilder.append(SDateTime.getDateStringWithPattern(vp.end, format));
                result = strBuilder.toString();
            } else {
                // Without a context, an expired period gives an empty string. With one, every X in
                // the note is replaced by the end date.
                if (context != null) {
                    String validityDate = context.getString(R.string.slib_amb_member_expired_note);
                    validityDate = validityDate.replace("X", SDateTime.getDateStringWithPattern(vp.end, format));
                    result = validityDate;
                }
            }
        }
        return result;
    }

    public boolean isVip() {
        int epoch = SDateTime.getEpochTime();
        ValidityPeriod validPeriod = getVipValidityPeriod(epoch);
        if (validPeriod != null) {
            // Only VIP and WKVIP count, so DVIP returns false. The epoch only chooses the run and
            // is not compared with that run's end.
            return validPeriod.type.equals(ASSET_TYPE_VIP) || validPeriod.type.equals(ASSET_TYPE_WK_VIP);
        }
        return false;
    }

    public String vipName(Context context) {
        if (context == null) return "";
        // Presence anywhere in the list decides, regardless of dates, with precedence VIP, then
        // WKVIP, then DVIP.
        if (hasAsset(ASSET_TYPE_VIP)) {
            return context.getString(R.string.slib_pay_annual_member);
        } else if (hasAsset(ASSET_TYPE_WK_VIP)) {
            return context.getString(R.string.slib_pay_week_trial_member);
        } else if (hasAsset(ASSET_TYPE_DAY_VIP)) {
            return context.getString(R.string.slib_pay_temp_member);
        }
        return "";
    }

    public int vipDays() {
        int epochDays = SDateTime.getDepoch(SDateTime.getEpochTime());
        Asset asset = getFirstMemberAsset();
        if (asset != null) {
            // Counts days inclusively from the earliest member asset's start day: a start today
            // gives 1, and a start nine days earlier gives 10.
            int vipDays = epochDays - SDateTime.getDepoch(asset.begin_at) + 1;
            return vipDays;
        }
        return 0;
    }

    public boolean vipExpired() {
        int epoch = SDateTime.getEpochTime();
        Asset asset = getLatestMemberAsset();
        if (asset != null) {
            return epoch > asset.end_at;
        }
        // Having no member asset at all counts as expired.
        return true;
    }

    public boolean isDonor() { return hasAsset(ASSET_TYPE_DONOR); }
}

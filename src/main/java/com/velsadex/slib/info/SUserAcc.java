/*
 * Holds the signed-in account: the server id and token, fields from a third-party sign-in (type
 * and the si* fields), and the user's own profile fields. load and save copy the fields to and
 * from SConfigsBase, so an instance is a snapshot and edits persist only after save. The display
 * getters prefer the sign-in value when type is non-empty and that value is set, and otherwise
 * fall back to the user's own field. Membership status is parsed fresh from the stored assets JSON
 * on each call.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SUserAcc {
    private static final String TAG = "SUserAcc";
    private static final boolean DEBUG = false;

    public long id;

    public String token;

    /**
     * A non-empty type marks the account as coming from a third-party sign-in. Every isSi* check
     * tests it first.
     */
    public String type;
    public String siid;
    public String sitoken;
    public String siname;
    public int sigender;
    public String siavatar;

    public String uname;
    public String email;
    public String phone;
    public int gender;
    /**
     * Holds a day value made by SDateTime.getDepoch in setBirthday and turned back by
     * getDayBeginEpoch in getBirthday. A value of 0 or less means not set.
     */
    public int birthday;
    public String signature;
    public String avatar;

    public String scode;
    public String params;

    public static SQqSdkBase qq;

    public SUserAcc() {}

    /**
     * Overwrites every field except params with the stored values, discarding any unsaved
     * in-memory changes.
     */
    public void load() {
        id = SConfigsBase.getUserAccId();
        token = SConfigsBase.getUserAccToken();
        type = SConfigsBase.getUserAccSiType();
        siid = SConfigsBase.getUserAccSiId();
        sitoken = SConfigsBase.getUserAccSiToken();
        siname = SConfigsBase.getUserAccSiName();
        sigender = SConfigsBase.getUserAccSiGender();
        siavatar = SConfigsBase.getUserAccSiAvatar();
        uname = SConfigsBase.getUserAccUname();
        email = SConfigsBase.getUserAccEmail();
        phone = SConfigsBase.getUserAccPhone();
        gender = SConfigsBase.getUserAccGender();
        birthday = SConfigsBase.getUserAccBirthday();
        signature = SConfigsBase.getUserAccSignature();
        avatar = SConfigsBase.getUserAccAvatar();
        scode = SConfigsBase.getUserAccScode();
    }

    /**
     * Reads the stored id without an instance, so it reflects only what was last saved.
     */
    public static long getId() {
        return SConfigsBase.getUserAccId();
    }

    /**
     * Writes the same fields that load reads, so a save followed by a load round-trips them.
     */
    public void save() {
        SConfigsBase.setUserAccId(id);
        SConfigsBase.setUserAccToken(token);
        SConfigsBase.setUserAccSiType(type);
        SConfigsBase.setUserAccSiId(siid);
        SConfigsBase.setUserAccSiToken(sitoken);
        SConfigsBase.setUserAccSiName(siname);
        SConfigsBase.setUserAccSiGender(sigender);
        SConfigsBase.setUserAccSiAvatar(siavatar);

        SConfigsBase.setUserAccUname(uname);
        SConfigsBase.setUserAccEmail(email);
        SConfigsBase.setUserAccPhone(phone);
        SConfigsBase.setUserAccGender(gender);
        SConfigsBase.setUserAccBirthday(birthday);
        SConfigsBase.setUserAccSignature(signature);
        SConfigsBase.setUserAccAvatar(avatar);
        SConfigsBase.setUserAccScode(scode);
    }

    /**
     * Resets the fields in memory only; the stored values stay until save is called.
     */
    public void clear() {
        id = 0L;
        token = "";
        type = "";
        siid = "";
        sitoken = "";
        siname = "";
        sigender = 0;
        siavatar = "";
        uname = "";
        email = "";
        phone = "";
        gender = 0;
        birthday = 0;
        signature = "";
        avatar = "";
        scode = "";
    }

    /**
     * The sign-in name is used only when both type and siname are non-empty. If type is set but
     * siname is empty, getUname returns uname.
     */
    public boolean isSiUname() {
        return !type.isEmpty() && !siname.isEmpty();
    }

    public String getUname() {
        if (isSiUname()) return siname;
        return uname;
    }

    /**
     * Static, so setDefAvatar changes the default for every instance. It is shown when there is no
     * avatar and used as the Glide placeholder.
     */
    private static int sDefAvatar = R.drawable.img_login_head;
    public static void setDefAvatar(int resId) {
        sDefAvatar = resId;
    }

    public static int getDefAvatar() {
        return sDefAvatar;
    }

    public boolean isSiAvatar() {
        return !type.isEmpty() && !siavatar.isEmpty();
    }

    public String getAvatarUrl(final Context context) {
        String avatar = isSiAvatar() ? siavatar : this.avatar;
        if (avatar == null || avatar.isEmpty()) return "";
        // The full URL is the resource base from SAppInfo.getResUrl followed by the stored avatar
        // path. With no avatar it returns an empty string instead.
        return SAppInfo.getResUrl(context, avatar) + avatar;
    }

    public void showAvatarImage(final ImageView iv) {
        if (iv == null) return;

        String avatar = isSiAvatar() ?  siavatar : this.avatar;
        if (avatar == null || avatar.isEmpty()) {
            iv.setImageResource(sDefAvatar);
        } else {
            try {
                final Context context = iv.getContext();
                float avatarSize = context.getResources().getDimension(R.dimen.login_avatar_size);
                // Half the avatar size as the corner radius rounds the square crop into a circle.
                // For example, a 96px dimension gives a radius of 48.
                int cornerRadius = (int)(avatarSize / 2);

                Glide.with(context)
                        .load(SAppInfo.getResUrl(context, avatar) + avatar)
                        .apply(new RequestOptions()
                                .centerCrop()
                                .transforms(new CenterCrop(), new RoundedCorners(cornerRadius))
                                .placeholder(sDefAvatar))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(iv);
            } catch (Exception e) {
                // Errors are caught and passed to log, which discards them, so a failed load
                // leaves the view as Glide left it.
                log("Exception: " + e.getMessage());
            }
        }
    }

    public boolean isSiGender() {
        // A sign-in gender counts only when it is positive. getGender reads 1 as male and 2 as
        // female.
        return !type.isEmpty() && sigender > 0;
    }

    public String getGender(final Context context) {
        if (context == null) return "";
        int gender = isSiGender() ? sigender : this.gender;
        if (gender == 1) return context.getString(R.string.slib_male);
        if (gender == 2) return context.getString(R.string.slib_female);
        // Any other value, including 0, shows the not-set text.
        return context.getString(R.string.slib_not_set);
    }

    public String getBirthday() {
        if (birthday <= 0) return "";
        SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyy-MM-dd");
        try {
            long epoch = SDateTime.getDayBeginEpoch(birthday);
            // The day start comes back in seconds and is scaled to milliseconds for
            // SimpleDateFormat, giving text such as "2000-01-01". Any exception yields an empty
            // string.
            epoch *= 1000;
            return sdf.format(epoch);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return "";
    }

    public void setBirthday(final int year, final int month, final int day) {
        try {
            Calendar c = Calendar.getInstance();
            // Calendar.set treats month as zero-based (0 is January). Only the date is set, so the
            // time of day stays at the current time before the value is reduced to seconds and
            // then to a day value.
            c.set(year, month, day);
            long epoch = c.getTimeInMillis() / 1000;
            birthday = SDateTime.getDepoch((int)epoch);
        } catch (Exception e) {
            // On an exception, the old birthday is kept.
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Empty means no signed-in account: no positive id or no token.
     */
    public boolean isEmpty() {
        return id <= 0 || token == null || token.isEmpty();
    }

    /**
     * The membership assets JSON, stored apart from the account fields; the getters below read it
     * through SUserAssets.
     */
    public static void setUserAccAssetsJson(String json) {
        SConfigsBase.setUserAccAssetsJson(json);
    }

    public boolean isVip() {
        // Each call parses the stored JSON with a new SUserAssets, so it reflects the latest
        // setUserAccAssetsJson without a reload.
        return new SUserAssets(SConfigsBase.getUserAccAssetsJson()).isVip();
    }

    public boolean isDonor() {
        return new SUserAssets(SConfigsBase.getUserAccAssetsJson()).isDonor();
    }

    public String vipName(Context context) {
        return new SUserAssets(SConfigsBase.getUserAccAssetsJson()).vipName(context);
    }

    public String getVipValidityPeriodStr(Context context) {
        return new SUserAssets(SConfigsBase.getUserAccAssetsJson()).getVipValidityPeriodStr(context);
    }

    /**
     * Discards its argument.
     */
    private static void log(String cont) {}
}

// Replacement for the maker's server: the endpoints the app calls, worked out from their callers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each endpoint reads the form fields its client caller sends and returns the reply's body, or
 * throws ApiError with a code as slib/utils/SHttpApi maps them. It grants no membership:
 * groups/ckin's ext stays empty.
 */
final class Endpoints {
    /**
     * The 100xxx codes are general request failures; the 200xxx codes are account and
     * verification-code failures.
     */
    static final int ERR_UNKNOWN_ERROR = 100000;
    static final int ERR_REQUEST_FORMAT_ERROR = 100001;
    static final int ERR_REQUEST_PARAM_ERROR = 100002;
    static final int ERR_DATA_DO_NOT_EXIST = 100003;
    static final int ERR_OPERATION_FAILED = 100004;
    static final int ERR_ACCESS_DENIED = 100007;       // account invalid: the client wipes its account
    static final int ERR_FILE_IS_INVALID = 100008;
    static final int ERR_VERIFY_CODE_EXPIRED = 200002;
    static final int ERR_WRONG_VERIFY_CODE = 200003;
    static final int ERR_ACCOUNT_ALREADY_EXISTS = 200004;
    static final int ERR_AUTH_FAILED = 200005;
    static final int ERR_ACCOUNT_NOT_EXIST = 200006;

    /**
     * checkCode compares this against now() in seconds, so a code issued at t is still good at
     * t+600 and expired at t+601.
     */
    private static final int VCODE_LIFETIME = 10 * 60;           // seconds
    /**
     * modifyEmail refuses a change when more than 1800 s have passed since verifyEmail set
     * emailVerifiedAt.
     */
    private static final int EMAIL_VERIFIED_LIFETIME = 30 * 60;  // users/vemail -> users/memail

    /**
     * code is what the reply reports; the message is only human-readable text.
     */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * This state is shared by every endpoint, mutated in place and written out after each call.
     */
    private final ServerState mState;
    private final String mAppSecret;
    /**
     * Draws the six-digit verification codes and the login tokens.
     */
    private final SecureRandom mRandom = new SecureRandom();

    Endpoints(ServerState state, String appSecret) {
        mState = state;
        mAppSecret = appSecret;
    }

    /**
     * deleteAvatar maps the stored prefix res/avatars/ back to this folder.
     */
    Path avatarDir() {
        return mState.dir().resolve("avatars");
    }

    /** The HTML file of groups/web?page=..., or null for an unknown page. */
    Path webPage(String page) {
        // Only these two names are accepted, so page never becomes an arbitrary path; any other
        // name gives null.
        if (!page.equals("user_terms") && !page.equals("privacy")) return null;
        return mState.dir().resolve("web").resolve(page + ".html");
    }

    /**
     * Dispatches on the request path and returns the reply body, or null where the endpoint has
     * nothing to send. The finally block saves even when ApiError is thrown, so partial changes
     * persist, such as checkCode consuming an expired code.
     */
    Object call(String api, Map<String, String> f, StubServer.Upload upload) throws ApiError, IOException {
        try {
            switch (api) {
                case "stat/ckin": return statCkin(f);
                case "groups/ckin": return groupsCkin(f);
                case "verifyCodes/get": return getVcode(f);
                case "groups/register": return register(f);
                case "groups/login": return login(f);
                case "groups/signin":
                    // This request always fails, naming the requested type.
                    throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "no " + f.getOrDefault("type", "") + " accounts on this server");
                case "users/getInfo": return getInfo(f);
                case "users/setInfo": return setInfo(f);
                case "users/avatar": return avatar(f, upload);
                case "users/passwd": return passwd(f);
                case "users/vemail": return verifyEmail(f);
                case "users/memail": return modifyEmail(f);
                case "users/cancellation": return cancellation(f);
                // Both sign-out paths end the same session through logout.
                case "groups/signout":
                case "groups/logout": return logout(f);
                case "groups/setparams": return setParams(f);
                case "products/cmd": return productCmd(f);
                case "shop/updprices": return updPrices(f);
                case "shop/setstatus": return setStatus(f);
                case "shop/asyncstatus": return asyncStatus(f);
                case "users/rwrw": return rewardedAd(f);
                case "products/fetchpmt": return fetchPmt(f);
                default: throw new ApiError(ERR_REQUEST_FORMAT_ERROR, "unknown request " + api);
            }
        } finally {
            mState.save();
        }
    }

    // ------------------------------------------------------------------ check-ins

    private Object statCkin(Map<String, String> f) throws ApiError, IOException {
        String pkg = need(f, "pkg");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", now());
        body.put("pkg", pkg);
        // An unknown package gets an empty string.
        body.put("sys", mState.flags.getOrDefault(pkg, ""));
        // The privacy policy's update time: when DATA/web/privacy.html was last changed.
        Path privacy = webPage("privacy");
        // Gives the file's modification time in epoch seconds, or 0 when the file is missing.
        body.put("pp", Files.exists(privacy) ? (int) (Files.getLastModifiedTime(privacy).toMillis() / 1000L) : 0);
        return body;
    }

    private Object groupsCkin(Map<String, String> f) throws ApiError {
        // auth runs first, so a bad token answers 100007 before a missing pkg can be reported.
        ServerState.User u = auth(f);
        String pkg = need(f, "pkg");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", now());
        body.put("pkg", pkg);
        body.put("params", u.params.getOrDefault(pkg, ""));
        body.put("ext", "");  // no membership is granted here
        return body;
    }

    // ------------------------------------------------------------------ account

    private Object getVcode(Map<String, String> f) throws ApiError {
        String email = need(f, "email");
        // Only the exact string "true" counts; anything else is treated as a request for a new
        // account.
        boolean forLogin = "true".equals(f.get("for_login"));
        ServerState.User u = findByEmail(email);
        // For login, recovery or verifying the current e-mail, the account must exist; otherwise
        // the e-mail must be free.
        if (forLogin && u == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        if (!forLogin && u != null) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        ServerState.Code code = new ServerState.Code();
        // nextInt gives 0..999999, zero-padded to six digits, so 42 becomes "000042".
        code.code = String.format(Locale.ROOT, "%06d", mRandom.nextInt(1000000));
        code.issued = now();
        // The key is lower-cased, so different spellings of one e-mail share a slot, and a new
        // request replaces the earlier code.
        mState.codes.put(email.toLowerCase(Locale.ROOT), code);
        // stands in for the e-mail
        System.out.println("verification code for " + email + ": " + code.code);
        return null;
    }

    private Object register(Map<String, String> f) throws ApiError {
        String email = need(f, "email");
        String pwd = need(f, "pwd");
        // The duplicate check runs before checkCode, so a taken e-mail does not consume the code.
        if (findByEmail(email) != null) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        checkCode(email, need(f, "vcode"));
        ServerState.User u = new ServerState.User();
        // Ids count up from nextUserId. Users are keyed by the id as a string, matching auth's
        // lookup of the id field.
        u.id = mState.nextUserId++;
        u.email = email;
        u.pwd = pwd;
        u.uname = f.getOrDefault("uname", "");
        u.created = now();
        mState.users.put("" + u.id, u);
        // No token is issued here, so the client must call groups/login afterwards.
        return Map.of("id", u.id);
    }

    private Object login(Map<String, String> f) throws ApiError {
        ServerState.User u = findByEmail(need(f, "email"));
        // An unknown e-mail answers 200006 before pwd is looked at.
        if (u == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        if (!u.pwd.equals(need(f, "pwd"))) throw new ApiError(ERR_AUTH_FAILED, "wrong e-mail or password");
        // 16 random bytes give a 32-character hex token. Each login adds one, and earlier tokens
        // stay valid until logout removes them.
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        String token = hex(bytes);
        u.tokens.add(token);
        return userBody(u, token, f.getOrDefault("pkg", ""));
    }

    private Object getInfo(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        // Echoes back the token the caller sent.
        return userBody(u, f.get("token"), f.getOrDefault("pkg", ""));
    }

    private Object setInfo(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        // containsKey rather than need lets an empty value clear a field, while absent fields stay
        // untouched. An empty or non-numeric gender or birthday answers 100002.
        if (f.containsKey("uname")) u.uname = f.get("uname");
        if (f.containsKey("gender")) u.gender = number(f, "gender");
        if (f.containsKey("birthday")) u.birthday = number(f, "birthday");
        if (f.containsKey("signature")) u.signature = f.get("signature");
        return null;
    }

    private Object avatar(Map<String, String> f, StubServer.Upload upload) throws ApiError, IOException {
        ServerState.User u = auth(f);
        if (upload == null || upload.data.length == 0) throw new ApiError(ERR_FILE_IS_INVALID, "no image in part 'file'");
        String ext = "jpg";
        // Takes the extension from the upload's name: "me.PNG" gives "png", and "a.tar.gz" gives
        // "gz". A name without a dot, or with an extension longer than five or containing other
        // characters, keeps "jpg".
        int dot = upload.fileName.lastIndexOf('.');
        if (dot >= 0 && upload.fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
            ext = upload.fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        // The user id plus the current milliseconds keep successive uploads from overwriting one
        // another.
        String name = u.id + "_" + System.currentTimeMillis() + "." + ext;
        Files.write(avatarDir().resolve(name), upload.data);
        // Runs after the write but before u.avatar is replaced, so it removes the previous file.
        // Reordering would delete the new one, or lose the old one if the write failed.
        deleteAvatar(u);
        u.avatar = "res/avatars/" + name;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", u.id);
        body.put("url", u.avatar);
        return body;
    }

    private Object passwd(Map<String, String> f) throws ApiError {
        String email = need(f, "email");
        String pwd = need(f, "pwd");
        // No token is needed: the e-mailed code stands in for the old password.
        ServerState.User u = findByEmail(email);
        if (u == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        checkCode(email, need(f, "vcode"));
        u.pwd = pwd;
        return null;
    }

    private Object verifyEmail(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        // The code must have been sent to the account's current e-mail.
        checkCode(u.email, need(f, "vcode"));
        u.emailVerifiedAt = now();
        return null;
    }

    private Object modifyEmail(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        String email = need(f, "email");
        // An account without an e-mail may set one directly. Otherwise the current one must have
        // been verified recently: verified at t, a change at t+1801 is refused. The initial 0
        // always fails.
        if (!u.email.isEmpty() && now() - u.emailVerifiedAt > EMAIL_VERIFIED_LIFETIME) {
            throw new ApiError(ERR_OPERATION_FAILED, "verify the current e-mail first");
        }
        ServerState.User other = findByEmail(email);
        // The caller's own account, found under another letter case, does not count as taken.
        if (other != null && other != u) throw new ApiError(ERR_ACCOUNT_ALREADY_EXISTS, "account already exists");
        checkCode(email, need(f, "vcode"));
        u.email = email;
        // Resetting forces a fresh verifyEmail before any further change.
        u.emailVerifiedAt = 0;
        return null;
    }

    private Object cancellation(Map<String, String> f) throws ApiError, IOException {
        ServerState.User u = auth(f);
        checkCode(u.email, need(f, "vcode"));
        // The avatar file goes first. With the user gone, the tokens go too, so later calls with
        // them answer 100007.
        deleteAvatar(u);
        mState.users.remove("" + u.id);
        return null;
    }

    private Object logout(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        // Only the presented token ends; other sessions stay logged in.
        u.tokens.remove(f.get("token"));
        return null;
    }

    private Object setParams(Map<String, String> f) throws ApiError {
        ServerState.User u = auth(f);
        // One params string per package, replaced on each call.
        u.params.put(need(f, "pkg"), need(f, "params"));
        return null;
    }

    /** App-lock reset: proves the e-mailed code by md5(phr + APP_SECRET + cmd), as the client checks. */
    private Object productCmd(Map<String, String> f) throws ApiError {
        String email = need(f, "email");
        String cmd = need(f, "cmd");
        String phr = need(f, "phr");
        if (findByEmail(email) == null) throw new ApiError(ERR_ACCOUNT_NOT_EXIST, "account does not exist");
        checkCode(email, need(f, "vcode"));
        // With phr "p" and cmd "c", the result is the hex MD5 of "p" + secret + "c".
        return Map.of("result", md5(phr + mAppSecret + cmd));
    }

    // ------------------------------------------------------------------ payment, ads

    private Object updPrices(Map<String, String> f) throws ApiError {
        String[] skus;
        try {
            // need has already rejected empty input. A JSON null gives null, and malformed JSON
            // throws; both answer 100002.
            skus = new Gson().fromJson(need(f, "skus"), String[].class);
        } catch (JsonParseException e) {
            skus = null;
        }
        if (skus == null) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "skus must be a JSON array");
        // Per sku its USD then its RMB price, in the order the skus came.
        int[] prices = new int[skus.length * 2];
        for (int i = 0; i < skus.length; i++) {
            int[] p = mState.prices.get(skus[i]);
            if (p == null || p.length < 2) throw new ApiError(ERR_DATA_DO_NOT_EXIST, "no price for " + skus[i]);
            prices[2 * i] = p[0];
            prices[2 * i + 1] = p[1];
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", now());
        body.put("prices", prices);
        return body;
    }

    private Object setStatus(Map<String, String> f) throws ApiError {
        auth(f);
        String orderId = need(f, "odr_id");
        need(f, "status");
        // A later report for the same order id replaces the earlier one.
        mState.orders.put(orderId, report(f));
        return null;
    }

    private Object asyncStatus(Map<String, String> f) throws ApiError {
        auth(f);
        need(f, "siid");
        need(f, "status");
        // Async reports are appended in arrival order, never merged.
        mState.asyncPayments.add(report(f));
        return null;
    }

    /** Recorded only: its proof "a" is encrypted with a key this server does not hold. */
    private Object rewardedAd(Map<String, String> f) throws ApiError {
        auth(f);
        need(f, "t");
        need(f, "a");
        mState.rewardedAds.add(report(f));
        return null;
    }

    /** The first promoted product other than the asking app, or none. */
    private Object fetchPmt(Map<String, String> f) throws ApiError {
        String pkg = need(f, "pkg");
        for (ServerState.Pmt pmt : mState.pmts) {
            // Entries with id 0 or below are skipped, and list order decides which one wins.
            if (pmt.id > 0 && !pkg.equals(pmt.pkg)) return pmt;
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static int now() {
        // Epoch seconds as int, the unit every stored time and lifetime in this class uses.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static String need(Map<String, String> f, String key) throws ApiError {
        String value = f.get(key);
        // An empty value is treated the same as a missing one.
        if (value == null || value.isEmpty()) throw new ApiError(ERR_REQUEST_PARAM_ERROR, "missing " + key);
        return value;
    }

    private static int number(Map<String, String> f, String key) throws ApiError {
        try {
            // trim lets " 2 " parse as 2.
            return Integer.parseInt(f.get(key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_REQUEST_PARAM_ERROR, "bad " + key);
        }
    }

    /** The account named by id and token; a wrong one answers 100007 (account invalid). */
    private ServerState.User auth(Map<String, String> f) throws ApiError {
        // A missing id becomes "", which names no user. The token must be one this user's logins
        // issued.
        ServerState.User u = mState.users.get(f.getOrDefault("id", ""));
        String token = f.get("token");
        if (u == null || token == null || !u.tokens.contains(token)) throw new ApiError(ERR_ACCESS_DENIED, "account invalid");
        return u;
    }

    private ServerState.User findByEmail(String email) {
        for (ServerState.User u : mState.users.values()) {
            // The match ignores case and returns the first hit in the users map's iteration order.
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** A code is good once, for VCODE_LIFETIME seconds. */
    private void checkCode(String email, String vcode) throws ApiError {
        String key = email.toLowerCase(Locale.ROOT);
        ServerState.Code code = mState.codes.get(key);
        // A wrong code leaves the stored one in place for retries.
        if (code == null || !code.code.equals(vcode)) throw new ApiError(ERR_WRONG_VERIFY_CODE, "wrong verification code");
        // A matching code is removed before the expiry check, so an expired code cannot be tried
        // again and a new one must be requested.
        mState.codes.remove(key);
        if (now() - code.issued > VCODE_LIFETIME) throw new ApiError(ERR_VERIFY_CODE_EXPIRED, "verification code expired");
    }

    private void deleteAvatar(ServerState.User u) {
        // Only files this server stored are touched; any other avatar value is left alone.
        if (!u.avatar.startsWith("res/avatars/")) return;
        try {
            Files.deleteIfExists(avatarDir().resolve(u.avatar.substring("res/avatars/".length())));
        } catch (IOException e) {
            // A failed delete is printed rather than thrown, so the caller's change still goes
            // ahead.
            System.out.println("could not delete " + u.avatar + ": " + e.getMessage());
        }
    }

    /** The client's SUserAcc fields. */
    private static Map<String, Object> userBody(ServerState.User u, String token, String pkg) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", u.id);
        body.put("token", token);
        // The sign-in fields stay empty because groups/signin always fails here.
        body.put("type", "");
        body.put("siid", "");
        body.put("sitoken", "");
        body.put("siname", "");
        body.put("sigender", 0);
        body.put("siavatar", "");
        body.put("uname", u.uname);
        body.put("email", u.email);
        body.put("phone", u.phone);
        body.put("gender", u.gender);
        body.put("birthday", u.birthday);
        body.put("signature", u.signature);
        body.put("avatar", u.avatar);
        body.put("scode", u.scode);
        body.put("params", u.params.getOrDefault(pkg, ""));
        return body;
    }

    /** A report's fields, without the token, with the time it arrived. */
    private static Map<String, String> report(Map<String, String> f) {
        // Copies the map so the caller's form is left unchanged. The token is dropped so that
        // stored reports hold no session token, and received is stamped in epoch seconds.
        Map<String, String> r = new LinkedHashMap<>(f);
        r.remove("token");
        r.put("received", "" + now());
        return r;
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // b & 0xff keeps negative bytes at two digits: -1 prints "ff", not a sign-extended value.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }
}

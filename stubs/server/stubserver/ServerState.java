// Replacement for the maker's server: its stored state (DATA/state.json, DATA/avatars/, DATA/web/).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server keeps. state.json can be edited while the server is stopped, e.g. to set
 * a package's stat/ckin flags, the prices or the products promoted by products/fetchpmt.
 */
final class ServerState {

    /** An account; the string fields are never null, as the client saves them as they come. */
    static final class User {
        long id;
        String email = "";
        String pwd = "";          // md5 hex, as the client sends it
        String uname = "";
        String phone = "";
        int gender;
        int birthday;
        String signature = "";
        String avatar = "";       // path under the resource base, e.g. res/avatars/1_1700000000000.jpg
        String scode = "";
        int created;
        int emailVerifiedAt;      // users/vemail time, needed by users/memail
        List<String> tokens = new ArrayList<>();              // one per logged-in device
        Map<String, String> params = new LinkedHashMap<>();   // pkg -> settings JSON of groups/setparams
    }

    /** The latest verification code sent to an e-mail address. */
    static final class Code {
        String code;
        int issued;
    }

    /** A product promoted by products/fetchpmt; the fields of the client's SPmtInfo. */
    static final class Pmt {
        int id;
        String pkg = "";
        String name = "";
        String logo = "";
        String brief = "";
        int score;
        String promotion = "";
    }

    long nextUserId = 1;
    Map<String, User> users = new LinkedHashMap<>();                  // id -> account
    Map<String, Code> codes = new LinkedHashMap<>();                  // lower-case e-mail -> code
    Map<String, String> flags = new LinkedHashMap<>();                // pkg -> stat/ckin "sys" flags
    Map<String, int[]> prices = defaultPrices();                      // sku -> {USD, RMB} in hundredths
    Map<String, Map<String, String>> orders = new LinkedHashMap<>();  // order id -> last shop/setstatus
    List<Map<String, String>> asyncPayments = new ArrayList<>();      // shop/asyncstatus reports
    List<Map<String, String>> rewardedAds = new ArrayList<>();        // users/rwrw reports
    List<Pmt> pmts = new ArrayList<>();

    private transient Path mDir;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The app's own default prices, per sku of SShopItem. */
    private static Map<String, int[]> defaultPrices() {
        Map<String, int[]> p = new LinkedHashMap<>();
        p.put("ANNUALMEMBER", new int[]{399, 1990});
        p.put("WEEKMEMBER", new int[]{20, 80});
        p.put("DONATIONA", new int[]{990, 6660});
        p.put("DONATIONB", new int[]{2000, 15000});
        return p;
    }

    static ServerState open(Path dir) throws IOException {
        Files.createDirectories(dir.resolve("avatars"));
        Files.createDirectories(dir.resolve("web"));
        writeIfMissing(dir.resolve("web/user_terms.html"), "User terms",
                "Using this app is free. The account on this server only keeps the data the app sends to it.");
        writeIfMissing(dir.resolve("web/privacy.html"), "Privacy policy",
                "This server keeps your e-mail address, profile, settings and avatar on this machine only."
                        + " Cancelling the account deletes them.");
        Path file = dir.resolve("state.json");
        ServerState state = Files.exists(file)
                ? GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), ServerState.class)
                : new ServerState();
        state.mDir = dir;
        state.save();
        return state;
    }

    private static void writeIfMissing(Path file, String title, String text) throws IOException {
        if (Files.exists(file)) return;
        Files.writeString(file, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + text + "</p></body></html>\n", StandardCharsets.UTF_8);
    }

    void save() throws IOException {
        Path tmp = mDir.resolve("state.json.tmp");
        Files.writeString(tmp, GSON.toJson(this), StandardCharsets.UTF_8);
        Files.move(tmp, mDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    Path dir() {
        return mDir;
    }
}

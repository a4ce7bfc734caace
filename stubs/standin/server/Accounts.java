/*
 * Stand-in for the game company's account/order/config server (a host this project only calls, not
 * rebuilt). This part is the account server: guests by device, channel identities, links, tokens,
 * contact email, real-name data and the heartbeat's logout marks. State is in memory and every
 * answer is computed from the request and that state. Protocol: shared DESIGN.md, "Server protocol".
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account part of the server stand-in; {@link StandinServer} adds the rest and the start. */
abstract class Accounts {

    static final class Account {
        String id, name, device, phone = "", email = "";
        boolean registered = true, deleting, domestic, realName;
        int age;
        final List<Identity> links = new ArrayList<>();
    }

    /** A channel identity (channel id + the channel's user id); account is set once it has one. */
    static final class Identity {
        String channel, channelName, openid, name;
        Account account;
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> guests = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Identity> identities = new HashMap<>();
    private final Map<String, Identity> ssoInfos = new HashMap<>();
    private final Map<String, Object[]> deviceResults = new HashMap<>();
    private final Set<String> logoutAccounts = new HashSet<>();
    private final Map<String, Integer> polls = new HashMap<>();
    private final List<Map<String, String>> emails = new ArrayList<>();
    private int nextId, linkMax, realNameAuthLevel, indulgeLevel, heartbeatValue;
    private String sdkInfo;

    synchronized void resetAccounts() {
        for (Map<?, ?> map : List.of(accounts, guests, tokens, identities, ssoInfos, deviceResults, polls)) {
            map.clear();
        }
        logoutAccounts.clear();
        emails.clear();
        nextId = 100001;
        linkMax = 5;
        setIndulgeRules(0, 0, 0, "");
    }

    // ---- operator methods ----

    /** Makes quicksignin from this device answer result (20, 9000, 9001 or 9002) with resultInfo; 1 clears it. */
    public synchronized void setDeviceResult(String deviceId, int result, String resultInfo) {
        if (result == 1) {
            deviceResults.remove(deviceId);
        } else {
            deviceResults.put(deviceId, new Object[]{result, resultInfo});
        }
    }

    /** Puts the account into deletion: its guest login answers 11035 until exchangetoken cancels it. */
    public synchronized void setAccountDeleting(String accountId) {
        existing(accountId).deleting = true;
    }

    /** Sets the account's real-name state as the operator's verification would. */
    public synchronized void setRealName(String accountId, boolean verified, int age) {
        Account a = existing(accountId);
        a.realName = verified;
        a.age = age;
    }

    /** The operator's anti-addiction settings carried in every domestic login's indulge block. */
    public synchronized void setIndulgeRules(int realNameAuthLevel, int indulgeLevel, int heartbeatValue, String sdkInfo) {
        this.realNameAuthLevel = realNameAuthLevel;
        this.indulgeLevel = indulgeLevel;
        this.heartbeatValue = heartbeatValue;
        this.sdkInfo = sdkInfo;
    }

    public synchronized void setContactEmail(String accountId, String email) {
        existing(accountId).email = email;
    }

    /** Tells this account's session to log out: its heartbeat polls answer account_id + logout until it logs in again. */
    public synchronized void heartbeatLogout(String accountId) {
        logoutAccounts.add(accountId);
    }

    public synchronized int heartbeatPolls(String accountId) {
        return polls.getOrDefault(accountId, 0);
    }

    /** Every sendemail request it accepted, in order, as its form fields. */
    public synchronized List<Map<String, String>> sentEmails() {
        return new ArrayList<>(emails);
    }

    private Account existing(String accountId) {
        Account a = accounts.get(accountId);
        if (a == null) {
            throw new IllegalArgumentException("no account " + accountId);
        }
        return a;
    }

    // ---- operations ----

    JsonObject quickSignin(Map<String, String> p) {
        String device = p.getOrDefault("mobileinfo", "");
        if (device.isEmpty()) {
            return fail("mobileinfo missing");
        }
        Object[] set = deviceResults.get(device);
        if (set != null && (int) set[0] != 20) {
            return obj("result", set[0], "resultInfo", set[1], "data", new JsonObject());
        }
        Account a = guests.get(device);
        if (a == null) {
            a = newAccount(null);
            a.name = "guest" + a.id;
            a.device = device;
            guests.put(device, a);
        }
        mode(a, p);
        if (!a.deleting && !a.links.isEmpty()) {
            return obj("result", 5, "resultInfo", "account linked, sign in with a linked channel",
                    "data", obj("id", a.id, "accountid", a.id), "bindChannel", bindChannel(a), "canBind", a.links.size() < linkMax);
        }
        JsonObject data = session(a);
        data.addProperty("id", a.id);
        data.addProperty("accountid", a.id);
        data.addProperty("account", a.name);
        data.addProperty("accountview", a.name);
        data.addProperty("mobileinfo", device);
        int result = a.deleting ? 11035 : set != null ? 20 : 1;
        return obj("result", result, "resultInfo", set != null ? set[1] : "", "data", data,
                "bindChannel", bindChannel(a), "canBind", a.links.size() < linkMax);
    }

    JsonObject cancelDeletion(Map<String, String> p) {
        Account a = account(p);
        if (a == null) {
            return fail("token invalid");
        }
        a.deleting = false;
        return obj("result", 1, "resultInfo", "deletion cancelled");
    }

    JsonObject ssoLogin(Map<String, String> p) {
        String channel = p.getOrDefault("channel", "");
        String name = p.getOrDefault("channelname", channel);
        String openid = p.getOrDefault(name + "id", p.getOrDefault("openid", ""));
        if (channel.isEmpty() || openid.isEmpty()) {
            return fail("channel identity missing");
        }
        Identity id = identities.get(channel + ":" + openid);
        if (id == null) {
            id = new Identity();
            id.channel = channel;
            id.channelName = name;
            id.openid = openid;
            id.name = p.getOrDefault(name + "account", p.getOrDefault("name", openid));
            identities.put(channel + ":" + openid, id);
        }
        String ssoInfo = "sso" + randomHex();
        ssoInfos.put(ssoInfo, id);
        return obj("result", 1, "ssoInfo", ssoInfo, "channel", channel, "channelname", name, "openid", openid, "uname", id.name);
    }

    JsonObject checkLogin(Map<String, String> p) {
        Identity id = ssoInfos.get(p.getOrDefault("ssoInfo", ""));
        if (id == null) {
            return fail("unknown ssoInfo");
        }
        if (id.account == null) {
            id.account = newAccount(id.name);
            id.account.registered = false;
        }
        Account a = id.account;
        mode(a, p);
        if (!a.registered) {
            JsonObject reserved = accountLogin(a, id.channel);
            reserved.addProperty("result", 20);
            reserved.addProperty("resultInfo", "register first");
            return reserved;
        }
        return accountLogin(a, id.channel);
    }

    JsonObject register(Map<String, String> p) {
        Account a = account(p);
        if (a == null) {
            return fail("token invalid");
        }
        a.registered = true;
        if (a.device != null) {
            deviceResults.remove(a.device);
        }
        for (Identity id : identities.values()) {
            if (id.account == a && !a.links.contains(id)) {
                a.links.add(id);
            }
        }
        mode(a, p);
        return accountLogin(a, a.links.isEmpty() ? "" : a.links.get(0).channel);
    }

    JsonObject queryLinked(Map<String, String> p) {
        Account a = account(p);
        if (a == null) {
            return fail("token invalid");
        }
        return obj("result", 1, "canBind", a.links.size() < linkMax, "bindChannel", bindChannel(a));
    }

    JsonObject guestLinkSso(Map<String, String> p) {
        Account a = accounts.get(accountId(p));
        if (a == null) {
            return obj("result", -2, "resultInfo", "no such account");
        }
        if (account(p) != a) {
            return obj("result", -1, "resultInfo", "not logged in");
        }
        Identity id = ssoInfos.get(p.getOrDefault("ssoInfo", ""));
        if (id == null) {
            return fail("unknown ssoInfo");
        }
        if (id.account != null && id.account.registered) {
            return obj("result", -3, "resultInfo", "identity already linked");
        }
        for (Identity linked : a.links) {
            if (linked.channel.equals(id.channel)) {
                return obj("result", -4, "resultInfo", "account already has this channel");
            }
        }
        if (a.links.size() >= linkMax) {
            return obj("result", -5, "resultInfo", "link count at max");
        }
        id.account = a;
        a.links.add(id);
        return accountLogin(a, id.channel);
    }

    JsonObject exchangeToken(Map<String, String> p) {
        Account a = account(p);
        if (a == null) {
            return fail("token invalid");
        }
        return obj("result", 1, "data", obj("token", newToken(a), "target_appid", p.getOrDefault("target_appid", "")));
    }

    JsonObject contactEmail(Map<String, String> p) {
        Account a = account(p);
        if (a == null || a.email.isEmpty()) {
            return fail(a == null ? "token invalid" : "no contact email");
        }
        return obj("result", 1, "resultInfo", a.email);
    }

    JsonObject sendEmail(Map<String, String> p) {
        Account a = account(p);
        String email = p.getOrDefault("email", "");
        if (a == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(a == null ? "token invalid" : "bad email");
        }
        a.email = email;
        emails.add(new LinkedHashMap<>(p));
        return obj("result", 1, "resultInfo", "email sent to " + email);
    }

    JsonObject realNameAuth(Map<String, String> p) {
        Account a = account(p);
        if (a == null || p.getOrDefault("realname", "").isEmpty() || p.getOrDefault("idcard", "").isEmpty()) {
            return fail(a == null ? "token invalid" : "realname and idcard required");
        }
        a.realName = true;
        a.age = age(p.getOrDefault("birthday", ""), p.get("idcard"));
        a.phone = p.getOrDefault("phone", "");
        return obj("result", 1, "data", obj("isRealNameAuth", 1, "age", a.age));
    }

    JsonObject realNameState(Map<String, String> p) {
        Account a = account(p);
        if (a == null) {
            return fail("token invalid");
        }
        mode(a, p);
        return obj("result", 1, "data", obj("isRealNameAuth", a.realName ? 1 : 0, "userinfo", userinfo(a)));
    }

    /** ttl = accountid,appId,type,token,deviceMd5,gamepart,channelId. */
    JsonObject heartbeat(Map<String, String> p) {
        String[] ttl = p.getOrDefault("ttl", "").split(",", -1);
        if (ttl.length != 7) {
            return fail("ttl needs 7 fields");
        }
        polls.merge(ttl[0], 1, Integer::sum);
        JsonObject data = new JsonObject();
        if (logoutAccounts.contains(ttl[0])) {
            data.addProperty("account_id", ttl[0]);
        }
        if (data.size() > 0) {
            data.addProperty("action", "logout");
        }
        return obj("data", data);
    }

    // ---- helpers ----

    /** The account whose id (accountid or userid) the request's token was issued for, or null. */
    Account account(Map<String, String> p) {
        Account a = tokens.get(p.getOrDefault("token", ""));
        return a != null && a.id.equals(accountId(p)) ? a : null;
    }

    private static String accountId(Map<String, String> p) {
        return p.getOrDefault("accountid", p.getOrDefault("userid", ""));
    }

    private Account newAccount(String name) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        accounts.put(a.id, a);
        return a;
    }

    private String newToken(Account a) {
        String token = randomHex();
        tokens.put(token, a);
        return token;
    }

    /** A new login session: token, timestamp, sign, region and userinfo; ends any logout told to it. */
    private JsonObject session(Account a) {
        String token = newToken(a);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        logoutAccounts.remove(a.id);
        return obj("token", token, "timestamp", timestamp, "sign", md5(a.id + token + timestamp),
                "region", a.domestic ? "1" : "0", "userinfo", userinfo(a));
    }

    private JsonObject accountLogin(Account a, String channel) {
        JsonObject login = obj("result", 1, "uid", a.id, "uname", a.name, "memo", channel,
                "logintype", a.device != null && a.links.isEmpty() ? "LoginType_Quick_Visitor" : "LoginType_Common");
        session(a).entrySet().forEach(e -> login.add(e.getKey(), e.getValue()));
        return login;
    }

    /** A request's mode field ("1" domestic) is kept with the account; it decides the indulge block. */
    private static void mode(Account a, Map<String, String> p) {
        if (p.containsKey("mode")) {
            a.domestic = "1".equals(p.get("mode"));
        }
    }

    /** userinfo: a string holding a JSON object; domestic accounts carry the indulge block. */
    private String userinfo(Account a) {
        if (!a.domestic) {
            return "{}";
        }
        boolean adult = a.realName && a.age >= 18;
        return obj("indulge", obj("realNameAuthLevel", realNameAuthLevel, "indulgeLevel", indulgeLevel,
                "bindPhone", a.phone.isEmpty() ? 0 : 1, "indulge", adult ? 0 : 1, "isRealNameAuth", a.realName ? 1 : 0,
                "isAdult", adult ? 1 : 0, "age", a.age, "heartbeatValue", heartbeatValue, "sdkInfo", sdkInfo)).toString();
    }

    private static JsonArray bindChannel(Account a) {
        JsonArray list = new JsonArray();
        for (Identity id : a.links) {
            list.add(obj("channel", id.channelName));
        }
        return list;
    }

    /** Age from the first 19xx/20xx year in the birthday, else from an 18-digit id card number. */
    private static int age(String birthday, String idcard) {
        Matcher m = Pattern.compile("(19|20)\\d\\d").matcher(birthday);
        String year = m.find() ? m.group() : idcard.length() == 18 ? idcard.substring(6, 10) : "";
        return year.matches("\\d{4}") ? java.time.Year.now().getValue() - Integer.parseInt(year) : 0;
    }

    static JsonObject fail(String info) {
        return obj("result", 0, "resultInfo", info);
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static String randomHex() {
        return new BigInteger(128, RANDOM).toString(16);
    }

    private static String md5(String text) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

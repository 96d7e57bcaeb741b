package stubs.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.server.Json.obj;
import static stubs.server.Store.asMap;
import static stubs.server.Store.num;
import static stubs.server.Store.str;

/**
 * Farms and users: farm.php (sign-up, sign-in and every farm task), division.php, user/
 * (getUserInfo), emailAPI.php and the twilio/ scripts. Users sign in with the password hash they
 * signed up with; a farm is in its free trial for stubs.trialDays days (default 30) after
 * creation, then needs a subscription, which this stand-in cannot verify (subscribe answers
 * InvalidReceipt), so the app's expiry handling stays in force.
 */
final class Accounts {
    static final long DAY = 86400;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;

    Accounts(Store store) { this.store = store; }

    static long trialDays() { return Long.getLong("stubs.trialDays", 30); }

    // ---- shared checks ---------------------------------------------------------------------

    /** The approved member named in the request whose password matches, or null. */
    Map<String, Object> member(Req r) {
        Map<String, Object> u = store.user(r.p("farm"), r.p("name"));
        if (u == null || !passwordOk(u, r.p("password"))) return null;
        return "approved".equals(u.get("status")) ? u : null;
    }

    static boolean passwordOk(Map<String, Object> u, String password) {
        return password != null && !password.isEmpty() && password.trim().equalsIgnoreCase(str(u.get("password")));
    }

    /** subscribed, trial, subscriptionExpired or trialExpired. */
    static String standing(Map<String, Object> farm) {
        long now = Store.now();
        long until = num(farm.get("subscribedUntil"));
        if (until > now) return "subscribed";
        if (until > 0) return "subscriptionExpired";
        if (now < num(farm.get("created")) + trialDays() * DAY) return "trial";
        return "trialExpired";
    }

    /**
     * The farm's horse allowance: maxHorses when set in store.json, else stubs.trialHorses (default 50)
     * while the farm is in its trial or subscribed. MainActivity syncs scans for a cloud user only
     * while the horse count is within "max", so an active farm never answers 0.
     */
    static long maxHorses(Map<String, Object> farm) {
        long max = num(farm.get("maxHorses"));
        return max > 0 ? max : active(farm) ? Long.getLong("stubs.trialHorses", 50) : 0;
    }

    static boolean active(Map<String, Object> farm) {
        String s = standing(farm);
        return s.equals("subscribed") || s.equals("trial");
    }

    boolean isOwner(Map<String, Object> farm, Map<String, Object> u) {
        return farm != null && u != null && str(farm.get("ownerId")).equals(str(u.get("id")));
    }

    boolean fullAccess(Map<String, Object> farm, Map<String, Object> u) {
        return isOwner(farm, u) || num(u.get("type")) == 1;
    }

    static String code6() { return String.valueOf(100000 + RANDOM.nextInt(900000)); }

    static String token() {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 16; k++) b.append(Integer.toHexString(RANDOM.nextInt(16)));
        return b.toString();
    }

    /** Base URL of this server as the client reached it, ending in a slash. */
    static String base(Req r) {
        String host = r.ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "localhost:" + r.ex.getLocalAddress().getPort();
        return "http://" + host + "/";
    }

    // ---- farm.php --------------------------------------------------------------------------

    void farm(Req r) throws IOException {
        if (!r.signed(r.body)) {
            r.json(200, obj("auth", "Fail", "status", "fail", "error", "invalid signature"));
            return;
        }
        String task = r.p("task", "");
        if (task.startsWith("emailSave")) {
            emailSave(r, task);
            return;
        }
        switch (task) {
            case "checkFarm": {
                Map<String, Object> f = store.farm(r.p("farm"));
                r.json(200, f == null ? obj("farmCheck", "New")
                        : obj("farmCheck", "Exists", "farm", f.get("code"), "farmType", str(f.get("farmType"))));
                return;
            }
            case "auth":
            case "login":
            case "requestAddUser":
            case "requestRejoinUser":
                signIn(r, task);
                return;
            default:
                farmTask(r, task);
        }
    }

    private void signIn(Req r, String task) throws IOException {
        String c = r.p("create", "0");
        boolean create = c.equals("1") || c.equalsIgnoreCase("true");
        String farmCode = r.p("farm", "").trim();
        String name = r.p("name", "").trim();
        Map<String, Object> farm = store.farm(farmCode);

        if (farm == null) {
            if (create && task.equals("auth") && !farmCode.isEmpty() && !name.isEmpty()) {
                farm = obj("code", farmCode, "farmType", num(r.p("farmType")), "country", r.p("country", ""),
                        "state", r.p("state", ""), "created", Store.now(), "ownerId", null, "maxHorses", 0L,
                        "breedingTypes", 0L, "subscribedUntil", 0L, "product", "");
                store.farms().put(Store.farmKey(farmCode), farm);
                Map<String, Object> u = newUser(r, farm, "approved", 1);
                farm.put("ownerId", u.get("id"));
                r.json(200, reply(u, farm, "CreatedAsOwner"));
            } else {
                r.json(200, obj("auth", "New"));
            }
            return;
        }

        Map<String, Object> u = store.user(farmCode, name);
        Map<String, Object> invite = invite(r.p("inviteToken"), farm, name);
        if (u == null) {
            if (invite != null) {
                u = newUser(r, farm, "approved", (int) num(invite.get("type")));
                u.put("horseList", str(invite.get("horseList")));
                invite.put("used", Store.now());
                r.json(200, reply(u, farm, status(u, farm)));
            } else if (create && (task.equals("requestAddUser") || task.equals("requestRejoinUser"))) {
                u = newUser(r, farm, "pending", 0);
                notifyOwner(farm, String.format("%s asks to join farm %s. Approve or reject the request in the app.", name, farm.get("code")));
                r.json(200, reply(u, farm, "AwaitingOwner"));
            } else if (task.equals("login")) {
                r.json(200, obj("auth", "InvalidUser"));
            } else {
                r.json(200, obj("auth", "InUse", "farm", farm.get("code"), "farmType", str(farm.get("farmType"))));
            }
            return;
        }

        String reset = r.p("resetPassword");
        if (reset != null && !reset.isEmpty()) {
            Map<String, Object> code = asMapOrNull(store.codes("reset").get(str(u.get("id"))));
            if (code == null || !reset.trim().equals(str(code.get("code"))) || Store.now() - num(code.get("ts")) > DAY) {
                r.json(200, obj("auth", "InvalidUser"));
                return;
            }
            u.put("password", r.p("password", ""));
            store.codes("reset").remove(str(u.get("id")));
        } else if (!passwordOk(u, r.p("password"))) {
            r.json(200, obj("auth", "InvalidUser"));
            return;
        }
        rememberDevice(r, u);

        if (invite != null && !"approved".equals(u.get("status"))) {
            u.put("status", "approved");
            u.put("type", num(invite.get("type")));
            u.put("horseList", str(invite.get("horseList")));
            invite.put("used", Store.now());
        }
        if ("removed".equals(u.get("status"))) {
            if (create && (task.equals("requestRejoinUser") || task.equals("requestAddUser"))) {
                u.put("status", "pending");
                notifyOwner(farm, String.format("%s asks to rejoin farm %s.", name, farm.get("code")));
                r.json(200, reply(u, farm, "AwaitingOwner"));
            } else {
                r.json(200, reply(u, farm, "Removed"));
            }
            return;
        }
        r.json(200, reply(u, farm, status(u, farm)));
    }

    private void farmTask(Req r, String task) throws IOException {
        Map<String, Object> farm = store.farm(r.p("farm"));
        Map<String, Object> u = farm == null ? null : store.user(r.p("farm"), r.p("name"));
        if (u == null || !passwordOk(u, r.p("password"))) {
            r.json(200, obj("auth", "InvalidUser"));
            return;
        }
        rememberDevice(r, u);
        boolean approved = "approved".equals(u.get("status"));
        switch (task) {
            case "storeRecovery": {
                // rememberDevice keeps the number if an SMS code was sent to it in the last day.
                r.json(200, reply(u, farm, "Ok"));
                return;
            }
            case "NotifyOwnerSubscriptionExpired":
            case "NotifyOwnerFreeTrialExpired":
                notifyOwner(farm, String.format("%s asks you to %s the subscription of farm %s.", u.get("name"),
                        task.endsWith("SubscriptionExpired") ? "renew" : "start", farm.get("code")));
                r.json(200, reply(u, farm, "Ok"));
                return;
            case "subscribe":
                // A purchase token cannot be verified here, so no subscription starts.
                r.json(200, reply(u, farm, "InvalidReceipt"));
                return;
            case "deleteUser":
                if (isOwner(farm, u)) farm.put("ownerId", null);
                store.deleteUser(u);
                r.json(200, obj("status", "userDeleted"));
                return;
            case "deleteFarm":
                if (isOwner(farm, u)) {
                    store.deleteFarm(str(farm.get("code")));
                    r.json(200, obj("status", "farmDeleted"));
                } else {
                    r.json(200, obj("status", "notOwner"));
                }
                return;
            default:
        }
        if (!approved) {
            r.json(200, reply(u, farm, status(u, farm)));
            return;
        }
        switch (task) {
            case "userList": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> o : store.farmUsers(str(farm.get("code")))) {
                    if (!"approved".equals(o.get("status"))) continue;
                    list.add(obj("id", str(o.get("id")), "name", o.get("name"), "screenName", o.get("name"),
                            "type", num(o.get("type")), "horses", str(o.get("horseList"))));
                }
                r.json(200, obj("userList", list));
                return;
            }
            case "changeAuth": {
                Map<String, Object> t = target(farm, r.p("userId"));
                if (t == null || !fullAccess(farm, u)) {
                    r.json(200, obj("auth", "notAuthorized"));
                    return;
                }
                long auth = num(r.p("auth"));
                if (auth < 0) {
                    t.put("status", "removed");
                } else {
                    t.put("type", auth);
                    t.put("horseList", r.p("horseList", ""));
                    if (!"removed".equals(t.get("status")) || "1".equals(r.p("approve"))) t.put("status", "approved");
                }
                notice(farm, t, auth < 0 ? "Your request to join " + farm.get("code") + " was declined."
                        : "Your access to " + farm.get("code") + " was updated by " + u.get("name") + ".");
                r.json(200, obj("auth", "authChanged"));
                return;
            }
            case "removeUser": {
                if (!fullAccess(farm, u)) {
                    r.json(200, obj("status", "notAuthorized"));
                    return;
                }
                for (String id : r.all("users[]")) {
                    Map<String, Object> t = target(farm, id);
                    if (t != null && !isOwner(farm, t)) t.put("status", "removed");
                }
                r.json(200, obj("status", "userRemoved"));
                return;
            }
            case "changeOwner": {
                Map<String, Object> t = target(farm, r.p("userId"));
                if (t == null || !isOwner(farm, u) || !"approved".equals(t.get("status"))) {
                    r.json(200, obj("status", "notChanged"));
                    return;
                }
                farm.put("ownerId", t.get("id"));
                t.put("type", 1L);
                notice(farm, t, "You are now the owner of farm " + farm.get("code") + ".");
                r.json(200, obj("status", "noLongerOwner"));
                return;
            }
            default:
                r.json(200, obj("auth", "Fail", "error", "unknown task " + task));
        }
    }

    /** sendEmailValidated posts task=emailSave followed by "email" and the address. */
    private void emailSave(Req r, String task) throws IOException {
        String email = task.substring("emailSave".length());
        if (email.startsWith("email")) email = email.substring(5);
        if (email.isEmpty()) email = r.p("email", "");
        int changed = 0;
        for (Object o : store.users().values()) {
            Map<String, Object> u = asMap(o);
            if (str(u.get("name")).equalsIgnoreCase(r.p("name", "").trim()) && passwordOk(u, r.p("password"))) {
                u.put("email", email);
                changed++;
            }
        }
        r.json(200, obj("status", changed > 0 ? "emailSaved" : "InvalidUser"));
    }

    private Map<String, Object> target(Map<String, Object> farm, String id) {
        Map<String, Object> t = id == null ? null : store.user(id.trim());
        return t != null && Store.farmKey(str(farm.get("code"))).equals(t.get("farm")) ? t : null;
    }

    private Map<String, Object> newUser(Req r, Map<String, Object> farm, String status, int type) {
        long id = store.nextId("user");
        Map<String, Object> u = obj("id", id, "farm", Store.farmKey(str(farm.get("code"))), "name", r.p("name", "").trim(),
                "password", r.p("password", ""), "status", status, "type", (long) type, "horseList", "",
                "divisions", new ArrayList<Object>(), "email", r.p("email", ""), "emailVerified", false,
                "recovery", "", "firstname", r.p("firstname", ""), "lastname", r.p("lastname", ""),
                "country", r.p("country", ""), "state", r.p("state", ""), "hisa", r.p("hisa", ""),
                "cell", r.p("cell", ""), "created", Store.now(), "devices", new LinkedHashMap<String, Object>());
        store.users().put(String.valueOf(id), u);
        rememberDevice(r, u);
        return u;
    }

    private void rememberDevice(Req r, Map<String, Object> u) {
        String device = r.p("device");
        if (device != null && !device.isEmpty()) {
            Store.map(u, "devices").put(device, r.p("pushToken", ""));
        }
        String number = r.p("recovery");
        if (number != null && !number.isEmpty()) {
            // Only a number an SMS code was sent to (in the last day) becomes the recovery number.
            Map<String, Object> sent = asMapOrNull(store.codes("sms").get(phoneKey(number)));
            if (sent != null && Store.now() - num(sent.get("ts")) <= DAY) u.put("recovery", sent.get("to"));
        }
    }

    private Map<String, Object> invite(String token, Map<String, Object> farm, String name) {
        if (token == null || token.isEmpty()) return null;
        Map<String, Object> inv = asMapOrNull(store.codes("invite").get(token.trim()));
        if (inv == null || inv.get("used") != null) return null;
        if (!Store.farmKey(str(inv.get("farm"))).equals(Store.farmKey(str(farm.get("code"))))) return null;
        return str(inv.get("name")).trim().equalsIgnoreCase(name) ? inv : null;
    }

    private void notifyOwner(Map<String, Object> farm, String text) {
        Map<String, Object> owner = store.user(farm.get("ownerId"));
        if (owner != null) notice(farm, owner, text);
    }

    /**
     * Tells a user something: by email when the user has an address, else as a push message, both
     * written to the outbox, and as a notification the app downloads (drug.php task notifications).
     */
    void notice(Map<String, Object> farm, Map<String, Object> to, String text) {
        String email = str(to.get("email"));
        store.outbox(email.isEmpty() ? "PUSH" : "EMAIL", email.isEmpty() ? to.get("name") + "@" + farm.get("code") : email, text);
        long id = store.nextId("notification");
        store.put(str(farm.get("code")), "notifications", String.valueOf(id),
                obj("id", id, "message", text, "ts", Store.now(), "user", to.get("name")));
    }

    String status(Map<String, Object> u, Map<String, Object> farm) {
        String st = str(u.get("status"));
        if (st.equals("removed")) return "Removed";
        if (!st.equals("approved")) return "AwaitingOwner";
        boolean owner = isOwner(farm, u);
        switch (standing(farm)) {
            case "subscribed":
            case "trial":
                return owner ? "OkOwner" : "OkUser";
            case "subscriptionExpired":
                return owner ? "SubscriptionExpiredOwner" : "SubscriptionExpiredUser";
            default:
                return owner ? "OwnerFreeTrialExpired" : "UserFreeTrialExpired";
        }
    }

    /** The fields every sign-in reply carries, as MainActivity and EditUserDetailsActivity read them. */
    Map<String, Object> reply(Map<String, Object> u, Map<String, Object> farm, String auth) {
        boolean approved = "approved".equals(u.get("status"));
        Map<String, Object> m = obj("auth", auth, "farm", farm.get("code"), "farmType", str(farm.get("farmType")),
                "user", approved ? str(num(u.get("type"))) : "0", "horselist", str(u.get("horseList")),
                "email", str(u.get("email")), "premium", active(farm) ? "1" : "0",
                "max", str(maxHorses(farm)));
        List<String> divisions = new ArrayList<>();
        for (Object d : listOf(u.get("divisions"))) divisions.add(str(num(d)));
        if (!divisions.isEmpty()) m.put("divisions", String.join("|", divisions));
        if (!str(farm.get("product")).isEmpty() && standing(farm).equals("subscribed")) m.put("product", farm.get("product"));
        int count = 0;
        List<Object> requests = new ArrayList<>();
        for (Map<String, Object> o : store.farmUsers(str(farm.get("code")))) {
            if ("approved".equals(o.get("status"))) count++;
            if ("pending".equals(o.get("status"))) requests.add(obj("name", o.get("name"), "userId", str(o.get("id"))));
        }
        m.put("usercount", count);
        if (approved && fullAccess(farm, u) && !requests.isEmpty()) m.put("requests", requests);
        if (!str(u.get("hisa")).isEmpty()) m.put("hisaId", u.get("hisa"));
        return m;
    }

    // ---- division.php ----------------------------------------------------------------------

    void division(Req r) throws IOException {
        Map<String, Object> u = r.signed(r.body) ? member(r) : null;
        if (u == null) {
            r.json(403, obj("status", "fail", "error", "not authorised"));
            return;
        }
        String farmCode = str(store.farm(r.p("farm")).get("code"));
        Map<String, Object> farm = store.farm(farmCode);
        String task = r.query.containsKey("task") ? r.query.get("task").get(0) : r.p("task", "");
        switch (task) {
            case "listDivisions":
                break;
            case "createDivision": {
                String name = r.p("division", "").trim();
                if (name.isEmpty() || !fullAccess(farm, u)) break;
                long id = store.nextId("division");
                store.put(farmCode, "divisions", String.valueOf(id), obj("id", id, "name", name, "farm", farmCode));
                break;
            }
            case "updateDivision": {
                Map<String, Object> d = store.row(farmCode, "divisions", String.valueOf(num(r.p("id"))));
                if (d != null && fullAccess(farm, u)) {
                    Map<String, Object> nd = Store.clean(d);
                    nd.put("name", r.p("division", str(d.get("name"))).trim());
                    store.put(farmCode, "divisions", str(num(d.get("id"))), nd);
                }
                break;
            }
            case "deleteDivision": {
                String id = String.valueOf(num(r.p("id")));
                if (fullAccess(farm, u) && store.table(farmCode, "divisions").remove(id) != null) {
                    for (Map<String, Object> o : store.farmUsers(farmCode)) listOf(o.get("divisions")).removeIf(x -> str(num(x)).equals(id));
                }
                break;
            }
            case "allUserDivisions": {
                List<Object> users = new ArrayList<>();
                for (Map<String, Object> o : store.farmUsers(farmCode)) {
                    if ("removed".equals(o.get("status"))) continue;
                    String id = str(o.get("id"));
                    long type = "approved".equals(o.get("status")) ? num(o.get("type")) : 0;
                    users.add(obj("userId", num(id), "userID", num(id), "id", num(id), "name", o.get("name"), "screenName", o.get("name"),
                            "type", type, "authorized", type, "horseList", str(o.get("horseList")),
                            "horses", str(o.get("horseList")), "owner", isOwner(farm, o) ? 1 : 0,
                            "divisions", userDivisions(farmCode, o)));
                }
                r.json(200, users);
                return;
            }
            case "addUserToDivision":
            case "removeUserDivision": {
                // ManageUserDivisionsDialog names the user by name, and its select-all sends the
                // division ids joined with ':'.
                String who = r.p("user", "");
                Map<String, Object> t = target(farm, who);
                if (t == null) t = store.user(farmCode, who);
                List<Long> ids = new ArrayList<>();
                for (String id : r.p("divisionId", "").split(":")) {
                    if (!id.trim().isEmpty()) ids.add(num(id.trim()));
                }
                boolean known = !ids.isEmpty();
                for (long id : ids) known &= store.row(farmCode, "divisions", String.valueOf(id)) != null;
                if (t == null || !fullAccess(farm, u) || !known) {
                    r.json(403, obj("status", "fail", "error", "unknown user or division"));
                    return;
                }
                List<Object> ds = listOf(t.get("divisions"));
                ds.removeIf(x -> ids.contains(num(x)));
                if (task.equals("addUserToDivision")) ds.addAll(ids);
                t.put("divisions", ds);
                r.json(200, userDivisions(farmCode, t));
                return;
            }
            default:
                r.json(400, obj("status", "fail", "error", "unknown task " + task));
                return;
        }
        List<Object> list = new ArrayList<>();
        for (Object o : store.table(farmCode, "divisions").values()) {
            Map<String, Object> d = asMap(o);
            list.add(obj("id", num(d.get("id")), "name", d.get("name"), "farm", farmCode));
        }
        r.json(200, list);
    }

    private List<Object> userDivisions(String farmCode, Map<String, Object> u) {
        List<Object> l = new ArrayList<>();
        for (Object x : listOf(u.get("divisions"))) {
            Map<String, Object> d = store.row(farmCode, "divisions", str(num(x)));
            if (d == null) continue;
            l.add(obj("userID", num(u.get("id")), "divisionID", num(x), "id", num(x), "name", d.get("name"), "farm", farmCode));
        }
        return l;
    }

    // ---- user/ (GetUserInfo) ---------------------------------------------------------------

    void userInfo(Req r) throws IOException {
        String name = r.p("name", "");
        String farmCode = r.p("farm", "");
        String signedText = "nonce=" + r.p("nonce", "") + "&task=" + r.p("task", "") + "&name=" + name.trim().replace(" ", "%20")
                + "&password=" + r.p("password", "") + "&farm=" + farmCode.trim().replace(" ", "%20");
        if (!r.signed(signedText)) {
            r.json(401, obj("message", "Invalid signature"));
            return;
        }
        Map<String, Object> u = store.user(farmCode, name);
        if (u == null || !passwordOk(u, r.p("password")) || "removed".equals(u.get("status"))) {
            r.json(401, obj("message", "Unknown user or wrong password"));
            return;
        }
        Map<String, Object> farm = store.farm(farmCode);
        r.json(200, obj("firstname", u.get("firstname"), "lastname", u.get("lastname"), "country", u.get("country"),
                "state", u.get("state"), "userId", num(u.get("id")), "farmcode", farm.get("code"), "email", u.get("email"),
                "verified", Boolean.TRUE.equals(u.get("emailVerified")), "isVerificationLinkExpired", false,
                "max_horses", maxHorses(farm), "plan", standing(farm), "subscription_id", str(farm.get("product")),
                "usefId", "", "usefEntityType", "", "is_usef_member_discount_selected", false, "equitrace_token", "",
                "intercom_jwt", intercomJwt(u.get("name") + "_" + farm.get("code"), str(u.get("email")))));
    }

    /**
     * The token the app signs its Intercom login with (UserInfo.isValid needs one): a JWT (HS256,
     * signed with the stand-in's key) naming the user id IntercomUtils registers, "name_farm".
     */
    static String intercomJwt(String userId, String email) {
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString(Json.write(obj("alg", "HS256", "typ", "JWT")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String payload = b64.encodeToString(Json.write(obj("user_id", userId, "email", email, "iat", Store.now()))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(Req.HMAC_KEY.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = b64.encodeToString(mac.doFinal((header + "." + payload).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            return header + "." + payload + "." + signature;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- emailAPI.php ----------------------------------------------------------------------

    void email(Req r) throws IOException {
        String task = r.p("task", "");
        if (task.equals("confirmEmail")) {
            Map<String, Object> pending = asMapOrNull(store.codes("email").remove(r.p("token", "")));
            Map<String, Object> u = pending == null ? null : store.user(pending.get("userId"));
            if (u == null) {
                r.send(404, "text/plain; charset=utf-8", "Unknown or used confirmation link\n");
                return;
            }
            u.put("email", pending.get("email"));
            u.put("emailVerified", true);
            r.send(200, "text/plain; charset=utf-8", "Email address " + pending.get("email") + " confirmed\n");
            return;
        }
        if (!r.signed(r.body)) {
            r.json(403, obj("status", "fail", "error", "invalid signature"));
            return;
        }
        Map<String, Object> u = store.user(r.p("farm"), r.p("name"));
        if (u == null || !passwordOk(u, r.p("password"))) {
            r.json(200, obj("status", "InvalidUser"));
            return;
        }
        String email = r.p("email", "").trim();
        for (Object o : store.users().values()) {
            Map<String, Object> other = asMap(o);
            if (other != u && Boolean.TRUE.equals(other.get("emailVerified")) && email.equalsIgnoreCase(str(other.get("email")))
                    && !str(other.get("name")).equalsIgnoreCase(str(u.get("name")))) {
                r.json(200, obj("status", "emailInUse"));
                return;
            }
        }
        String token = token();
        store.codes("email").put(token, obj("userId", u.get("id"), "email", email, "ts", Store.now()));
        store.outbox("EMAIL", email, "Please confirm your email address for " + u.get("name") + " (farm "
                + u.get("farm") + "): " + base(r) + "android3/emailAPI.php?task=confirmEmail&token=" + token);
        r.json(200, obj("status", "emailSent"));
    }

    // ---- twilio/ ---------------------------------------------------------------------------

    void twilio(Req r, String script) throws IOException {
        if (!r.signed(r.body)) {
            r.json(403, obj("status", "fail", "error", "invalid signature"));
            return;
        }
        switch (script) {
            case "checkViaSMS.php": {
                String to = r.p("To", "").trim();
                if (to.isEmpty()) {
                    r.json(200, obj("code", "-1", "status", "noNumber"));
                    return;
                }
                String code = code6();
                store.codes("sms").put(phoneKey(to), obj("to", to, "code", code, "ts", Store.now()));
                store.outbox("SMS", to, "Your validation code is " + code);
                r.json(200, obj("code", code, "status", "sent"));
                return;
            }
            case "forgotPassword.php": {
                Map<String, Object> u = store.user(r.p("farm"), r.p("name"));
                String to = u == null ? "" : str(u.get("recovery"));
                if (to.isEmpty()) {
                    r.json(200, obj("code", "-2", "status", "noRecoveryNumber"));
                    return;
                }
                String code = code6();
                store.codes("reset").put(str(u.get("id")), obj("code", code, "ts", Store.now()));
                store.outbox("SMS", to, "Your reset password code is " + code);
                r.json(200, obj("code", "1", "status", "sent"));
                return;
            }
            case "sendInvite.php": {
                Map<String, Object> u = member(r);
                Map<String, Object> farm = u == null ? null : store.farm(r.p("farm"));
                String invitee = r.p("invite", "").trim();
                String to = r.p("To", "").trim();
                if (u == null || !fullAccess(farm, u) || invitee.isEmpty() || to.isEmpty()) {
                    r.json(200, obj("status", "-1"));
                    return;
                }
                String token = token();
                store.codes("invite").put(token, obj("farm", farm.get("code"), "name", invitee, "type", num(r.p("type")),
                        "horseList", r.p("horseList", ""), "to", to, "by", u.get("name"), "ts", Store.now()));
                store.outbox("SMS", to, String.format("%s invites you to farm %s: %sinvite?name=%s&farm=%s&token=%s",
                        u.get("name"), farm.get("code"), base(r), enc(invitee), enc(str(farm.get("code"))), token));
                r.json(200, obj("status", "1"));
                return;
            }
            default:
                r.json(404, obj("status", "fail", "error", "unknown script"));
        }
    }

    static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Phone numbers compared by their digits, since a '+' sent unencoded arrives as a space. */
    static String phoneKey(String number) { return number == null ? "" : number.replaceAll("[^0-9]", ""); }

    static Map<String, Object> asMapOrNull(Object o) { return o instanceof Map ? asMap(o) : null; }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
}

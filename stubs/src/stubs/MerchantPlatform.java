/*
 * Stands in for the vendor's merchant platform: sign-in and password change on pre-b.vendor.example
 * (HttpPath.httpPath5(): LoginActivity, PasActivity) and sign-out on t.vendor.example
 * (HttpPath.httpPath(): Set2Activity, SetManageFragment3). It knows the merchant accounts of
 * stubs/accounts.json and hands out a new jwtToken at each sign-in; all state is in memory.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubs.Router.Reply;
import stubs.Router.Req;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MerchantPlatform {

    /** One merchant account, as stubs/accounts.json holds it. */
    public static final class Account {
        public String username, password, merchantName, merchantNum, businessId;
    }

    private final Path accountsFile;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** jwtToken -> username. */
    private final Map<String, String> tokens = new LinkedHashMap<>();

    MerchantPlatform(Path accountsFile) {
        this.accountsFile = accountsFile;
    }

    void join(Router router) {
        router.route("pre-b.vendor.example", "/platformapi/business/site/login", this::login);
        router.route("pre-b.vendor.example", "/platformapi/business/merchant/reset-password", this::resetPassword);
        router.route("t.vendor.example", "/indexapi.php/ApiAgent/login/loginOut", this::logout);
    }

    /** Forgets every token and reads the account list again. */
    synchronized void reset() throws IOException {
        accounts.clear();
        tokens.clear();
        try (Reader in = Files.newBufferedReader(accountsFile, StandardCharsets.UTF_8)) {
            for (Account a : Router.GSON.fromJson(in, Account[].class)) {
                accounts.put(a.username, a);
            }
        }
    }

    synchronized void put(Account a) {
        accounts.put(a.username, a);
    }

    synchronized String merchantName(String businessId) {
        for (Account a : accounts.values()) {
            if (a.businessId.equals(businessId)) {
                return a.merchantName;
            }
        }
        return null;
    }

    synchronized Object state() {
        return Reply.map("accounts", accounts.values(), "tokens", tokens);
    }

    /** Form username, password, service, client_type. A refusal is a 200 with a code other than SUCCESS. */
    private synchronized Reply login(Req req) {
        Account a = accounts.get(req.param("username"));
        if (a == null || !a.password.equals(req.param("password"))) {
            return Reply.json(Reply.map("code", "FAIL", "message", "用户名或密码错误"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.username);
        Map<String, Object> merchant = Reply.map("merchant_num", a.merchantNum, "merchant_name", a.merchantName,
                "parentid", a.businessId);
        return Reply.json(Reply.map("code", "SUCCESS", "message", "登录成功",
                "data", Reply.map("jwtToken", token, "acquiringOrderApp", merchant)));
    }

    /** PUT, header jwtToken, JSON oldPwd, newPwd, newRePwd; answers {code, message}. */
    private synchronized Reply resetPassword(Req req) {
        if (!req.method.equals("PUT")) {
            return Reply.json(405, Reply.map("code", "FAIL", "message", "请求方式错误"));
        }
        String username = tokens.get(req.header("jwtToken"));
        if (username == null) {
            // OkHttpHelper sends a reply with this message back to LoginActivity.
            return Reply.json(401, Reply.map("code", "UNAUTHORIZED", "message", "需要登录"));
        }
        Account a = accounts.get(username);
        JsonObject body = req.json();
        String oldPwd = text(body.get("oldPwd")), newPwd = text(body.get("newPwd"));
        if (!a.password.equals(oldPwd)) {
            return Reply.json(Reply.map("code", "FAIL", "message", "原密码错误"));
        }
        if (newPwd.isEmpty()) {
            return Reply.json(Reply.map("code", "FAIL", "message", "新密码不能为空"));
        }
        if (!newPwd.equals(text(body.get("newRePwd")))) {
            return Reply.json(Reply.map("code", "FAIL", "message", "两次输入的新密码不一致"));
        }
        a.password = newPwd;
        return Reply.json(Reply.map("code", "SUCCESS", "message", "密码修改成功"));
    }

    /** Form jwtToken (and status): the token stops working. */
    private synchronized Reply logout(Req req) {
        if (tokens.remove(req.param("jwtToken")) == null) {
            return Reply.json(Reply.map("code", "FAIL", "message", "用户已登出！"));
        }
        return Reply.json(Reply.map("code", "SUCCESS", "message", "已退出登录"));
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

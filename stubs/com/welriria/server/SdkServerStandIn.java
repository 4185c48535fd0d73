/*
 * Each request goes through serve, which merges query and form-body parameters into one map, with
 * body values winning on a repeated name, and passes them to answer under the object's lock. An
 * unknown page gets 404 and "not found". A device login gets one user id per gameid and deviceid
 * pair, counting up from 10001. Adding a role needs a user id already issued, and it stores the
 * role as JSON keyed by user, zone and role. Order ids count up from 900001, and each can be
 * confirmed once. The directpay page always answers 200 with an HTML note.
 */
package com.welriria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's account and order server, for the example and the tests: a small HTTP
 * server on the loopback port of the SDK's settings (res/raw/config_info). Accounts, roles and
 * orders are kept in memory while the object lives, across stop() and start(). It answers as the
 * SDK reads it, "ok:<value>" or "fail:<reason>". It also stands in for the third-party sign-ins
 * (Facebook, Naver, Google), which it refuses, and it takes no payment.
 */
public class SdkServerStandIn {

    private static final List<String> REFUSED_PLATFORMS = Arrays.asList("fb", "naver", "google");

    private final int port;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, String> roles = new HashMap<String, String>();
    private final Map<String, Boolean> orders = new HashMap<String, Boolean>();
    private int lastUser = 10000;
    private int lastOrder = 0;
    private HttpServer server;

    /** baseUrl: the SDK's server address, such as http://127.0.0.1:18086/. */
    public SdkServerStandIn(String baseUrl) {
        port = URI.create(baseUrl).getPort();
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String reply = answer(page, params);
        String type = "text/plain; charset=utf-8";
        if (page.equals("sdk.directpay.php")) {
            type = "text/html; charset=utf-8";
            reply = "<html><body><p>Order " + escape(params.get("orderid")) + " by "
                    + escape(params.get("platform"))
                    + ": this stand-in server takes no payment. Nothing was paid.</p></body></html>";
        }
        byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(String page, Map<String, String> p) {
        if (page.equals("sdk.init.php")) {
            return has(p, "gameid", "f_code") ? "ok:" + p.get("gameid") : "fail:missing_game";
        } else if (page.equals("sdk.login.php")) {
            if (REFUSED_PLATFORMS.contains(p.get("platform"))) {
                return "fail:sign_in_unavailable";
            }
            if (!has(p, "gameid", "serverid", "platform", "deviceid")) {
                return "fail:missing_device";
            }
            String device = p.get("gameid") + "/" + p.get("deviceid");
            if (!accounts.containsKey(device)) {
                accounts.put(device, String.valueOf(++lastUser));
            }
            return "ok:" + accounts.get(device);
        } else if (page.equals("sdk.addrole.php")) {
            if (!accounts.containsValue(p.get("userid"))) {
                return "fail:unknown_user";
            }
            if (!has(p, "roleid", "zoneid")) {
                return "fail:missing_role";
            }
            JSONObject role = new JSONObject();
            try {
                for (String name : new String[] { "userid", "roleid", "rolename", "zoneid" }) {
                    role.put(name, p.get(name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            roles.put(p.get("userid") + "/" + p.get("zoneid") + "/" + p.get("roleid"),
                    role.toString());
            return role.toString();
        } else if (page.equals("sdk.getorderid.php")) {
            if (!has(p, "userid", "gameid")) {
                return "fail:missing_user";
            }
            String orderId = String.valueOf(900000 + ++lastOrder);
            orders.put(orderId, false);
            return "ok:" + orderId;
        } else if (page.equals("sdk.payok.php")) {
            Boolean confirmed = orders.get(p.get("orderid"));
            if (confirmed == null) {
                return "fail:unknown_order";
            }
            if (confirmed) {
                return "fail:already_confirmed";
            }
            orders.put(p.get("orderid"), true);
            return "ok:" + p.get("orderid");
        } else if (page.equals("sdk.directpay.php")) {
            return "";
        }
        return null;
    }

    private static boolean has(Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.get(name) == null || params.get(name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
    }
}

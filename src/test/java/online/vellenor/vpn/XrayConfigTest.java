/*
 * Tests of XrayConfig.build: one test per job (all traffic, auto, smart, sites, errors), then the
 * rules they rest on (repeated ids, list cleaning). Each parses the returned JSON and checks values.
 */
package online.vellenor.vpn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class XrayConfigTest {

    /**
     * Built in the same "target key values" form that routes() produces, so it matches the first
     * rule exactly, which every test expects to send private addresses to direct.
     */
    private static final String PRIVATE = "ip " + new JSONArray(XrayConfig.PRIVATE);

    private static JSONArray pool(String... ids) {
        JSONArray pool = new JSONArray();
        for (String id : ids)
            pool.put(new JSONObject().put("id", id)
                    .put("outbound", new JSONObject().put("protocol", "vless").put("settings", new JSONObject())));
        return pool;
    }

    /**
     * A null proxy or direct list leaves that key out, because org.json's put with a null value
     * removes the key rather than storing it.
     */
    private static JSONObject rules(String mode, JSONObject proxy, JSONObject direct) {
        return new JSONObject().put("mode", mode).put("proxy", proxy).put("direct", direct);
    }

    private static JSONObject list(String key, Object... values) {
        return new JSONObject().put(key, new JSONArray(values));
    }

    /**
     * getString throws if any outbound lacks a tag, so every test that calls this also requires
     * all outbounds to be tagged.
     */
    private static List<String> tags(JSONObject cfg) {
        List<String> tags = new ArrayList<>();
        JSONArray outbounds = cfg.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) tags.add(outbounds.getJSONObject(i).getString("tag"));
        return tags;
    }

    /** Каждое правило как «направление ключ значения». */
    private static List<String> routes(JSONObject cfg) {
        List<String> out = new ArrayList<>();
        JSONArray rules = cfg.getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // A balancerTag wins over outboundTag and gets the "balancer:" prefix, so a balancer
            // named "auto" cannot be mistaken for an outbound; a rule with neither throws.
            String target = r.has("balancerTag") ? "balancer:" + r.getString("balancerTag") : r.getString("outboundTag");
            // A rule holding several of these keys yields one entry per key, always in the order
            // ip, domain, inboundTag.
            for (String key : new String[]{"ip", "domain", "inboundTag"})
                if (r.has(key)) out.add(target + " " + key + " " + r.getJSONArray(key));
        }
        return out;
    }

    private static JSONObject sniffing(JSONObject cfg) {
        return cfg.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing");
    }

    @Test
    void allTrafficGoesThroughTheChosenServer() throws Exception {
        JSONArray pool = pool("a", "b", "c");
        // Server "c" sits at index 2, so its outbound is "p-2": tags come from pool position, not
        // from the id.
        JSONObject cfg = new JSONObject(XrayConfig.build(pool, "c", 5));

        assertEquals(List.of("p-2", "direct", "block"), tags(cfg));
        assertEquals("freedom", cfg.getJSONArray("outbounds").getJSONObject(1).getString("protocol"));
        assertEquals("blackhole", cfg.getJSONArray("outbounds").getJSONObject(2).getString("protocol"));
        // The descriptor is expected as the string "5", not as a number.
        assertEquals("5", cfg.getJSONObject("env").get("xray.tun.fd"));
        assertTrue(sniffing(cfg).getBoolean("routeOnly"));
        assertEquals(List.of("direct " + PRIVATE, "p-2 inboundTag [\"tun\"]"), routes(cfg));
        assertFalse(cfg.has("dns"));
        assertFalse(cfg.has("observatory"));
        assertFalse(cfg.getJSONObject("routing").has("balancers"));
        assertFalse(pool.getJSONObject(2).getJSONObject("outbound").has("tag"));
    }

    @Test
    void repeatedIdGivesAnOutboundPerEntryAndTheLaterOneIsChosen() throws Exception {
        // Pool is a, b, a. Only the entries with the chosen id get outbounds (p-0 and p-2, no
        // p-1), and the catch-all goes to the later one, p-2.
        JSONObject cfg = new JSONObject(XrayConfig.build(pool("a", "b", "a"), "a", 5));

        assertEquals(List.of("p-0", "p-2", "direct", "block"), tags(cfg));
        assertEquals("p-2 inboundTag [\"tun\"]", routes(cfg).get(1));
    }

    @Test
    void autoBalancesSeveralServersAndUsesASingleOneAsItIs() throws Exception {
        JSONObject cfg = new JSONObject(XrayConfig.build(pool("a", "b"), "auto", 5));

        assertEquals(List.of("p-0", "p-1", "direct", "block"), tags(cfg));
        // The "p-" prefix matches every server tag, so every server is probed.
        assertEquals("[\"p-\"]", cfg.getJSONObject("observatory").getJSONArray("subjectSelector").toString());
        JSONArray balancers = cfg.getJSONObject("routing").getJSONArray("balancers");
        assertEquals(1, balancers.length());
        JSONObject balancer = balancers.getJSONObject(0);
        assertEquals("auto", balancer.getString("tag"));
        assertEquals("leastPing", balancer.getJSONObject("strategy").getString("type"));
        assertEquals("p-0", balancer.getString("fallbackTag"));
        assertEquals(List.of("direct " + PRIVATE, "balancer:auto inboundTag [\"tun\"]"), routes(cfg));

        // With one server, "auto" skips the observatory and balancer and routes straight to p-0.
        JSONObject single = new JSONObject(XrayConfig.build(pool("a"), "auto", 5));
        assertFalse(single.has("observatory"));
        assertFalse(single.getJSONObject("routing").has("balancers"));
        assertEquals(List.of("direct " + PRIVATE, "p-0 inboundTag [\"tun\"]"), routes(single));
    }

    @Test
    void smartSendsProxyListToProxyDirectListDirectAndTheRestToProxy() throws Exception {
        JSONObject proxy = list("domain", "a.com").put("ip", new JSONArray().put("1.2.3.0/24"));
        JSONObject direct = list("domain", "b.ru").put("ip", new JSONArray().put("5.6.7.0/24"));
        JSONObject cfg = new JSONObject(XrayConfig.build(pool("a"), "a", 5, rules("smart", proxy, direct)));

        assertFalse(sniffing(cfg).getBoolean("routeOnly"));
        assertEquals("UseIPv4", cfg.getJSONArray("outbounds").getJSONObject(1)
                .getJSONObject("settings").getString("domainStrategy"));
        assertEquals("UseIPv4", cfg.getJSONObject("dns").getString("queryStrategy"));
        assertEquals("IPIfNonMatch", cfg.getJSONObject("routing").getString("domainStrategy"));
        // The expected order is private to direct, the two fixed proxy ip rules, the proxy list,
        // the direct list, and then everything else from tun to the proxy.
        assertEquals(List.of(
                "direct " + PRIVATE,
                "p-0 ip [\"1.1.1.1/32\"]",
                "p-0 ip [\"::/0\"]",
                "p-0 domain [\"a.com\"]",
                "p-0 ip [\"1.2.3.0/24\"]",
                "direct domain [\"b.ru\"]",
                "direct ip [\"5.6.7.0/24\"]",
                "p-0 inboundTag [\"tun\"]"), routes(cfg));
    }

    @Test
    void sitesSendsOnlyProxyListToProxyAndTheRestDirect() throws Exception {
        JSONObject cfg = new JSONObject(XrayConfig.build(pool("a"), "a", 5,
                rules("sites", list("domain", "a.com"), list("domain", "b.ru"))));

        // In sites mode the direct list produces no rules and the catch-all goes to direct.
        assertEquals(List.of(
                "direct " + PRIVATE,
                "p-0 ip [\"1.1.1.1/32\"]",
                "p-0 ip [\"::/0\"]",
                "p-0 domain [\"a.com\"]",
                "direct inboundTag [\"tun\"]"), routes(cfg));
        assertEquals("AsIs", cfg.getJSONObject("routing").getString("domainStrategy"));
    }

    @Test
    void unknownIdAndEmptyPoolThrow() {
        // An unknown id and an empty pool must fail with the same message.
        for (JSONArray pool : new JSONArray[]{pool("a"), new JSONArray()}) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> XrayConfig.build(pool, "x", 5));
            assertEquals("Сервер не найден — выберите другой", e.getMessage());
        }
    }

    @Test
    void listsAreCleanedAndCapped() throws Exception {
        // 115 + 4 = 119 characters; "e" + long119 is 120.
        String long119 = "d".repeat(115) + ".com";
        JSONObject proxy = list("domain", "  a.com  ", "", JSONObject.NULL, "b c.com", "q\"x.com",
                long119, "e" + long119).put("ip", new JSONArray().put(" ").put("1.2 3.4"));
        JSONObject cfg = new JSONObject(XrayConfig.build(pool("a"), "a", 5, rules("smart", proxy, null)));
        List<String> routes = routes(cfg);
        // Of seven domains only "a.com" (trimmed) and long119 survive. Dropped are the empty
        // string, NULL, the ones containing a space or a quote, and the 120-character one.
        assertEquals("p-0 domain " + new JSONArray().put("a.com").put(long119), routes.get(3));
        // Both ip values are dropped, and an emptied list leaves no rule, so index 4 is already
        // the catch-all.
        assertEquals("p-0 inboundTag [\"tun\"]", routes.get(4));

        // One empty string plus 410 domains. The empty one is dropped without using a slot, so d0
        // to d399 fill the cap of 400.
        JSONArray many = new JSONArray().put("");
        for (int i = 0; i < 410; i++) many.put("d" + i + ".com");
        cfg = new JSONObject(XrayConfig.build(pool("a"), "a", 5,
                rules("smart", new JSONObject().put("domain", many), null)));
        // Index 3 because rules 0 to 2 are the private rule and the two fixed proxy ip rules.
        JSONArray kept = cfg.getJSONObject("routing").getJSONArray("rules").getJSONObject(3).getJSONArray("domain");
        assertEquals(400, kept.length());
        assertEquals("d399.com", kept.getString(399));
    }
}

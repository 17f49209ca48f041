/*
 * Builds the complete xray configuration, as a JSON string, from a server pool, a chosen server
 * id, a TUN descriptor and optional routing rules. It adds a TUN inbound, then copies the matching
 * pool outbounds and tags them by pool index, then appends direct and block outbounds. Routing
 * runs in a fixed order: private ranges first, then mode-specific rules, then one catch-all for
 * the tun inbound. When "auto" selects more than one server, an observatory and a leastPing
 * balancer replace the single proxy tag.
 */
package online.vellenor.vpn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Строит полный конфиг xray из пула серверов. В пуле может быть несколько
 * серверов, поэтому outbound собираем из полного сохранённого JSON и ставим
 * теги p-0..p-n. Для «Авто» (serverId=auto) с несколькими серверами outbound-ы
 * заворачиваются в observatory + leastPing-балансировщик, который сам выбирает
 * живой и быстрый сервер.
 * inbound — TUN, полученный по fd.
 */
final class XrayConfig {

    /** Приватные/служебные сети, которые всегда идут в direct. */
    static final String[] PRIVATE = {
        "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "127.0.0.0/8",
        "169.254.0.0/16", "100.64.0.0/10", "fc00::/7", "fe80::/10"
    };

    /** {@code serverId}: "auto" или id конкретного сервера пула. */
    static String build(JSONArray pool, String serverId, int tunFd) throws Exception {
        // Passing null rules makes the mode "all", so everything except private ranges goes to the
        // proxy.
        return build(pool, serverId, tunFd, null);
    }

    /**
     * Добавляет в {@code rulelist} правила из списков "domain" и "ip" объекта
     * {@code list} с направлением {@code target}. Пустые, слишком длинные и
     * содержащие пробел или кавычку записи отбрасываются; число записей
     * ограничено (ip — 60000, domain — 400).
     */
    private static void addRules(JSONArray rulelist, JSONObject list, JSONObject target) throws Exception {
        // A missing list adds no rules, and a missing "domain" or "ip" key is skipped the same
        // way.
        if (list == null) return;
        for (String key : new String[]{"domain", "ip"}) {
            JSONArray src = list.optJSONArray(key);
            if (src == null) continue;
            JSONArray clean = new JSONArray();
            // The cap counts kept entries, not scanned ones, so the loop stops as soon as clean
            // holds max values.
            int max = "ip".equals(key) ? 60000 : 400;
            for (int i = 0; i < src.length() && clean.length() < max; i++) {
                String v = src.optString(i, "").trim();
                // Missing or null positions become an empty string and are dropped, as are values
                // of 120 characters or more.
                if (!v.isEmpty() && v.length() < 120 && v.indexOf(' ') < 0 && v.indexOf('"') < 0)
                    clean.put(v);
            }
            // Each key produces at most one rule, on a fresh copy of target. For example, 3
            // domains and no ips give one rule with the target's tag and a domain array of 3.
            if (clean.length() != 0)
                rulelist.put(new JSONObject(target.toString()).put(key, clean));
        }
    }

    /**
     * {@code rules}: объект с полем mode ("all", "smart", "sites") и списками
     * proxy/direct вида {@code {"domain":[...],"ip":[...]}}, кладётся в routing.
     * null => маршрутизировать всё.
     */
    static String build(JSONArray pool, String serverId, int tunFd, JSONObject rules) throws Exception {
        JSONObject cfg = new JSONObject();
        cfg.put("log", new JSONObject().put("loglevel", "warning"));
        // The descriptor number is stored as a string.
        cfg.put("env", new JSONObject().put("xray.tun.fd", String.valueOf(tunFd)));

        // TUN-вход. sniffing — чтобы доменные правила могли сработать по
        // домену, определённому из трафика.
        JSONObject inTun = new JSONObject()
                .put("tag", "tun")
                .put("protocol", "tun")
                .put("settings", new JSONObject().put("name", "tun0").put("mtu", 1500))
                .put("sniffing", new JSONObject()
                        .put("enabled", true)
                        .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
                        .put("routeOnly", true));
        // The sniffing settings are changed later through inTun, which is the object already
        // placed in inbounds.
        cfg.put("inbounds", new JSONArray().put(inTun));

        // outbound-ы пула: теги p-0..p-n (id могли повторяться — теги уникальные).
        JSONArray outbounds = new JSONArray();
        // After the loop, this holds the tag of the last matching pool entry.
        String chosenTag = null;
        for (int i = 0; i < pool.length(); i++) {
            JSONObject s = pool.getJSONObject(i);
            // With a concrete id, entries with repeated ids each get an outbound, and the last one
            // becomes chosenTag.
            if (!"auto".equals(serverId) && !s.getString("id").equals(serverId)) continue;
            // The outbound is copied through its text form, so setting the tag leaves the pool
            // entry unchanged.
            JSONObject o = new JSONObject(s.getJSONObject("outbound").toString());
            // Tags use the pool index, so they can skip numbers: a match only at index 2 yields
            // the single tag p-2.
            o.put("tag", "p-" + i);
            outbounds.put(o);
            chosenTag = "p-" + i;
        }
        // An empty pool or an unknown id ends here, before any routing is built.
        if (outbounds.length() == 0)
            throw new IllegalStateException("Сервер не найден — выберите другой");
        // Direct and block always follow the proxies, which is what the length check below relies
        // on.
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
        outbounds.put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
        cfg.put("outbounds", outbounds);

        // routing: приватные CIDR → direct; остальной трафик → прокси. Для
        // «Авто» с несколькими серверами — через балансировщик leastPing.
        JSONArray priv = new JSONArray();
        for (String p : PRIVATE) priv.put(p);
        JSONArray rulelist = new JSONArray();
        // This rule comes first, so private ranges go to direct before any proxy rule.
        rulelist.put(new JSONObject().put("ip", priv).put("outboundTag", "direct"));

        JSONObject routing = new JSONObject().put("domainStrategy", "AsIs");
        JSONObject proxyTarget = new JSONObject().put("outboundTag", chosenTag);
        // Two proxies plus direct and block make 4 outbounds, which turns on the balancer. A
        // single auto server makes 3 and keeps chosenTag.
        if ("auto".equals(serverId) && outbounds.length() > 3) {
            // The "p-" prefix selects every pool outbound and never direct or block.
            cfg.put("observatory", new JSONObject()
                    .put("subjectSelector", new JSONArray().put("p-"))
                    .put("probeUrl", "https://www.gstatic.com/generate_204")
                    .put("probeInterval", "60s")
                    .put("enableConcurrency", true));
            routing.put("balancers", new JSONArray().put(new JSONObject()
                    .put("tag", "auto")
                    .put("selector", new JSONArray().put("p-"))
                    .put("strategy", new JSONObject().put("type", "leastPing"))
                    .put("fallbackTag", outbounds.getJSONObject(0).getString("tag"))));
            proxyTarget = new JSONObject().put("balancerTag", "auto");
        }

        // Во всех режимах, кроме «Весь трафик»: sniffing меняет адрес назначения,
        // direct резолвит в IPv4, добавляется DNS, а DNS-сервер и весь IPv6
        // идут в прокси.
        String mode = (rules == null) ? "all" : rules.optString("mode", "all");
        // In the sites mode, these proxy rules are added while proxyTarget still points at the
        // proxy.
        if (!"all".equals(mode)) {
            inTun.getJSONObject("sniffing").put("routeOnly", false);
            for (int i = 0; i < outbounds.length(); i++)
                if ("direct".equals(outbounds.getJSONObject(i).optString("tag")))
                    outbounds.getJSONObject(i).put("settings", new JSONObject()
                            .put("domainStrategy", "UseIPv4"));
            cfg.put("dns", new JSONObject()
                    .put("servers", new JSONArray().put("https://1.1.1.1/dns-query").put("localhost"))
                    .put("queryStrategy", "UseIPv4"));
            // These two rules come before the list rules, so the DNS server and all IPv6 traffic
            // reach the proxy target in every non-all mode.
            rulelist.put(new JSONObject(proxyTarget.toString())
                    .put("ip", new JSONArray().put("1.1.1.1/32")));
            rulelist.put(new JSONObject(proxyTarget.toString())
                    .put("ip", new JSONArray().put("::/0")));
        }

        // smart: списки proxy и direct, остальное — в прокси.
        // sites: в прокси только список proxy, остальное — в direct.
        if ("smart".equals(mode)) {
            // Here mode came from a non-null rules, so rules can be read safely.
            routing.put("domainStrategy", "IPIfNonMatch");
            // Proxy rules are listed before direct ones, so an entry present in both lists meets
            // the proxy rule first.
            addRules(rulelist, rules.optJSONObject("proxy"), proxyTarget);
            addRules(rulelist, rules.optJSONObject("direct"), new JSONObject().put("outboundTag", "direct"));
        } else if ("sites".equals(mode)) {
            addRules(rulelist, rules.optJSONObject("proxy"), proxyTarget);
            // The switch comes after the proxy list is added, so only the catch-all below goes to
            // direct.
            proxyTarget = new JSONObject().put("outboundTag", "direct");
        }
        // всё остальное с TUN — по целевому направлению.
        rulelist.put(new JSONObject(proxyTarget.toString()).put("inboundTag", new JSONArray().put("tun")));
        routing.put("rules", rulelist);
        cfg.put("routing", routing);
        return cfg.toString();
    }

}

/*
 * Stand-in for a Consul agent (no Consul server is packaged here): a small stateful HTTP server on
 * 127.0.0.1 answering the subset of the Consul HTTP API the parts call. It is not Consul.
 *
 *   GET  /v1/health/service/{name}   passing, nid (its namespace), index + wait (blocking), X-Consul-Index
 *   GET  /v1/catalog/services        index + wait (blocking)
 *   PUT  /v1/agent/service/register  NewService JSON (one Check, a TTL); query nid=... puts it in a namespace
 *   PUT  /v1/agent/service/deregister/{id}
 *   PUT  /v1/agent/check/pass/{checkId}   TTL checks (expire to critical)
 *   GET|PUT|DELETE /v1/kv/{key}      recurse, index + wait (blocking)
 * With --acl-token, every request must carry it as ?token= (else 403). Other query options (nsType) are ignored.
 *
 * Run: java -cp ... consul.standin.ConsulStandIn --port=8500 [--acl-token=secret]
 * In a test: ConsulStandIn consul = ConsulStandIn.start(0, null); ... consul.getPort(); consul.stop();
 */
package consul.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ConsulStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String NODE = "standin";

    private final Object lock = new Object();

    private final Map<String, Instance> instances = new LinkedHashMap<>();

    /** Per service name: index of its last change (kept after the last instance leaves). */
    private final Map<String, Long> serviceIndex = new HashMap<>();

    private final TreeMap<String, KvEntry> kv = new TreeMap<>();

    private long index = 1;

    private long catalogIndex = 1;

    private long kvIndex = 1;

    private final String aclToken;

    private final HttpServer server;

    private final ExecutorService workers;

    private final ScheduledExecutorService checker;

    private static class Instance {
        Map<String, Object> service = new LinkedHashMap<>();
        String nid;
        List<Check> checks = new ArrayList<>();
    }

    private static class Check {
        String id, name, serviceId, serviceName, status, output = "";
        long ttl, deadline;
    }

    private static class KvEntry {
        byte[] value;
        long createIndex, modifyIndex;
    }

    private ConsulStandIn(int port, String aclToken) throws IOException {
        this.aclToken = aclToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "consul-standin-http");
            t.setDaemon(true);
            return t;
        });
        checker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "consul-standin-checks");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(workers);
        server.createContext("/", this::handle);
    }

    public static ConsulStandIn start(int port, String aclToken) throws IOException {
        ConsulStandIn consul = new ConsulStandIn(port, aclToken);
        consul.server.start();
        consul.checker.scheduleWithFixedDelay(consul::runChecks, 200, 200, TimeUnit.MILLISECONDS);
        return consul;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        checker.shutdownNow();
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8500;
        String token = null;
        for (String arg : args) {
            if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring(7));
            } else if (arg.startsWith("--acl-token=")) {
                token = arg.substring(12);
            }
        }
        ConsulStandIn consul = start(port, token);
        System.out.println("Consul stand-in listening on 127.0.0.1:" + consul.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // Only a ?token= query parameter is compared here. Real Consul also takes the ACL
            // token from the X-Consul-Token header, so a client that sends only the header is
            // refused with 403 by this stub.
            if (aclToken != null && !aclToken.equals(q.get("token"))) {
                reply(ex, 403, "Permission denied", null);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            synchronized (lock) {
                if (path.startsWith("/v1/health/service/")) {
                    String name = decode(path.substring("/v1/health/service/".length()));
                    await(() -> serviceIndex.getOrDefault(name, 1L), q);
                    reply(ex, 200, JSON.writeValueAsString(health(name, q)), serviceIndex.getOrDefault(name, 1L));
                } else if (path.equals("/v1/catalog/services")) {
                    await(() -> catalogIndex, q);
                    // Lists only services registered through this server; a real Consul server
                    // also lists its own consul service in this map.
                    Map<String, TreeSet<String>> services = new TreeMap<>();
                    for (Instance in : instances.values()) {
                        services.computeIfAbsent((String) in.service.get("Service"), k -> new TreeSet<>()).addAll(tags(in));
                    }
                    reply(ex, 200, JSON.writeValueAsString(services), catalogIndex);
                } else if (path.equals("/v1/agent/service/register") && "PUT".equals(method)) {
                    register(JSON.readValue(body, Map.class), q);
                    reply(ex, 200, "", null);
                } else if (path.startsWith("/v1/agent/service/deregister/")) {
                    Instance in = instances.remove(decode(path.substring("/v1/agent/service/deregister/".length())));
                    if (in == null) {
                        reply(ex, 404, "Unknown service ID", null);
                        return;
                    }
                    changed((String) in.service.get("Service"));
                    reply(ex, 200, "", null);
                } else if (path.startsWith("/v1/agent/check/pass/")) {
                    Check check = findCheck(decode(path.substring("/v1/agent/check/pass/".length())));
                    if (check == null) {
                        reply(ex, 404, "Unknown check ID", null);
                        return;
                    }
                    check.deadline = System.currentTimeMillis() + check.ttl;
                    setStatus(check, "passing", "");
                    reply(ex, 200, "", null);
                } else if (path.startsWith("/v1/kv/")) {
                    kv(ex, method, decode(path.substring("/v1/kv/".length())), q, body);
                } else {
                    reply(ex, 404, "no handler for " + method + " " + path, null);
                }
            }
        } catch (InterruptedException e) {
            ex.close();
        } catch (Exception e) {
            reply(ex, 400, String.valueOf(e.getMessage()), null);
        }
    }

    private List<Object> health(String name, Map<String, String> q) {
        String nid = q.getOrDefault("nid", "");
        boolean onlyPassing = q.containsKey("passing") && !"false".equals(q.get("passing")) && !"0".equals(q.get("passing"));
        List<Object> out = new ArrayList<>();
        for (Instance in : instances.values()) {
            if (!name.equals(in.service.get("Service")) || !nid.equals(in.nid)) {
                continue;
            }
            List<Object> checks = new ArrayList<>();
            checks.add(check("serfHealth", "Serf Health Status", "passing", "Agent alive and reachable", "", ""));
            boolean passing = true;
            for (Check c : in.checks) {
                checks.add(check(c.id, c.name, c.status, c.output, c.serviceId, c.serviceName));
                passing &= "passing".equals(c.status);
            }
            if (onlyPassing && !passing) {
                continue;
            }
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("ID", "00000000-0000-0000-0000-000000000001");
            node.put("Node", NODE);
            node.put("Address", "127.0.0.1");
            node.put("Datacenter", "dc1");
            node.put("TaggedAddresses", Collections.emptyMap());
            node.put("Meta", Collections.emptyMap());
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Node", node);
            entry.put("Service", in.service);
            entry.put("Checks", checks);
            out.add(entry);
        }
        return out;
    }

    private static Map<String, Object> check(String id, String name, String status, String output, String serviceId, String serviceName) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("Node", NODE);
        c.put("CheckID", id);
        c.put("Name", name);
        c.put("Status", status);
        c.put("Notes", "");
        c.put("Output", output);
        c.put("ServiceID", serviceId);
        c.put("ServiceName", serviceName);
        return c;
    }

    private void register(Map<String, Object> body, Map<String, String> q) {
        Instance in = new Instance();
        String name = (String) field(body, "Name");
        String id = field(body, "ID") != null ? (String) field(body, "ID") : name;
        in.service.put("ID", id);
        in.service.put("Service", name);
        in.service.put("Tags", field(body, "Tags") != null ? field(body, "Tags") : new ArrayList<>());
        in.service.put("Address", field(body, "Address") != null ? field(body, "Address") : "");
        in.service.put("Meta", field(body, "Meta") != null ? field(body, "Meta") : new LinkedHashMap<>());
        in.service.put("Port", field(body, "Port") != null ? field(body, "Port") : 0);
        in.service.put("EnableTagOverride", false);
        in.nid = q.getOrDefault("nid", "");
        @SuppressWarnings("unchecked")
        Map<String, Object> def = (Map<String, Object>) field(body, "Check");
        // Only a single check under Check is read, and always as a TTL check. A Checks list is
        // ignored, so such an instance counts as passing, whereas real Consul registers those
        // checks and also runs HTTP, TCP and script checks on an Interval. A check without TTL
        // reaches millis with null, and the request is answered 400.
        if (def != null) {
            Check c = new Check();
            c.id = "service:" + id;
            c.name = "Service '" + name + "' check";
            c.status = "critical";
            c.serviceId = id;
            c.serviceName = name;
            c.ttl = millis((String) field(def, "TTL"));
            c.deadline = System.currentTimeMillis() + c.ttl;
            in.checks.add(c);
        }
        instances.put(id, in);
        changed(name);
    }

    private Check findCheck(String checkId) {
        for (Instance in : instances.values()) {
            for (Check c : in.checks) {
                if (c.id.equals(checkId)) {
                    return c;
                }
            }
        }
        return null;
    }

    private void setStatus(Check check, String status, String output) {
        if (!status.equals(check.status)) {
            check.status = status;
            check.output = output;
            changed(check.serviceName);
        }
    }

    /** Expires TTL checks. */
    private void runChecks() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (Instance in : instances.values()) {
                for (Check c : in.checks) {
                    if (now > c.deadline) {
                        setStatus(c, "critical", "TTL expired");
                    }
                }
            }
        }
    }

    private void kv(HttpExchange ex, String method, String key, Map<String, String> q, byte[] body) throws Exception {
        if ("PUT".equals(method)) {
            // Real KV write options such as cas, flags and acquire are ignored: every PUT
            // overwrites the value, and Flags is always reported as 0.
            KvEntry e = kv.computeIfAbsent(key, k -> new KvEntry());
            e.value = body;
            kvIndex = ++index;
            e.createIndex = e.createIndex == 0 ? index : e.createIndex;
            e.modifyIndex = index;
            lock.notifyAll();
            reply(ex, 200, "true", null);
            return;
        }
        if ("DELETE".equals(method)) {
            // Removes only the exact key, even with ?recurse, whereas real Consul then deletes
            // every key under the prefix.
            kv.remove(key);
            kvIndex = ++index;
            lock.notifyAll();
            reply(ex, 200, "true", null);
            return;
        }
        await(() -> kvIndex, q);
        boolean prefix = q.containsKey("recurse");
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, KvEntry> e : kv.tailMap(key, true).entrySet()) {
            if (prefix ? !e.getKey().startsWith(key) : !e.getKey().equals(key)) {
                break;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("LockIndex", 0);
            m.put("Key", e.getKey());
            m.put("Flags", 0);
            m.put("Value", e.getValue().value.length == 0 ? null : Base64.getEncoder().encodeToString(e.getValue().value));
            m.put("CreateIndex", e.getValue().createIndex);
            m.put("ModifyIndex", e.getValue().modifyIndex);
            out.add(m);
        }
        if (out.isEmpty()) {
            reply(ex, 404, "", kvIndex);
        } else {
            reply(ex, 200, JSON.writeValueAsString(out), kvIndex);
        }
    }

    private void changed(String serviceName) {
        index++;
        serviceIndex.put(serviceName, index);
        catalogIndex = index;
        lock.notifyAll();
    }

    /** Blocking query: holds the caller (inside the lock) while the index has not moved past ?index, up to ?wait. */
    private void await(Supplier<Long> current, Map<String, String> q) throws InterruptedException {
        if (!q.containsKey("index")) {
            return;
        }
        long seen = Long.parseLong(q.get("index"));
        // Waits are not capped here; real Consul limits a blocking query to ten minutes and adds a
        // small random jitter.
        long end = System.currentTimeMillis() + (q.containsKey("wait") ? millis(q.get("wait")) : 300_000);
        while (current.get() <= seen) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            lock.wait(left);
        }
    }

    private static List<String> tags(Instance in) {
        @SuppressWarnings("unchecked")
        List<String> tags = (List<String>) in.service.get("Tags");
        return tags;
    }

    private static Object field(Map<String, Object> m, String name) {
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** "500ms", "10s", "1m", "1h"; a bare number is seconds. */
    private static long millis(String duration) {
        String d = duration.trim();
        if (d.endsWith("ms")) {
            return Long.parseLong(d.substring(0, d.length() - 2));
        }
        char unit = d.charAt(d.length() - 1);
        long factor = unit == 'h' ? 3_600_000 : unit == 'm' ? 60_000 : 1000;
        return (long) (Double.parseDouble(Character.isDigit(unit) ? d : d.substring(0, d.length() - 1)) * factor);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String body, Long consulIndex) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("X-Consul-Knownleader", "true");
        ex.getResponseHeaders().set("X-Consul-Lastcontact", "0");
        if (consulIndex != null) {
            ex.getResponseHeaders().set("X-Consul-Index", String.valueOf(consulIndex));
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

// Stand-in for the registry client. The registry is a folder that every process on this machine
// shares: system property vipserver.registry.dir, by default <java.io.tmpdir>/vipserver-registry.
// Each dom (tenant-scoped when TenantInfo.tenantId is set) is one file with one "ip:port weight cluster"
// line per instance; writers hold a file lock and replace the file atomically.
package com.taobao.vipserver.client.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class VIPClient {

    public static void regDom(String dom, String ip, int port, float weight, String cluster) throws IOException {
        update(dom, ip + ":" + port, ip + ":" + port + " " + weight + " " + cluster);
    }

    public static void deRegDom(String dom, String ip, int port, String cluster) throws IOException {
        update(dom, ip + ":" + port, null);
    }

    public static List<Host> srvHosts(String dom) throws IOException {
        Path file = domFile(dom);
        List<Host> hosts = new ArrayList<>();
        if (!Files.exists(file)) {
            return hosts;
        }
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ");
            int colon = parts[0].lastIndexOf(':');
            if (parts.length == 3 && colon > 0) {
                hosts.add(new Host(parts[0].substring(0, colon), Integer.parseInt(parts[0].substring(colon + 1)),
                        Float.parseFloat(parts[1]), parts[2]));
            }
        }
        return hosts;
    }

    /** Drops the line of the given instance and, unless line is null, adds the new one. */
    private static void update(String dom, String instance, String line) throws IOException {
        Path file = domFile(dom);
        Files.createDirectories(file.getParent());
        Path lockFile = file.resolveSibling(file.getFileName() + ".lock");
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            List<String> lines = new ArrayList<>();
            if (Files.exists(file)) {
                for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (!l.startsWith(instance + " ")) {
                        lines.add(l);
                    }
                }
            }
            if (line != null) {
                lines.add(line);
            }
            Path tmp = Files.createTempFile(file.getParent(), "dom", ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }

    private static Path domFile(String dom) throws IOException {
        String dir = System.getProperty("vipserver.registry.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "vipserver-registry").toString());
        String tenant = TenantInfo.tenantId;
        String name = (tenant == null || tenant.isEmpty() ? "" : tenant + "@") + dom;
        return Paths.get(dir, URLEncoder.encode(name, "UTF-8"));
    }
}

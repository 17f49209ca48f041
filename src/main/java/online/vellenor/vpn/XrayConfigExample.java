/*
 * The example and only start of this library: reads a server pool (a JSON array) and, when given,
 * routing rules (a JSON object) from UTF-8 files, passes them to XrayConfig.build with the server
 * id and TUN descriptor from the command line, and prints the resulting xray configuration.
 */
package online.vellenor.vpn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayConfigExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: XrayConfigExample POOL_FILE SERVER_ID TUN_FD [RULES_FILE]");
            System.exit(2);
        }
        JSONArray pool = new JSONArray(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
        int fd = Integer.parseInt(args[2]);
        // Без файла правил — трёхаргументный build, то есть режим «Весь трафик».
        if (args.length < 4) {
            System.out.println(XrayConfig.build(pool, args[1], fd));
        } else {
            JSONObject rules = new JSONObject(Files.readString(Path.of(args[3]), StandardCharsets.UTF_8));
            System.out.println(XrayConfig.build(pool, args[1], fd, rules));
        }
    }
}

// Stand-in for the provider's usage API, which can't be had here. An HTTP server on 127.0.0.1 that answers
// GET /datausage.php?user=U&pass=P as MainActivity.getUsage() reads it: "wrong username or password", or
// usage,allowance,daysInMonth,daysGone,planSpeed,downloadedToday,uploadedToday,largestMonth for the account
// in stubs/accounts.csv, with the days taken from today's date. Run from the project's root:
//   java stubs/UsageApi.java 8080
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class UsageApi {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/datausage.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            String answer = "wrong username or password";
            for (String line : Files.readAllLines(Path.of("stubs", "accounts.csv"))) {
                // user,pass,usage,allowance,planSpeed,downloadedToday,uploadedToday,largestMonth
                String[] account = line.split(",");
                if (!line.startsWith("#") && account[0].equals(query.get("user")) && account[1].equals(query.get("pass"))) {
                    LocalDate today = LocalDate.now();
                    answer = String.join(",", account[2], account[3], String.valueOf(today.lengthOfMonth()),
                            String.valueOf(today.getDayOfMonth()), account[4], account[5], account[6], account[7]);
                }
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Usage API stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}

// Stand-in for the vehicle web service (MobileService/VehiceService.asmx), which can't be had
// here. It keeps the drivers, vehicles and checkpoints of vehicles.txt in memory for the run and
// serves the update files of MobileService/ as they are.
// Run from the project root: java stubs/service/VehicleService.java [port]   (default 8089)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleService {

	static final Path DIR = Path.of("stubs/service");
	/** driver phone -> vehicle no, driver name, business no */
	static final Map<String, String[]> drivers = new HashMap<>();
	/** checkpoints in file order: business no, id, name, date or null, gps */
	static final List<String[]> checkpoints = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(DIR.resolve("vehicles.txt"))) {
			String[] f = line.split(";", -1);
			if (f[0].equals("D")) {
				drivers.put(f[1], new String[] {f[2], f[3], f[4]});
			} else if (f[0].equals("C")) {
				checkpoints.add(new String[] {f[1], f[2], f[3], f[4].isEmpty() ? null : f[4], ""});
			}
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MobileService/", VehicleService::handle);
		server.start();
		System.out.println("vehicle service on 127.0.0.1:" + port);
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (path.endsWith("/GetCurrentVehInfoDriverTel")) {
			reply(ex, 200, vehInfo(form.getOrDefault("driverTel", "")));
		} else if (path.endsWith("/UpdateVehCkp")) {
			String[] ckp = find(form.get("bizNo"), form.get("seq"));
			if (ckp == null) {
				reply(ex, 404, "no checkpoint " + form.get("seq") + " for business " + form.get("bizNo"));
			} else {
				ckp[3] = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
				ckp[4] = form.getOrDefault("ckpGps", "");
				reply(ex, 200, "OK");
			}
		} else {
			Path file = DIR.resolve("MobileService").resolve(Path.of(path).getFileName().toString());
			if (Files.isRegularFile(file)) {
				ex.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				reply(ex, 404, "not found");
			}
		}
	}

	static String vehInfo(String tel) {
		String[] d = drivers.get(tel);
		StringBuilder sb = new StringBuilder("{\"vehInfo\":[");
		if (d != null) {
			sb.append("{\"VEHICLE_NO\":").append(quote(d[0])).append(",\"DRIVER_NAME\":")
					.append(quote(d[1])).append(",\"BIZ_NO\":").append(quote(d[2])).append('}');
		}
		sb.append("],\"vehCkp\":[");
		String sep = "";
		for (String[] c : checkpoints) {
			if (d != null && c[0].equals(d[2])) {
				sb.append(sep).append("{\"CKP_ID\":").append(quote(c[1])).append(",\"CKP_NAME\":")
						.append(quote(c[2])).append(",\"CKP_DATE\":").append(quote(c[3])).append(",\"CKP_GPS\":")
						.append(quote(c[4])).append('}');
				sep = ",";
			}
		}
		return sb.append("]}").toString();
	}

	static String[] find(String bizNo, String seq) {
		for (String[] c : checkpoints) {
			if (c[0].equals(bizNo) && c[1].equals(seq)) {
				return c;
			}
		}
		return null;
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

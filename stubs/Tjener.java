/*
 * Stand-in for the outside services that the widget calls and that can't be had here, served on
 * loopback port 80 (stubs/hosts points their names there):
 *   places.example/dalnotec_steder_json.php   place search, and the places a phone fetched lately
 *   android.weather.example/dalnotec.php      the forecast of a place, by id or by position
 *   www.google.com/glm/mmap                   GSM cell to position
 * Its data: steder.txt (the place register, each place with its forecast) and celler.txt (the cell
 * table), beside it. Start it with: java stubs/Tjener.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Tjener {

	static final double MAKS_AVSTAND_KM = 30;

	final List<String[]> steder = new ArrayList<String[]>();
	final Map<String, double[]> celler = new HashMap<String, double[]>();
	final Map<String, LinkedList<String[]>> siste = new HashMap<String, LinkedList<String[]>>();

	public static void main(String[] args) throws IOException {
		start(Path.of("stubs"));
		System.out.println("Tjener på 127.0.0.1:80");
	}

	public static HttpServer start(Path mappe) throws IOException {
		Tjener tjener = new Tjener();
		for (String[] felt : les(mappe.resolve("steder.txt"))) {
			tjener.steder.add(felt);
		}
		for (String[] felt : les(mappe.resolve("celler.txt"))) {
			tjener.celler.put(felt[0] + "/" + felt[1],
					new double[] { Double.parseDouble(felt[2]), Double.parseDouble(felt[3]) });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/dalnotec_steder_json.php", tjener::steder);
		server.createContext("/dalnotec.php", tjener::vaer);
		server.createContext("/glm/mmap", tjener::posisjon);
		server.start();
		return server;
	}

	static List<String[]> les(Path fil) throws IOException {
		List<String[]> linjer = new ArrayList<String[]>();
		for (String linje : Files.readAllLines(fil, StandardCharsets.UTF_8)) {
			if (!linje.isEmpty() && !linje.startsWith("#")) {
				linjer.add(linje.split("\\|"));
			}
		}
		return linjer;
	}

	// ?sted=NAVN: stedene som har NAVN i navnet; ?imei=IMEI&siste=1: stedene som telefonen hentet sist
	void steder(HttpExchange ex) throws IOException {
		Map<String, String> q = parametre(ex);
		List<String[]> treff = new ArrayList<String[]>();
		String feil;
		if (q.containsKey("siste")) {
			synchronized (siste) {
				treff.addAll(siste.getOrDefault(q.get("imei"), new LinkedList<String[]>()));
			}
			feil = "Ingen steder er hentet fra denne telefonen ennå";
		} else {
			String ord = q.getOrDefault("sted", "").toLowerCase(Locale.ROOT);
			for (String[] sted : steder) {
				if (sted[1].toLowerCase(Locale.ROOT).contains(ord)) {
					treff.add(sted);
				}
			}
			feil = "Fant ingen steder med det navnet";
		}
		StringBuilder json = new StringBuilder("[");
		for (String[] s : treff) {
			json.append(String.format("{\"sted\":\"%s\",\"type\":\"%s\",\"id\":\"%s\",\"lat\":\"%s\",\"lon\":\"%s\",\"linkyr\":\"%s\"},",
					s[1], s[2], s[0], s[3], s[4], s[5]));
		}
		if (treff.isEmpty()) {
			json.append("{\"error\":\"").append(feil).append("\"}");
		} else if (q.containsKey("siste")) {
			json.append("{\"antall\":\"").append(treff.size()).append("\"}");
		} else {
			json.setLength(json.length() - 1);
		}
		svar(ex, json.append("]").toString());
	}

	// ?id=ID eller ?lat=..&lon=..: varselet for stedet, eller for stedet nærmest posisjonen
	void vaer(HttpExchange ex) throws IOException {
		Map<String, String> q = parametre(ex);
		String[] funnet = null;
		if (q.containsKey("id")) {
			for (String[] sted : steder) {
				if (sted[0].equals(q.get("id"))) {
					funnet = sted;
				}
			}
		} else if (q.containsKey("lat") && q.containsKey("lon")) {
			double lat = Double.parseDouble(q.get("lat"));
			double lon = Double.parseDouble(q.get("lon"));
			double best = MAKS_AVSTAND_KM;
			for (String[] sted : steder) {
				double km = avstand(lat, lon, Double.parseDouble(sted[3]), Double.parseDouble(sted[4]));
				if (km <= best) {
					best = km;
					funnet = sted;
				}
			}
		}
		if (funnet == null) {
			svar(ex, q.containsKey("id") ? "ERROR;;;Ukjent sted." : "ERROR;;;Fant ikke noe sted nær deg.");
			return;
		}
		synchronized (siste) {
			LinkedList<String[]> liste = siste.computeIfAbsent(q.get("imei"), k -> new LinkedList<String[]>());
			liste.remove(funnet);
			liste.addFirst(funnet);
		}
		Date naa = new Date();
		svar(ex, String.join(";;;", funnet[1], funnet[8], funnet[9], funnet[10],
				new SimpleDateFormat("dd.MM.yyyy").format(naa), new SimpleDateFormat("HH:mm").format(naa),
				funnet[5], funnet[6], funnet[7]));
	}

	// Leser forespørselen som yr.UpdateService.WriteData skriver, og svarer med cellens posisjon
	void posisjon(HttpExchange ex) throws IOException {
		DataInputStream inn = new DataInputStream(ex.getRequestBody());
		inn.readShort();
		inn.readLong();
		for (int i = 0; i < 4; i++) {
			inn.readUTF();
		}
		inn.readByte();
		inn.readInt();
		inn.readInt();
		inn.readInt();
		inn.readUTF();
		double[] pos = celler.get(inn.readInt() + "/" + inn.readInt());
		ex.sendResponseHeaders(200, 0);
		DataOutputStream ut = new DataOutputStream(ex.getResponseBody());
		ut.writeShort(0);
		ut.writeByte(0);
		if (pos == null) {
			ut.writeInt(1);
		} else {
			ut.writeInt(0);
			ut.writeInt((int) Math.round(pos[0] * 1000000));
			ut.writeInt((int) Math.round(pos[1] * 1000000));
			ut.writeInt(0);
			ut.writeInt(0);
			ut.writeUTF("");
		}
		ut.close();
	}

	static double avstand(double lat1, double lon1, double lat2, double lon2) {
		double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double y = Math.toRadians(lat2 - lat1);
		return Math.sqrt(x * x + y * y) * 6371;
	}

	static Map<String, String> parametre(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String par : query.split("&")) {
				String[] kv = par.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return q;
	}

	static void svar(HttpExchange ex, String tekst) throws IOException {
		byte[] bytes = tekst.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream ut = ex.getResponseBody();
		ut.write(bytes);
		ut.close();
	}
}

/*
 * Backend stand-in. The hosted backend can't be had here, so this is a small working replacement
 * of it, for the tests and the example: an HTTP server on the JDK's com.sun.net.httpserver that
 * keeps everything in memory and follows ../shared/backend-protocol.md (objects, queries, users,
 * init, error reports, pushes, file uploads and card payments). Payment is a billing service that
 * is not rebuilt: orders are taken and always answered unpaid.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	private final HttpServer server;
	private final String baseUrl;
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	/** user id -> password, kept apart from the user's fields */
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** order id -> {"y", "s", "cs", "h", "c"} */
	public final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	/** what arrived: init requests ({"a": app key, "b": signature, "d": request}), error reports, pushes */
	public final List<JSONObject> inits = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final List<JSONObject> pushes = Collections.synchronizedList(new ArrayList<JSONObject>());

	/** Starts the stand-in on a free loopback port. */
	public static Backend start() throws IOException {
		return new Backend();
	}

	private Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		int status = 200;
		if ("GET".equals(exchange.getRequestMethod())) {
			reply = files.get(path.startsWith("/files/") ? path.substring(7) : path);
			if (reply == null) {
				status = 404;
				reply = new byte[0];
			}
		} else {
			String name = path.substring(path.lastIndexOf('/') + 1);
			byte[] body = exchange.getRequestBody().readAllBytes();
			Object r;
			try {
				try {
					if ("upload".equals(name)) {
						r = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
					} else {
						r = answer(name, exchange.getRequestHeaders().getFirst("a"),
								exchange.getRequestHeaders().getFirst("b"), new JSONObject(formField(body, "d")));
					}
				} catch (Failure f) {
					r = new JSONObject().put("rt", false).put("data",
							new JSONObject().put("code", f.code).put("error", f.getMessage()));
				}
				reply = new JSONObject().put("r", r).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				status = 400;
				reply = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static String formField(byte[] body, String field) throws IOException {
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(field)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return "{}";
	}

	private Object answer(String name, String appKey, String signature, JSONObject json)
			throws JSONException, Failure {
		JSONObject data = json.optJSONObject("data");
		JSONObject ok = new JSONObject().put("rt", true);
		switch (name) {
		case "create":
			return ok.put("data", stamps(insert(json.getString("c"), data, json.optString("password", null))));
		case "update":
			return ok.put("data", stamps(update(json.getString("c"), data, json.optString("password", null))));
		case "delete":
			if (!table(json.getString("c")).remove(row(json.getString("c"), data.optString("_id")))) {
				throw new Failure(101, "object not found");
			}
			return ok;
		case "find":
			return ok.put("r", find(json.getString("c"), data, json.optInt("l", -1), json.optInt("p", 0),
					json.optJSONObject("o")));
		case "user_signup":
			if (findUser("username", data.optString("username")) != null) {
				throw new Failure(202, "username '" + data.optString("username") + "' already taken");
			}
			return ok.put("data", new JSONObject(insert("_User", data, json.optString("password", null)).toString()));
		case "user_login":
			JSONObject user = findUser("username", json.optString("username"));
			if (user == null || !json.optString("user_password").equals(passwords.get(user.getString("_id")))) {
				throw new Failure(101, "username or password incorrect");
			}
			return ok.put("data", new JSONObject(user.toString()));
		// This stub only checks that some user has the email and sends no mail, whereas the hosted
		// backend emails the user a password reset message.
		case "user_request_password_reset":
			if (findUser("email", json.optString("email")) == null) {
				throw new Failure(205, "no user found with email '" + json.optString("email") + "'");
			}
			return ok;
		case "init":
			if (appKey == null || "null".equals(appKey)) {
				throw new Failure(100, "app key missing");
			}
			inits.add(new JSONObject().put("a", appKey).put("b", String.valueOf(signature)).put("d", json));
			return ok.put("data", new JSONObject().put("a", baseUrl).put("b", "1").put("g", baseUrl + "/push")
					.put("h", "30").put("i", appKey).put("f", baseUrl + "/files"));
		case "error":
			errors.add(data);
			return ok;
		case "showpush":
			pushes.add(json);
			return ok;
		case "pay":
			for (String key : new String[] { "c", "n", "p", "y" }) {
				if (data == null || data.optString(key).isEmpty()) {
					throw new Failure(301, "missing field " + key);
				}
			}
			String orderId = newId();
			orders.put(orderId, new JSONObject().put("y", data.getInt("y")).put("s", 0).put("cs", 0)
					.put("h", now()).put("c", data.getString("c")));
			return ok.put("data", orderId);
		case "pay_query":
			JSONObject order = orders.get(data.optString("o"));
			if (order == null) {
				throw new Failure(302, "order not found");
			}
			return ok.put("data", order);
		default:
			throw new Failure(404, "unknown request " + name);
		}
	}

	// ---- objects ----

	private List<JSONObject> table(String name) {
		List<JSONObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	private JSONObject row(String table, String id) {
		for (JSONObject row : table(table)) {
			if (row.optString("_id").equals(id)) {
				return row;
			}
		}
		return null;
	}

	private JSONObject findUser(String field, String value) {
		for (JSONObject row : table("_User")) {
			if (row.has(field) && row.optString(field).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private JSONObject insert(String table, JSONObject data, String password) throws JSONException {
		JSONObject row = data == null ? new JSONObject() : new JSONObject(data.toString());
		String now = now();
		row.put("_id", newId()).put("createdAt", now).put("updatedAt", now);
		table(table).add(row);
		if (password != null) {
			passwords.put(row.getString("_id"), password);
		}
		return row;
	}

	private JSONObject update(String table, JSONObject data, String password) throws JSONException, Failure {
		JSONObject row = row(table, data.optString("_id"));
		if (row == null) {
			throw new Failure(101, "object not found");
		}
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = data.get(key);
			if (key.equals("_id") || key.equals("createdAt") || key.equals("updatedAt")) {
				continue;
			}
			if (value instanceof JSONObject && "Delete".equals(((JSONObject) value).optString("__op"))) {
				row.remove(key);
			} else {
				row.put(key, value);
			}
		}
		row.put("updatedAt", now());
		if (password != null) {
			passwords.put(row.getString("_id"), password);
		}
		return row;
	}

	private static JSONObject stamps(JSONObject row) throws JSONException {
		return new JSONObject().put("_id", row.get("_id")).put("createdAt", row.get("createdAt"))
				.put("updatedAt", row.get("updatedAt"));
	}

	private JSONArray find(String table, JSONObject where, int limit, int skip, final JSONObject order)
			throws JSONException, Failure {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (where == null || matches(row, where)) {
				found.add(row);
			}
		}
		if (order != null) {
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					for (Iterator<String> keys = order.keys(); keys.hasNext();) {
						String key = keys.next();
						int c = compareForSort(a.opt(key), b.opt(key)) * (order.optInt(key, 1) < 0 ? -1 : 1);
						if (c != 0) {
							return c;
						}
					}
					return 0;
				}
			});
		}
		if (where != null) {
			for (Iterator<String> keys = where.keys(); keys.hasNext();) {
				final String key = keys.next();
				final JSONObject near = where.get(key) instanceof JSONObject
						? where.getJSONObject(key).optJSONObject("$near") : null;
				if (near != null) {
					Collections.sort(found, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject a, JSONObject b) {
							return Double.compare(distance(a.optJSONObject(key), near),
									distance(b.optJSONObject(key), near));
						}
					});
				}
			}
		}
		JSONArray results = new JSONArray();
		for (int i = Math.max(skip, 0); i < found.size() && (limit < 0 || results.length() < limit); i++) {
			results.put(new JSONObject().put("data", new JSONObject(found.get(i).toString())));
		}
		return results;
	}

	// ---- where ----

	private boolean matches(JSONObject row, JSONObject where) throws JSONException, Failure {
		for (Iterator<String> keys = where.keys(); keys.hasNext();) {
			String key = keys.next();
			Object cond = where.get(key);
			if (key.equals("$or")) {
				boolean any = false;
				for (JSONObject clause : clauses(cond)) {
					any = any || matches(row, clause);
				}
				if (!any) {
					return false;
				}
			} else if (key.equals("$and")) {
				for (JSONObject clause : clauses(cond)) {
					if (!matches(row, clause)) {
						return false;
					}
				}
			} else if (!fieldMatches(row.opt(key), cond)) {
				return false;
			}
		}
		return true;
	}

	/** An array of where objects, or one object whose entries are taken one by one. */
	private static List<JSONObject> clauses(Object cond) throws JSONException, Failure {
		List<JSONObject> clauses = new ArrayList<JSONObject>();
		if (cond instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) cond).length(); i++) {
				clauses.add(((JSONArray) cond).getJSONObject(i));
			}
		} else if (cond instanceof JSONObject) {
			JSONObject object = (JSONObject) cond;
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				clauses.add(new JSONObject().put(key, object.get(key)));
			}
		} else {
			throw new Failure(102, "$or and $and take an array or an object");
		}
		return clauses;
	}

	private static boolean fieldMatches(Object value, Object cond) throws JSONException, Failure {
		if (!(cond instanceof JSONObject) || !isOperators((JSONObject) cond)) {
			return same(value, cond);
		}
		JSONObject ops = (JSONObject) cond;
		for (Iterator<String> keys = ops.keys(); keys.hasNext();) {
			String op = keys.next();
			Object arg = ops.get(op);
			boolean holds;
			switch (op) {
			case "$ne":
				holds = !same(value, arg);
				break;
			case "$gt":
			case "$gte":
			case "$lt":
			case "$lte":
				Integer c = compare(value, arg);
				holds = c != null && (op.equals("$gt") ? c > 0 : op.equals("$gte") ? c >= 0
						: op.equals("$lt") ? c < 0 : c <= 0);
				break;
			case "$in":
			case "$nin":
				boolean in = false;
				for (int i = 0; i < ((JSONArray) arg).length(); i++) {
					in = in || same(value, ((JSONArray) arg).get(i));
				}
				holds = op.equals("$in") == in;
				break;
			case "$regex":
				holds = value instanceof String && Pattern.compile((String) arg).matcher((String) value).find();
				break;
			case "$near":
				holds = value instanceof JSONObject && (!ops.has("$maxDistance")
						|| distance((JSONObject) value, (JSONObject) arg) <= ops.getDouble("$maxDistance"));
				break;
			case "$maxDistance":
				holds = true;
				break;
			default:
				throw new Failure(102, "unknown operator " + op);
			}
			if (!holds) {
				return false;
			}
		}
		return true;
	}

	private static boolean isOperators(JSONObject cond) {
		for (Iterator<String> keys = cond.keys(); keys.hasNext();) {
			if (keys.next().startsWith("$")) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(Object a, Object b) throws JSONException {
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		}
		if (a instanceof JSONObject && b instanceof JSONObject) {
			JSONObject x = (JSONObject) a, y = (JSONObject) b;
			if (x.length() != y.length()) {
				return false;
			}
			for (Iterator<String> keys = x.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!y.has(key) || !same(x.get(key), y.get(key))) {
					return false;
				}
			}
			return true;
		}
		if (a instanceof JSONArray && b instanceof JSONArray) {
			JSONArray x = (JSONArray) a, y = (JSONArray) b;
			if (x.length() != y.length()) {
				return false;
			}
			for (int i = 0; i < x.length(); i++) {
				if (!same(x.get(i), y.get(i))) {
					return false;
				}
			}
			return true;
		}
		return a != null && a.equals(b);
	}

	/** Numbers by value, strings and Date iso as text; null when the two can't be compared. */
	private static Integer compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		String x = text(a), y = text(b);
		return x == null || y == null ? null : x.compareTo(y);
	}

	private static String text(Object value) {
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof JSONObject && "Date".equals(((JSONObject) value).optString("__type"))) {
			return ((JSONObject) value).optString("iso");
		}
		return null;
	}

	/** Missing values sort first. */
	private static int compareForSort(Object a, Object b) {
		Integer c = compare(a, b);
		if (c != null) {
			return c;
		}
		return (a == null ? 0 : 1) - (b == null ? 0 : 1);
	}

	/** Great-circle distance in radians; a value that is no point is infinitely far. */
	private static double distance(JSONObject a, JSONObject b) {
		if (a == null || !a.has("latitude") || !a.has("longitude")) {
			return Double.POSITIVE_INFINITY;
		}
		double lat1 = Math.toRadians(a.optDouble("latitude")), lat2 = Math.toRadians(b.optDouble("latitude"));
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- files ----

	private JSONObject upload(String contentType, byte[] body) throws JSONException, Failure {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!b.find()) {
			throw new Failure(401, "upload must be multipart/form-data");
		}
		String table = null, fileName = null;
		byte[] content = null;
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				fileName = file.group(1);
				content = value.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name.find() && name.group(1).equals("c")) {
				table = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		if (table == null || table.isEmpty() || content == null) {
			throw new Failure(401, "upload needs the field c and one file");
		}
		String remotePath = "group1/" + newId() + "/" + fileName;
		files.put(remotePath, content);
		return new JSONObject().put("filename", fileName).put("url", remotePath).put("group", "group1");
	}

	// ---- helpers ----

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}

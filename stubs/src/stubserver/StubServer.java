// Stand-in for the app's course server (for local runs and tests), not the real one.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	/** 处理出错时带着错误码和消息抛出，由 handlePost 转成回复 */
	static class StubError extends Exception {
		final String code;

		StubError(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private HttpServer server;
	private ExecutorService pool;
	private JSONObject data;
	private final Map<String, JSONObject> items = new HashMap<String, JSONObject>(); // itemId -> item
	private final Map<String, String> itemCourse = new HashMap<String, String>(); // itemId -> courseId
	private final Map<String, JSONObject> tickets = new HashMap<String, JSONObject>(); // data -> {key, userId}
	private final Map<String, Long> sessions = new HashMap<String, Long>(); // JSESSIONID -> userId
	private final Map<String, JSONObject> positions = new HashMap<String, JSONObject>(); // user:item -> {last, max, meta}
	private final Map<String, String> lastItems = new HashMap<String, String>(); // user:course -> itemId
	private final Map<String, String> scores = new HashMap<String, String>(); // user:paperid -> last score
	private final List<String> logs = new ArrayList<String>();
	private final Map<String, JSONObject> submissions = new HashMap<String, JSONObject>(); // submitid -> submission
	private int submitSeq = 0;

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		String path = System.getProperty("stub.data", "stubs/data.json");
		try {
			s.data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			JSONArray courses = s.data.getJSONArray("courses");
			for (int i = 0; i < courses.length(); i++) {
				JSONObject c = courses.getJSONObject(i);
				JSONArray units = c.optJSONArray("units");
				for (int u = 0; units != null && u < units.length(); u++) {
					JSONArray lessons = units.getJSONObject(u).getJSONArray("lessons");
					for (int l = 0; l < lessons.length(); l++) {
						JSONArray its = lessons.getJSONObject(l).getJSONArray("items");
						for (int k = 0; k < its.length(); k++) {
							JSONObject it = its.getJSONObject(k);
							s.items.put(it.getString("itemId"), it);
							s.itemCourse.put(it.getString("itemId"), c.getString("courseId"));
						}
					}
				}
			}
		} catch (JSONException e) {
			throw new IOException("bad data file " + path, e);
		}
		s.server = HttpServer.create(new InetSocketAddress(port), 0);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		final StubServer self = s;
		s.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					if (ex.getRequestURI().getPath().startsWith("/files/")) {
						self.handleFile(ex);
					} else if ("POST".equals(ex.getRequestMethod())) {
						self.handlePost(ex);
					} else {
						send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					}
				} finally {
					ex.close();
				}
			}
		});
		s.server.start();
		return s;
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** 测试用：改变某个资源的地址，模拟服务端资源更新 */
	public synchronized void setItemUrl(String itemId, String url) {
		try {
			items.get(itemId).put("url", url);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
		StubServer s = start(port);
		System.out.println("StubServer running at " + s.url());
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- POST

	private void handlePost(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8"));
			}
		}
		String code = "000000", msg = "ok";
		Object result = null;
		try {
			synchronized (this) {
				result = dispatch(p.get("cmd"), p, ex.getRequestHeaders().getFirst("Cookie"), ex);
			}
		} catch (StubError e) {
			code = e.code;
			msg = e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			code = "999998";
			msg = "服务器内部错误：" + e;
		}
		JSONObject reply = new JSONObject();
		try {
			reply.put("code", code).put("message", msg).putOpt("result", result);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Object dispatch(String cmd, Map<String, String> p, String cookie, HttpExchange ex) throws Exception {
		if ("sys.org".equals(cmd)) {
			JSONArray orgs = copy(data.getJSONArray("schools"));
			for (int i = 0; i < orgs.length(); i++) {
				JSONObject o = orgs.getJSONObject(i);
				o.put("apiUrl", url()).put("logoUrl", abs(o.getString("logoUrl")));
			}
			return new JSONObject().put("orgs", page(orgs, num(p, "index", 1), num(p, "size", 20)));
		} else if ("auth.login".equals(cmd)) {
			return login(p);
		} else if ("sys.auth".equals(cmd)) {
			return auth(p, ex);
		} else if ("course.recommend".equals(cmd) || "course.list".equals(cmd)) {
			return courses(cmd, p);
		} else if ("course.category".equals(cmd)) {
			return copy(data.getJSONArray("categories"));
		} else if ("course.learn".equals(cmd)) {
			return learn(user(cookie), p.get("course"));
		} else if ("learn.pos".equals(cmd)) {
			long uid = user(cookie);
			String item = p.get("item");
			if (!items.containsKey(item)) {
				throw new StubError("200002", "资源不存在");
			}
			positions.put(uid + ":" + item, new JSONObject().put("last", num(p, "last", 0))
					.put("max", num(p, "max", 0)).put("meta", num(p, "meta", 0)));
			lastItems.put(uid + ":" + itemCourse.get(item), item);
			return new JSONObject();
		} else if ("learn.log".equals(cmd)) {
			StringBuilder sb = new StringBuilder("learn.log user=" + user(cookie));
			for (String k : new String[] { "ds", "dc", "os", "ov", "ln", "si", "vs", "ii", "it", "sp", "at", "ad" }) {
				sb.append(' ').append(k).append('=').append(p.get(k));
			}
			logs.add(sb.toString());
			System.out.println(sb);
			return new JSONObject();
		} else if ("exam.test".equals(cmd)) {
			return test(user(cookie), p.get("item"));
		} else if ("exam.submit.test".equals(cmd)) {
			return submit(user(cookie), p);
		}
		throw new StubError("999999", "未知的接口：" + cmd);
	}

	private JSONObject login(Map<String, String> p) throws Exception {
		JSONObject u = find("users", "account", p.get("user"));
		if (u == null || !md5(u.getString("password")).equals(p.get("password"))) {
			throw new StubError("100001", "用户名或密码错误");
		}
		String ticket = UUID.randomUUID().toString().replace("-", "");
		String key = UUID.randomUUID().toString().replace("-", "");
		tickets.put(ticket, new JSONObject().put("key", key).put("userId", u.getLong("userId")));
		return new JSONObject().put("data", ticket).put("from", u.getString("orgId")).put("key", key);
	}

	private JSONObject auth(Map<String, String> p, HttpExchange ex) throws Exception {
		JSONObject t = tickets.get(p.get("data"));
		if (t == null || !t.getString("key").equals(p.get("key"))) {
			throw new StubError("100002", "登录凭证无效或已使用，请重新登录");
		}
		tickets.remove(p.get("data"));
		JSONObject u = find("users", "userId", t.getString("userId"));
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.getLong("userId"));
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
		JSONObject user = new JSONObject().put("userId", u.getLong("userId")).put("aliasName", u.getString("aliasName"))
				.put("avatarUrl", abs(u.getString("avatarUrl"))).put("inSchool", u.getInt("inSchool"))
				.put("spoc", u.getInt("spoc"));
		return new JSONObject().put("user", user);
	}

	/** course.recommend: 推荐的课程；course.list: 按 subject/keyword 过滤；都分页，count 为总数 */
	private JSONObject courses(String cmd, Map<String, String> p) throws Exception {
		boolean all = "course.list".equals(cmd);
		String subject = p.containsKey("subject") ? p.get("subject") : "";
		String keyword = p.containsKey("keyword") ? p.get("keyword") : "";
		JSONArray list = new JSONArray();
		JSONArray courses = data.getJSONArray("courses");
		for (int i = 0; i < courses.length(); i++) {
			JSONObject c = copy(courses.getJSONObject(i));
			if (all ? (subject.length() == 0 || subject.equals(c.getString("category")))
					&& (keyword.length() == 0 || c.getString("courseName").contains(keyword)) : c.optBoolean("recommended")) {
				// 列表里不带 units/category/recommended；片花和头像补成绝对地址，封面保持相对
				c.remove("units");
				c.remove("category");
				c.remove("recommended");
				c.put("videoUrl", absAll(c.getJSONArray("videoUrl"), null));
				absAll(c.getJSONArray("teachers"), "avatarUrl");
				list.put(c);
			}
		}
		JSONArray shown = page(list, num(p, "index", 1), num(p, "size", 10));
		return new JSONObject().put("courses", shown).put("count", list.length());
	}

	private JSONObject learn(long uid, String courseId) throws Exception {
		JSONObject c = find("courses", "courseId", courseId);
		if (c == null) {
			throw new StubError("200001", "课程不存在");
		}
		JSONArray units = c.has("units") ? copy(c.getJSONArray("units")) : new JSONArray();
		for (int u = 0; u < units.length(); u++) {
			JSONArray lessons = units.getJSONObject(u).getJSONArray("lessons");
			for (int l = 0; l < lessons.length(); l++) {
				JSONArray its = lessons.getJSONObject(l).getJSONArray("items");
				for (int k = 0; k < its.length(); k++) {
					JSONObject it = its.getJSONObject(k);
					String id = it.getString("itemId");
					JSONObject pos = positions.get(uid + ":" + id);
					it.put("url", abs(it.getString("url")));
					it.put("captions", absAll(it.has("captions") ? it.getJSONArray("captions") : new JSONArray(), "url"));
					it.put("lastPos", pos == null ? 0 : pos.getInt("last")).put("maxPos", pos == null ? 0 : pos.getInt("max"));
				}
			}
		}
		String last = lastItems.get(uid + ":" + courseId);
		return new JSONObject().put("lastItemId", last == null ? "" : last).put("units", units);
	}

	private JSONObject test(long uid, String item) throws Exception {
		JSONObject t = find("tests", "itemId", item);
		if (t == null) {
			throw new StubError("300001", "测验不存在");
		}
		t = copy(t);
		t.remove("itemId");
		JSONArray quizs = t.getJSONArray("quizs");
		for (int i = 0; i < quizs.length(); i++) {
			JSONArray opts = quizs.getJSONObject(i).optJSONArray("quizOptionses");
			for (int j = 0; opts != null && j < opts.length(); j++) {
				opts.getJSONObject(j).put("chooseFlag", "0");
			}
		}
		String score = scores.get(uid + ":" + t.getString("paperid"));
		return t.put("submitId", "S" + (++submitSeq)).put("readoverScore", score == null ? "" : score);
	}

	/** 分数 = round(100 * 答对题数 / 试卷题数)；排序题(5)不提交答案，算错 */
	private JSONObject submit(long uid, Map<String, String> p) throws Exception {
		JSONObject t = find("tests", "paperid", p.get("paperid"));
		if (t == null) {
			throw new StubError("300001", "测验不存在");
		}
		Map<String, String> answers = new HashMap<String, String>();
		JSONArray arr = new JSONArray(p.containsKey("answers") ? p.get("answers") : "[]");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject a = arr.getJSONObject(i);
			if (a.has("userAnswer")) {
				answers.put(a.getString("quizId"), a.getString("userAnswer"));
			}
		}
		JSONArray quizs = t.getJSONArray("quizs");
		int right = 0;
		for (int i = 0; i < quizs.length(); i++) {
			JSONObject q = quizs.getJSONObject(i);
			String ans = answers.get(q.getString("quizId"));
			JSONArray so = q.optJSONArray("quizOptionses");
			if (ans == null || so == null) {
				continue;
			}
			Set<String> ok = new HashSet<String>();
			for (int j = 0; j < so.length(); j++) {
				if ("1".equals(so.getJSONObject(j).getString("isAnswer"))) {
					ok.add(so.getJSONObject(j).getString("optionId"));
				}
			}
			Set<String> given = new HashSet<String>();
			for (String s : "2".equals(q.getString("quizTypeId")) ? ans.split(",") : new String[] { ans }) {
				if (s.trim().length() > 0) {
					given.add(s.trim());
				}
			}
			if (given.equals(ok)) {
				right++;
			}
		}
		String score = String.valueOf(Math.round(100.0 * right / quizs.length()));
		scores.put(uid + ":" + t.getString("paperid"), score);
		submissions.put(p.get("submitid"), new JSONObject().put("userId", uid).put("paperid", t.getString("paperid"))
				.put("testpaperid", p.get("testpaperid")).put("usetime", p.get("usetime")).put("answers", arr)
				.put("score", score));
		return new JSONObject().put("readoverScore", score);
	}

	// ---------------------------------------------------------------- helpers

	/** 从 Cookie 头里取 JSESSIONID 对应的用户，没有则回 000003 */
	private long user(String cookie) throws StubError {
		for (String part : cookie == null ? new String[0] : cookie.split(";")) {
			part = part.trim();
			if (part.startsWith("JSESSIONID=") && sessions.containsKey(part.substring(11))) {
				return sessions.get(part.substring(11));
			}
		}
		throw new StubError("000003", "登录已过期，请重新登录");
	}

	/** data 里数组 array 中 field 的字符串值等于 value 的第一项，没有则 null */
	private JSONObject find(String array, String field, String value) throws JSONException {
		JSONArray a = data.getJSONArray(array);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(field).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static JSONArray copy(JSONArray a) throws JSONException {
		return new JSONArray(a.toString());
	}

	/** 把数组里的相对地址（field 为 null 时是元素本身，否则是各对象的 field）补成绝对地址 */
	private JSONArray absAll(JSONArray a, String field) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			if (field == null) {
				a.put(i, abs(a.getString(i)));
			} else {
				a.getJSONObject(i).put(field, abs(a.getJSONObject(i).getString(field)));
			}
		}
		return a;
	}

	private String abs(String u) {
		return u.startsWith("http") || u.length() == 0 ? u : url() + u;
	}

	private static JSONArray page(JSONArray all, int index, int size) {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, (index - 1) * size); i < all.length() && i < index * size; i++) {
			out.put(all.opt(i));
		}
		return out;
	}

	private static int num(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- files

	/** GET /files/<name>：内容由名字算出；图片给一张小 PNG；支持 Range: bytes=N- */
	private void handleFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		if (!"GET".equals(ex.getRequestMethod()) || name.length() == 0 || name.contains("/")) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = name.endsWith(".png") || name.endsWith(".jpg") ? png(name) : bytes(name);
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().add("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1).trim());
			if (from >= body.length) {
				ex.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
				send(ex, 416, "application/octet-stream", new byte[0]);
				return;
			}
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			byte[] rest = new byte[body.length - from];
			System.arraycopy(body, from, rest, 0, rest.length);
			send(ex, 206, "application/octet-stream", rest);
			return;
		}
		send(ex, 200, "application/octet-stream", body);
	}

	/** 2..4 KB：名字一行行重复，长度也由名字决定 */
	private static byte[] bytes(String name) {
		byte[] line = (name + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[2048 + Math.abs(name.hashCode() % 2048)];
		for (int i = 0; i < out.length; i++) {
			out[i] = line[i % line.length];
		}
		return out;
	}

	/** 8x8 单色 PNG，颜色由名字决定 */
	private static byte[] png(String name) throws IOException {
		int h = name.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 8; y++) {
			raw.write(0);
			for (int x = 0; x < 8; x++) {
				raw.write(h >> 16);
				raw.write(h >> 8);
				raw.write(h);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		byte[] buf = new byte[1024];
		int n = d.deflate(buf);
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { 0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0 });
		byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, body.length);
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}

// Stand-in backend: a small working replacement of the app's server, which can't be had. One
// program on the JDK's HTTP server with all data in memory. It answers every request the app
// sends (accounts, sessions, structure, sync of records and media, chat, shares, pages,
// attachments and thumbnails) by doing the work, and stands in for the outside services the app
// reaches: geo articles, places and Wallabee layers, the grave site's pages and YouTube lists,
// reached through the JVM's proxy settings pointed here. Weather comes from a small table of
// observations it holds; OCR hands the image to tesseract. It answers unpaid: ad removal is
// never paid and no payment is taken; only a test's own call (setAdRemovalPaid) sets the flag.
// Run: java standin.Backend [port] (the app's server_url setting names port 8089).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {
	static final int LOGIN_FAILED = 4, ACCESS_DENIED = 5, INVALID = 1, CHAT_UNAUTHORIZED = 2, CHAT_LOGIN_FAILED = 3;
	static final long DISK_QUOTA = 100L * 1024 * 1024;
	static final Set<Integer> FILE_TYPES = Set.of(40, 41, 42, 43, 44, 45, 46, 54, 55, 58);

	static class Member {
		long id;
		String loginname, pwd, email, name, profileImage;
	}

	/** A mail the server composed; with no mail transport here it stays in the outbox. */
	public static class Mail {
		public String to, subject, text;
		public final Map<String, byte[]> attachments = new LinkedHashMap<>();
	}

	static class Profile {
		long id;
		Long memberId;
		String syncFinished, lastLoc;
		final List<String[]> track = new ArrayList<>(); // {time, location}
		final Set<Long> collections = new HashSet<>(), samples = new HashSet<>();
		final Map<Long, Long> seen = new HashMap<>(); // value id -> stamp the profile has
		final Map<String, JSONObject> replies = new HashMap<>(); // sync id -> stored reply
	}

	static class Row {
		long id, owner, stamp;
		boolean deleted;
		Long collection, parent, sample;
		String postfix;
		JSONObject value; // field values: app_field_id, modified, text_value, long_value, double_value, measurement_unit_id
	}

	static class Channel {
		int id;
		String name, description, logo, created;
		boolean isPublic;
		long owner;
		final Set<Long> members = new HashSet<>(), requests = new HashSet<>();
	}

	static class ChatSession {
		long profile, member;
		int cursor;
		boolean channelsChanged;
	}

	final HttpServer http;
	final JSONObject structure;
	final Map<Long, Member> members = new LinkedHashMap<>();
	final Map<Long, Profile> profiles = new HashMap<>();
	final Map<String, Long> sessions = new HashMap<>();
	final Map<String, ChatSession> chatSessions = new HashMap<>();
	final Map<Long, Row> collections = new LinkedHashMap<>(), samples = new LinkedHashMap<>(), values = new LinkedHashMap<>();
	final Map<Integer, Channel> channels = new LinkedHashMap<>();
	final List<JSONObject> messages = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<Long, Long> fileOwner = new HashMap<>(); // stored bytes per member
	final Set<Long> mediaAnswered = new HashSet<>(), shared = new HashSet<>();
	final List<JSONObject> articles = new ArrayList<>(), crashReports = new ArrayList<>();
	final List<Mail> outbox = new ArrayList<>();
	final Map<Integer, Integer> fieldTypes = new HashMap<>();
	long nextId = 1, stamp = 1;
	boolean adRemovalPaid;
	long pollHoldMs = 10000;

	public Backend(int port, File structFile) throws IOException, JSONException {
		structure = new JSONObject(new String(Files.readAllBytes(structFile.toPath()), StandardCharsets.UTF_8));
		JSONArray fields = structure.getJSONArray("app_field");
		for (int i = 0; i < fields.length(); i++)
			fieldTypes.put(fields.getJSONObject(i).getInt("id"), fields.getJSONObject(i).getInt("field_type_id"));
		http = HttpServer.create(new InetSocketAddress("localhost", port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
	}

	public static Backend start(int port) throws IOException, JSONException {
		Backend b = new Backend(port, new File(System.getProperty("standin.struct", "src/main/res/raw/app_struct.json")));
		b.http.start();
		return b;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException, JSONException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
	}

	// ---------------------------------------------------------------- accounts a test or a run sets up

	public synchronized long addMember(String loginname, String pwd, String name) {
		Member m = new Member();
		m.id = nextId++;
		m.loginname = loginname;
		m.pwd = pwd;
		m.name = name;
		members.put(m.id, m);
		return m.id;
	}

	/** Only a test's own call sets ad removal as paid. */
	public synchronized void setAdRemovalPaid(boolean paid) {
		adRemovalPaid = paid;
	}

	public synchronized List<JSONObject> getCrashReports() {
		return new ArrayList<>(crashReports);
	}

	public synchronized List<Mail> getOutbox() {
		return new ArrayList<>(outbox);
	}

	// ---------------------------------------------------------------- transport

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** Adds a field to the structure: the field wizard's work. */
	synchronized void addField(String name, int type, int target) throws JSONException {
		JSONArray fields = structure.getJSONArray("app_field");
		int id = 1;
		for (int i = 0; i < fields.length(); i++)
			id = Math.max(id, fields.getJSONObject(i).getInt("id") + 1);
		JSONObject f = new JSONObject().put("id", id).put("field_type_id", type).put("name", name).put("sort", id).put("reqlevel", 3)
				.put("autofill", 0).put("app_field_group_id", 1).put("field_kind_id", target > 0 ? target : 3);
		if (target < 0)
			f.put("app_struct_id", -target);
		fields.put(f);
		fieldTypes.put(id, type);
	}

	static class Part {
		String name, filename;
		byte[] data;
	}

	static List<Part> parseMultipart(String contentType, byte[] body) {
		List<Part> parts = new ArrayList<>();
		String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, headersEnd);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Part p = new Part();
			p.name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=\""))
				p.filename = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			p.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			parts.add(p);
			pos = next;
		}
		return parts;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<>();
		if (q != null)
			for (String kv : q.split("&"))
				if (kv.contains("="))
					m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return m;
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	static void sendHtml(HttpExchange x, String title, String body) throws IOException {
		send(x, 200, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String host = x.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = x.getRequestURI().getPath();
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			if (host.endsWith("findagrave.com"))
				graveSite(x, q);
			else if (host.endsWith("youtube.com"))
				youtube(x, host, path);
			else if (path.endsWith("/api.php") || path.endsWith("/chat.php"))
				api(x, path.endsWith("/chat.php"), body);
			else if (path.startsWith("/attachments/")) {
				byte[] f;
				synchronized (this) {
					f = files.get(path.substring("/attachments/".length()));
				}
				if (f == null)
					send(x, 404, "text/plain", new byte[0]);
				else
					send(x, 200, "application/octet-stream", f);
			} else if (path.equals("/thumbnail.php"))
				thumbnail(x, q);
			else if (path.startsWith("/wikilocation/"))
				wikilocation(x, path, q);
			else
				page(x, path, q);
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON of part "request", with the other text parts as string keys and the files apart. */
	void api(HttpExchange x, boolean chat, byte[] body) throws Exception {
		JSONObject req = new JSONObject();
		Map<String, Part> fileParts = new HashMap<>();
		for (Part p : parseMultipart(x.getRequestHeaders().getFirst("Content-Type"), body)) {
			if (p.name.equals("request"))
				for (JSONObject r = new JSONObject(new String(p.data, StandardCharsets.UTF_8)); r.length() > 0;) {
					String k = r.keys().next();
					req.put(k, r.get(k));
					r.remove(k);
				}
			else if (p.filename != null)
				fileParts.put(p.name, p);
			else
				req.put(p.name, new String(p.data, StandardCharsets.UTF_8));
		}
		JSONObject reply;
		try {
			reply = chat ? new JSONObject().put("result", chat(req)) : action(req, fileParts);
			reply.put("errorcode", 0);
		} catch (Refusal r) {
			reply = new JSONObject().put("errorcode", r.code).put("errormessage", r.getMessage());
		}
		send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	// ---------------------------------------------------------------- main API

	JSONObject action(JSONObject req, Map<String, Part> fileParts) throws Exception {
		String action = req.optString("action");
		switch (action) {
		case "get_struct":
			return getStruct(req);
		case "create_profile_existing_sec_member":
		case "create_profile_new_sec_member":
		case "create_profile_google":
			return createProfile(action, req);
		case "login":
			return login(req);
		case "crash_report":
			synchronized (this) {
				crashReports.add(req);
			}
			return new JSONObject();
		case "get_weather":
			return weather(req.getDouble("latitude"), req.getDouble("longitude"));
		case "ocr":
			return ocr(req, fileParts.get("file"));
		case "signature_email_send":
			return sendContract(req.optLong("id"));
		case "get_article_categories":
			return new JSONObject().put("categories", new JSONArray("[{\"id\":1,\"name\":\"Nature\",\"subcategories\":[{\"id\":11,\"name\":\"Plants\"},"
					+ "{\"id\":12,\"name\":\"Animals\"}]},{\"id\":2,\"name\":\"History\",\"subcategories\":[{\"id\":21,\"name\":\"Buildings\"}]}]"));
		case "get_shared_map_layers":
			return new JSONObject().put("layers", new JSONArray("[{\"id\":\"Shared data\",\"sort\":10,\"name\":\"Shared data\",\"checked\":0}]"));
		case "places_search":
			return near(PLACES, req, req.optString("type"));
		case "wallabee_search":
			return near(WALLABEE, req, null);
		case "article_search":
			synchronized (this) {
				return articlesNear(req);
			}
		case "shared_search":
			synchronized (this) {
				return sharedNear(req);
			}
		}
		synchronized (this) {
			Profile p = profile(req);
			Member m = members.get(p.memberId);
			switch (action) {
			case "start_sync":
				return startSync(p, m, req);
			case "continue_sync": {
				JSONObject stored = p.replies.get(req.getString("sync_session_id"));
				if (stored == null)
					return new JSONObject().put("continue_with", "start_sync");
				return new JSONObject(stored.toString()).put("continue_with", "process_response");
			}
			case "finish_sync": {
				JSONObject stored = p.replies.remove(req.getString("sync_session_id"));
				if (stored != null)
					p.syncFinished = stored.getString("sync_started");
				return new JSONObject().put("disk_quota", DISK_QUOTA).put("disk_usage", fileOwner.getOrDefault(m.id, 0L));
			}
			case "sync_media":
				return syncMedia(m);
			case "upload_media":
				return uploadMedia(m, req, fileParts);
			case "get_website_url":
				return new JSONObject().put("website_url", (Object) null);
			case "share_collection":
				return shareCollection(m, req.getLong("collection_id"));
			case "upload_article_file":
				return new JSONObject().put("relpath", store(m, "articles/" + UUID.randomUUID() + ".jpg", fileParts.get("file").data));
			case "save_article": {
				JSONObject a = req.getJSONObject("article");
				a.put("id", nextId++).put("member", m.id);
				articles.add(a);
				return new JSONObject().put("id", a.getLong("id"));
			}
			case "wikilocation_get_category_patterns":
				return new JSONObject().put("category_patterns", new JSONArray("[{\"id\":1,\"name\":\"Churches\",\"icon\":\"\","
						+ "\"patterns\":[{\"pattern\":\"church\"}]},{\"id\":2,\"name\":\"Parks\",\"icon\":\"\",\"patterns\":[{\"pattern\":\"park\"}]}]"));
			default:
				if (action.startsWith("chat_"))
					return chatAction(p, m, action, req, fileParts);
				throw new Refusal(INVALID, "Unknown action: " + action);
			}
		}
	}

	synchronized JSONObject getStruct(JSONObject req) throws Exception {
		JSONObject s = new JSONObject(structure.toString());
		long id = req.optLong("profile_id");
		if (id == 0 || !profiles.containsKey(id)) {
			Profile p = new Profile();
			p.id = nextId++;
			profiles.put(p.id, p);
			id = p.id;
		}
		Profile p = profiles.get(id);
		JSONArray groups = new JSONArray();
		if (p.memberId != null)
			for (Channel c : channels.values())
				if (c.members.contains(p.memberId))
					groups.put(new JSONObject().put("id", "" + c.id).put("name", c.name).put("description", c.description)
							.put("logo", c.logo).put("owner_id", c.owner).put("is_public", c.isPublic ? 1 : 0).put("created", c.created));
		s.put("share_group", groups);
		return s.put("profile_id", id).put("now", now());
	}

	synchronized JSONObject createProfile(String action, JSONObject req) throws Refusal, JSONException {
		if (action.equals("create_profile_google"))
			throw new Refusal(LOGIN_FAILED, "Google accounts can't be checked by this server.");
		Profile p = profiles.get(req.optLong("profile_id"));
		if (p == null)
			throw new Refusal(INVALID, "Please synchronize first.");
		String name = req.optString("loginname"), pwd = req.optString("pwd");
		Member m = null;
		for (Member x : members.values())
			if (x.loginname.equals(name))
				m = x;
		if (action.equals("create_profile_new_sec_member")) {
			if (m != null)
				throw new Refusal(INVALID, "This login name is taken.");
			if (name.length() == 0 || pwd.length() < 6 || req.optString("email").length() == 0)
				throw new Refusal(INVALID, "A login name, a password of six characters or more and an e-mail address are needed.");
			m = members.get(addMember(name, pwd, name));
			m.email = req.optString("email");
		} else if (m == null || !m.pwd.equals(pwd))
			throw new Refusal(LOGIN_FAILED, "Wrong login name or password.");
		p.memberId = m.id;
		return new JSONObject().put("success", true).put("servicepw", UUID.randomUUID().toString());
	}

	/** The profile and member behind a login, or a refusal. */
	synchronized Profile checkLogin(JSONObject req, int failCode) throws Refusal {
		Profile p = profiles.get(req.optLong("profile_id"));
		Member m = p == null || p.memberId == null ? null : members.get(p.memberId);
		if (m == null || !m.loginname.equals(req.optString("loginname")) || !m.pwd.equals(req.optString("pwd")))
			throw new Refusal(failCode, "Login failed.");
		return p;
	}

	synchronized JSONObject login(JSONObject req) throws Exception {
		Profile p = checkLogin(req, LOGIN_FAILED);
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, p.id);
		return new JSONObject().put("sessionid", sid).put("adremoval_paid", adRemovalPaid ? 1 : 0).put("sync_finished", p.syncFinished);
	}

	Profile profile(JSONObject req) throws Refusal {
		Long id = sessions.get(req.optString("sessionid"));
		if (id == null)
			throw new Refusal(LOGIN_FAILED, "Please log in again.");
		return profiles.get(id);
	}

	// ---------------------------------------------------------------- sync

	boolean visible(Member m, Row collection) {
		return collection != null && collection.owner == m.id;
	}

	JSONObject startSync(Profile p, Member m, JSONObject req) throws Exception {
		String started = now();
		Map<Long, Long> cmap = new HashMap<>(), smap = new HashMap<>(), fmap = new HashMap<>();
		JSONArray cs = req.getJSONArray("collections"), ss = req.getJSONArray("samples"), fs = req.getJSONArray("fieldvalues");
		for (int i = 0; i < cs.length(); i++)
			if (cs.getJSONObject(i).getLong("id") > 0)
				cmap.put(cs.getJSONObject(i).getLong("id"), -(nextId++));
		for (int i = 0; i < ss.length(); i++)
			if (ss.getJSONObject(i).getLong("id") > 0)
				smap.put(ss.getJSONObject(i).getLong("id"), -(nextId++));
		for (int i = 0; i < fs.length(); i++)
			if (fs.getJSONObject(i).getLong("id") > 0)
				fmap.put(fs.getJSONObject(i).getLong("id"), -(nextId++));
		JSONArray collIds = new JSONArray(), sampIds = new JSONArray(), fvIds = new JSONArray(), fvmod = new JSONArray();
		for (int i = 0; i < cs.length(); i++) {
			JSONObject c = cs.getJSONObject(i);
			long id = cmap.getOrDefault(c.getLong("id"), c.getLong("id"));
			if (cmap.containsKey(c.getLong("id"))) {
				Row r = new Row();
				r.id = id;
				r.owner = m.id;
				r.stamp = stamp++;
				collections.put(id, r);
				p.collections.add(id);
				collIds.put(new JSONArray().put(c.getLong("id")).put(id));
			}
			if (!c.isNull("deleted") && visible(m, collections.get(id)))
				deleteCollection(id);
		}
		for (int i = 0; i < ss.length(); i++) {
			JSONObject s = ss.getJSONObject(i);
			long id = smap.getOrDefault(s.getLong("id"), s.getLong("id"));
			if (smap.containsKey(s.getLong("id"))) {
				Row r = new Row();
				r.id = id;
				r.collection = cmap.getOrDefault(s.getLong("collection_id"), s.getLong("collection_id"));
				if (!s.isNull("parent_id") && s.has("parent_id"))
					r.parent = fmap.getOrDefault(s.getLong("parent_id"), s.getLong("parent_id"));
				int n = 1;
				for (Row o : samples.values())
					if (r.collection.equals(o.collection))
						n++;
				r.postfix = "" + n;
				r.owner = m.id;
				samples.put(id, r);
				p.samples.add(id);
				sampIds.put(new JSONArray().put(s.getLong("id")).put(id).put(r.postfix));
			}
			if (!s.isNull("deleted") && samples.containsKey(id))
				deleteSample(id);
		}
		Set<Long> received = new HashSet<>();
		for (int i = 0; i < fs.length(); i++) {
			JSONObject f = fs.getJSONObject(i);
			long phoneId = f.getLong("id");
			long id = fmap.getOrDefault(phoneId, phoneId);
			Row r = values.get(id);
			if (r == null) {
				if (!fmap.containsKey(phoneId))
					continue; // a value the server no longer has
				r = new Row();
				r.id = id;
				r.owner = m.id;
				if (f.has("sample_id") && !f.isNull("sample_id"))
					r.sample = smap.getOrDefault(f.getLong("sample_id"), f.getLong("sample_id"));
				if (f.has("collection_id") && !f.isNull("collection_id"))
					r.collection = cmap.getOrDefault(f.getLong("collection_id"), f.getLong("collection_id"));
				values.put(id, r);
				fvIds.put(new JSONArray().put(phoneId).put(id));
			} else if (r.value.optString("modified").compareTo(f.optString("modified")) > 0)
				continue; // the server's value is newer and goes back to the phone
			JSONObject v = new JSONObject();
			for (String k : new String[] { "app_field_id", "modified", "text_value", "long_value", "double_value", "measurement_unit_id" })
				if (f.has(k))
					v.put(k, f.get(k));
			v.put("modified", started);
			if (r.value != null && !equalValue(r.value, v))
				mediaAnswered.remove(id);
			r.value = v;
			r.stamp = stamp++;
			p.seen.put(id, r.stamp);
			received.add(id);
			fvmod.put(id);
		}
		// what the profile holds that is gone, and what it lacks
		JSONArray cdel = new JSONArray(), sdel = new JSONArray(), csend = new JSONArray(), ssend = new JSONArray(), fvsend = new JSONArray();
		for (Long id : new ArrayList<>(p.collections))
			if (!collections.containsKey(id) || collections.get(id).deleted) {
				cdel.put(id);
				p.collections.remove(id);
			}
		for (Long id : new ArrayList<>(p.samples))
			if (!samples.containsKey(id) || samples.get(id).deleted) {
				sdel.put(id);
				p.samples.remove(id);
			}
		for (Row c : collections.values())
			if (!c.deleted && visible(m, c) && p.collections.add(c.id))
				csend.put(c.id);
		for (Row s : samples.values())
			if (!s.deleted && p.collections.contains(s.collection) && p.samples.add(s.id))
				ssend.put(new JSONArray().put(s.id).put(s.collection).put(s.postfix).put(s.parent == null ? JSONObject.NULL : s.parent));
		for (Row v : values.values()) {
			boolean held = v.sample != null ? p.samples.contains(v.sample) : v.collection != null && p.collections.contains(v.collection);
			if (held && !received.contains(v.id) && p.seen.getOrDefault(v.id, 0L) < v.stamp) {
				JSONObject o = new JSONObject(v.value.toString()).put("id", v.id);
				if (v.sample != null)
					o.put("sample_id", v.sample);
				else
					o.put("collection_id", v.collection);
				fvsend.put(o);
				p.seen.put(v.id, v.stamp);
			}
		}
		JSONObject reply = new JSONObject().put("cdel", cdel).put("sdel", sdel).put("coll_ids", collIds).put("samp_ids", sampIds)
				.put("fv_ids", fvIds).put("csend", csend).put("ssend", ssend).put("fvsend", fvsend).put("fvmod", fvmod)
				.put("sync_started", started);
		p.replies.put(req.getString("sessionid"), reply);
		return reply;
	}

	static boolean equalValue(JSONObject a, JSONObject b) {
		return a.optString("text_value").equals(b.optString("text_value")) && a.optString("long_value").equals(b.optString("long_value"));
	}

	void deleteCollection(long id) {
		Row c = collections.get(id);
		c.deleted = true;
		for (Row s : samples.values())
			if (Long.valueOf(id).equals(s.collection))
				deleteSample(s.id);
		values.values().removeIf(v -> Long.valueOf(id).equals(v.collection));
	}

	void deleteSample(long id) {
		samples.get(id).deleted = true;
		for (Row v : new ArrayList<>(values.values()))
			if (Long.valueOf(id).equals(v.sample)) {
				values.remove(v.id);
				for (Row s : samples.values())
					if (Long.valueOf(v.id).equals(s.parent) && !s.deleted)
						deleteSample(s.id);
			}
	}

	JSONObject syncMedia(Member m) throws JSONException {
		JSONArray im = new JSONArray();
		for (Row v : values.values()) {
			Integer type = fieldTypes.get(v.value.optInt("app_field_id"));
			String text = v.value.optString("text_value", null);
			if (v.owner == m.id && type != null && FILE_TYPES.contains(type) && text != null && !text.isEmpty()
					&& !mediaAnswered.contains(v.id) && localPath(type, text) != null)
				im.put(v.id);
		}
		return new JSONObject().put("im", im);
	}

	/** A path the phone holds the file under (starting with "/"); a server relpath gives null. */
	static String localPath(int type, String text) {
		String path = text;
		try {
			JSONObject o = new JSONObject(text);
			path = o.optString(type == 54 ? "image_path" : "path", null);
		} catch (JSONException e) {
			// a bare path
		}
		return path != null && path.startsWith("/") ? path : null;
	}

	JSONObject uploadMedia(Member m, JSONObject req, Map<String, Part> fileParts) throws Exception {
		long id = Long.parseLong(req.getString("field_value_id"));
		Row v = values.get(id);
		if (v == null || v.owner != m.id)
			throw new Refusal(ACCESS_DENIED, "Unknown field value.");
		mediaAnswered.add(id);
		Part f = fileParts.get("uploaded_file");
		if (f == null)
			return new JSONObject();
		String relpath = store(m, "media/" + id + "_" + new File(f.filename).getName().replaceAll("[^A-Za-z0-9._-]", "_"), f.data);
		int type = fieldTypes.getOrDefault(v.value.optInt("app_field_id"), 0);
		String text = v.value.getString("text_value");
		try {
			JSONObject o = new JSONObject(text);
			o.put(type == 54 ? "image_path" : "path", relpath);
			Part a = fileParts.get("uploaded_file_2");
			if (type == 54 && a != null)
				o.put("image_path_point_a", store(m, "media/" + id + "_a_" + new File(a.filename).getName(), a.data));
			text = o.toString();
		} catch (JSONException e) {
			text = relpath;
		}
		v.value.put("text_value", text).put("modified", now());
		v.stamp = stamp++;
		return new JSONObject();
	}

	String store(Member m, String relpath, byte[] data) {
		files.put(relpath, data);
		fileOwner.merge(m.id, (long) data.length, Long::sum);
		return relpath;
	}

	// ---------------------------------------------------------------- shares, pages, layers

	String base() {
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	JSONObject shareCollection(Member m, long collectionId) throws Exception {
		if (!visible(m, collections.get(collectionId)) || collections.get(collectionId).deleted)
			throw new Refusal(ACCESS_DENIED, "This collection is not yours to share.");
		shared.add(collectionId);
		return new JSONObject().put("map_url", base() + "map.php?id=" + collectionId).put("website_url", base() + "collection.php?id=" + collectionId)
				.put("pdf_url", base() + "pdf.php?id=" + collectionId);
	}

	/** Text lines of a collection's samples: each sample's values. */
	synchronized List<String> collectionLines(long id) {
		List<String> lines = new ArrayList<>();
		for (Row s : samples.values())
			if (!s.deleted && Long.valueOf(id).equals(s.collection))
				lines.add(sampleLine(s));
		return lines;
	}

	String sampleLine(Row s) {
		StringBuilder b = new StringBuilder("Sample " + s.postfix + ":");
		for (Row v : values.values())
			if (Long.valueOf(s.id).equals(v.sample) && v.value.has("text_value"))
				b.append(' ').append(v.value.optString("text_value"));
		return b.toString();
	}

	/** The contract of a sample, to its member: the sample's values and its signature pictures. */
	synchronized JSONObject sendContract(long id) throws Refusal {
		Row s = samples.get(id);
		if (s == null || s.deleted)
			throw new Refusal(INVALID, "No such sample.");
		Member m = members.get(s.owner);
		Mail mail = new Mail();
		mail.to = m.email != null ? m.email : m.loginname;
		mail.subject = "Contract: sample " + s.postfix;
		mail.text = sampleLine(s);
		for (Row v : values.values())
			if (Long.valueOf(id).equals(v.sample) && fieldTypes.getOrDefault(v.value.optInt("app_field_id"), 0) == 58
					&& files.containsKey(v.value.optString("text_value")))
				mail.attachments.put(v.value.optString("text_value"), files.get(v.value.optString("text_value")));
		outbox.add(mail);
		return new JSONObject();
	}

	void page(HttpExchange x, String path, Map<String, String> q) throws IOException {
		String id = q.get("id");
		switch (path) {
		case "/collection.php":
		case "/map.php": {
			StringBuilder b = new StringBuilder("<ul>");
			for (String l : collectionLines(Long.parseLong(id)))
				b.append("<li>").append(esc(l)).append("</li>");
			sendHtml(x, path.equals("/map.php") ? "Map of collection " + id : "Collection " + id, b + "</ul>");
			return;
		}
		case "/pdf.php":
			send(x, 200, "application/pdf", pdf(collectionLines(Long.parseLong(id))));
			return;
		case "/admin/payment_settings.php":
			sendHtml(x, "Payment settings", "<p>Ad removal is not for sale on this server; no payment is taken.</p>");
			return;
		case "/admin/add_field_wizard.php":
			if ("2".equals(q.get("step"))) {
				try {
					addField(q.get("name"), Integer.parseInt(q.get("type")), Integer.parseInt(q.get("target_id")));
				} catch (JSONException e) {
					throw new IOException(e);
				}
				sendHtml(x, "Field added", "<p>Synchronize the app to see the new field.</p>");
			} else
				sendHtml(x, "Add a field", "<form action=\"add_field_wizard.php\"><input type=hidden name=step value=2>"
						+ "<input type=hidden name=target_id value=\"" + esc(q.get("target_id")) + "\">Name: <input name=name> Type: <select name=type>"
						+ "<option value=10>Text</option><option value=1>Number</option><option value=20>Date</option></select>"
						+ "<input type=submit value=Add></form>");
			return;
		case "/index.php":
		case "/sitemap.php":
		case "/":
			StringBuilder b = new StringBuilder("<ul>");
			synchronized (this) {
				Long pid = sessions.get(q.get("PHPSESSID"));
				Profile p = pid == null ? null : profiles.get(pid);
				for (Row c : collections.values())
					if (p != null && !c.deleted && c.owner == p.memberId)
						b.append("<li><a href=\"collection.php?id=").append(c.id).append("\">Collection ").append(c.id).append("</a></li>");
			}
			sendHtml(x, "Your data", b + "</ul>");
			return;
		default:
			send(x, 404, "text/plain", new byte[0]);
		}
	}

	/** A one-page PDF listing the lines. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 14 TL");
		for (String l : lines)
			text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		text.append(" ET");
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int o : offsets)
			pdf.append(String.format("%010d 00000 n \n", o));
		pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	void thumbnail(HttpExchange x, Map<String, String> q) throws IOException {
		byte[] f;
		synchronized (this) {
			f = files.get(q.get("image"));
		}
		BufferedImage img = f == null ? null : ImageIO.read(new java.io.ByteArrayInputStream(f));
		if (img == null) {
			send(x, 404, "text/plain", new byte[0]);
			return;
		}
		double s = Math.min(Double.parseDouble(q.get("width")) / img.getWidth(), Double.parseDouble(q.get("height")) / img.getHeight());
		int w = Math.max(1, (int) (img.getWidth() * s)), h = Math.max(1, (int) (img.getHeight() * s));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		send(x, 200, "image/jpeg", jpeg(out));
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		return o.toByteArray();
	}

	// {type, name, lat, lng}
	static final String[][] PLACES = { { "Restaurant", "Riverside Diner", "47.4979", "19.0402" }, { "Restaurant", "Hill Cafe", "47.5020", "19.0350" },
			{ "Hospital", "City Hospital", "47.4950", "19.0500" }, { "Fire station", "Fire Station 3", "47.5000", "19.0450" },
			{ "Police", "Police Station", "47.4990", "19.0380" } };
	static final String[][] WALLABEE = { { "", "Old Mill", "47.4985", "19.0420" }, { "", "Stone Bridge", "47.5010", "19.0390" } };

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * Places and Wallabee results come from the fixed tables above, not from a live search. They
	 * are filtered by type and by great-circle distance within the radius, which is 10 km when
	 * none is given.
	 */
	static JSONObject near(String[][] table, JSONObject req, String type) throws JSONException {
		JSONArray items = new JSONArray();
		double lat = req.getDouble("latitude"), lng = req.getDouble("longitude"), r = req.optDouble("radius", 10000);
		for (String[] p : table)
			if ((type == null || type.equals(p[0])) && distance(lat, lng, Double.parseDouble(p[2]), Double.parseDouble(p[3])) <= r)
				items.put(new JSONObject().put("title", p[1]).put("snippet", p[0]).put("lat", Double.parseDouble(p[2])).put("lng", Double.parseDouble(p[3])));
		return new JSONObject().put("items", items);
	}

	static double[] latLng(String location) {
		try {
			JSONObject o = new JSONObject(location);
			return new double[] { o.getDouble("lat"), o.getDouble("long") };
		} catch (JSONException e) {
			String[] p = location.split(",");
			return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
		}
	}

	JSONObject articlesNear(JSONObject req) throws JSONException {
		List<String[]> table = new ArrayList<>();
		for (JSONObject a : articles)
			if (a.has("location")) {
				double[] ll = latLng(a.getString("location"));
				table.add(new String[] { "", a.getString("title"), "" + ll[0], "" + ll[1] });
			}
		return near(table.toArray(new String[0][]), req, null);
	}

	JSONObject sharedNear(JSONObject req) throws JSONException {
		List<String[]> table = new ArrayList<>();
		for (Row v : values.values())
			if (fieldTypes.getOrDefault(v.value.optInt("app_field_id"), 0) == 50 && v.sample != null && samples.containsKey(v.sample)
					&& shared.contains(samples.get(v.sample).collection) && v.value.has("text_value")) {
				double[] ll = latLng(v.value.getString("text_value"));
				table.add(new String[] { "", "Sample " + samples.get(v.sample).postfix, "" + ll[0], "" + ll[1] });
			}
		return near(table.toArray(new String[0][]), req, null);
	}

	// {lat, lng, condition, icon, temp C, humidity, wind direction, wind km/h}
	static final String[][] OBSERVATIONS = { { "47.50", "19.04", "Partly Cloudy", "ic_weather_partly_cloudy", "18", "60", "NW", "12" },
			{ "51.51", "-0.13", "Rain", "ic_weather_rain", "11", "85", "SW", "20" },
			{ "40.71", "-74.01", "Sunny", "ic_weather_sunny", "24", "40", "S", "8" } };

	/**
	 * Reports whichever of the three fixed observations lies nearest, so any point on Earth gets
	 * one of these three reports, unchanged over time. A weather service reports current
	 * conditions at the point itself.
	 */
	static JSONObject weather(double lat, double lng) throws JSONException {
		String[] best = OBSERVATIONS[0];
		for (String[] o : OBSERVATIONS)
			if (distance(lat, lng, Double.parseDouble(o[0]), Double.parseDouble(o[1])) < distance(lat, lng, Double.parseDouble(best[0]),
					Double.parseDouble(best[1])))
				best = o;
		return new JSONObject().put("weather", new JSONObject().put("condition", best[2]).put("icon", best[3]).put("temp_c", Double.parseDouble(best[4]))
				.put("temp_unit", "celsius").put("humidity", Double.parseDouble(best[5])).put("wind_direction", best[6])
				.put("wind_speed_kmph", Double.parseDouble(best[7])).put("wind_speed_unit", "kmph"));
	}

	/** Reads the image with tesseract: the uploaded file, or the stored file of a field value. */
	JSONObject ocr(JSONObject req, Part file) throws Exception {
		byte[] image = file == null ? null : file.data;
		if (image == null) {
			synchronized (this) {
				Row v = values.get(req.optLong("field_value_id"));
				String text = v == null ? null : v.value.optString("text_value", null);
				if (text != null) {
					String path = text;
					try {
						path = new JSONObject(text).optString("path");
					} catch (JSONException e) {
						// a bare path
					}
					image = files.get(path);
				}
			}
			if (image == null)
				return new JSONObject().put("success", false);
		}
		File in = File.createTempFile("ocr", ".jpg");
		try {
			Files.write(in.toPath(), image);
			Process p = new ProcessBuilder("tesseract", in.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (p.waitFor() != 0 || text.isEmpty())
				throw new Refusal(INVALID, "Text not recognized.");
			return new JSONObject().put("success", true).put("ocr", text);
		} finally {
			in.delete();
		}
	}

	// ---------------------------------------------------------------- geo articles

	// {id, title, lat, lng}
	static final String[][] GEO_ARTICLES = { { "101", "St. Anne Church", "47.5005", "19.0390" }, { "102", "City Park", "47.5140", "19.0830" },
			{ "103", "Chain Bridge", "47.4989", "19.0436" } };

	/**
	 * Three fixed landmarks stand in for the geo article service's results. Each article's
	 * mobileurl and url lead back to a short page on this server rather than to the article
	 * itself.
	 */
	void wikilocation(HttpExchange x, String path, Map<String, String> q) throws Exception {
		if (path.startsWith("/wikilocation/page/")) {
			String id = path.substring("/wikilocation/page/".length());
			for (String[] a : GEO_ARTICLES)
				if (a[0].equals(id)) {
					sendHtml(x, a[1], "<p>" + esc(a[1]) + " is at " + a[2] + ", " + a[3] + ".</p>");
					return;
				}
			send(x, 404, "text/plain", new byte[0]);
			return;
		}
		double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "50"));
		JSONArray list = new JSONArray();
		int n = 0;
		for (String[] a : GEO_ARTICLES) {
			double d = distance(lat, lng, Double.parseDouble(a[2]), Double.parseDouble(a[3]));
			if (d <= Double.parseDouble(q.getOrDefault("radius", "10000")) && n++ >= offset && list.length() < limit)
				list.put(new JSONObject().put("id", Long.parseLong(a[0])).put("type", "landmark").put("distance", Math.round(d) + "m").put("title", a[1])
						.put("mobileurl", base() + "wikilocation/page/" + a[0]).put("url", base() + "wikilocation/page/" + a[0])
						.put("lat", Double.parseDouble(a[2])).put("lng", Double.parseDouble(a[3])));
		}
		send(x, 200, "application/json", new JSONObject().put("articles", list).toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- grave site pages

	// {id, first, last, birth year, death year, cemetery, city}: a few graves and a large family
	static final List<String[]> GRAVES = new ArrayList<>();
	static {
		// Grave searches reach only these 47 records, not the grave site's own.
		GRAVES.add(new String[] { "1001", "John", "Smithson", "1870", "1945", "Riverside Cemetery", "Dayton, Ohio, USA" });
		GRAVES.add(new String[] { "1002", "Anna", "Kovacs", "1901", "1988", "Farkasret Cemetery", "Budapest, Hungary" });
		String[] first = { "John", "Mary", "James", "Anne", "William", "Sarah", "Thomas", "Jane", "George" };
		for (int i = 0; i < 45; i++)
			GRAVES.add(new String[] { "" + (2000 + i), first[i % first.length], "Smith", "" + (1800 + i), "" + (1870 + i),
					"Oak Hill Cemetery", "Springfield, Illinois, USA" });
	}
	static final int GRAVE_PAGE = 40;

	void graveSite(HttpExchange x, Map<String, String> q) throws IOException {
		String page = q.get("page");
		if ("gsr".equals(page)) {
			String first = q.getOrDefault("GSfn", "").toLowerCase(), last = q.getOrDefault("GSln", "").toLowerCase();
			boolean partial = "1".equals(q.get("GSpartial"));
			List<String[]> hits = new ArrayList<>();
			for (String[] g : GRAVES)
				if ((first.isEmpty() || g[1].toLowerCase().equals(first)) && (last.isEmpty()
						|| (partial ? g[2].toLowerCase().startsWith(last) : g[2].toLowerCase().equals(last)))
						&& (q.getOrDefault("GSby", "").isEmpty() || g[3].equals(q.get("GSby")))
						&& (q.getOrDefault("GSdy", "").isEmpty() || g[4].equals(q.get("GSdy"))))
					hits.add(g);
			int from = Integer.parseInt(q.getOrDefault("GSsr", "1")) - 1;
			StringBuilder b = new StringBuilder("<p>Search for graves</p><table>");
			for (int i = from; i < Math.min(hits.size(), from + GRAVE_PAGE); i++) {
				String[] g = hits.get(i);
				b.append("<tr><td><a href=\"fg.cgi?page=gr&GRid=").append(g[0]).append("&df=all&\">").append(g[1]).append(' ').append(g[2])
						.append("</a><br><FONT class=\"minus1\">b. ").append(g[3]).append(", d. ").append(g[4])
						.append("</FONT></td><td><FONT class=\"minus1\"><A HREF=\"fg.cgi?page=cr\">").append(g[5]).append("</A><br>").append(g[6])
						.append("</FONT></td></tr>");
			}
			b.append("</table>");
			if (hits.size() > from + GRAVE_PAGE)
				b.append("<img src=\"/icons2/rightArrowTall.gif\">");
			sendHtml(x, "Search results", b + "<p>Search for more</p>");
			return;
		}
		for (String[] g : GRAVES)
			if (g[0].equals(q.get("GRid"))) {
				if ("pv".equals(page))
					sendHtml(x, "Photos", "<td class='thumbSel' ><img src=\"http://www.findagrave.com/photos/" + g[0] + "_thumb.jpg\" width=60></td>"
							+ "<td align=center class='gr'><img src=\"http://www.findagrave.com/photos/" + g[0] + ".jpg\"></td>");
				else
					sendHtml(x, g[1] + " " + g[2], "<font size=2 class=\"plus2\"><B>" + g[1] + " " + g[2]
							+ "</B></font><table><tr><td>Birth:&nbsp;</td><td valign=top  align=left>" + g[3] + "</td></tr><tr><td>Death:&nbsp;</td>"
							+ "<td valign=top align=left>" + g[4] + "</td></tr></table>Burial:<br>" + g[5] + ", " + g[6] + "<br>Created by: records");
				return;
			}
		if (x.getRequestURI().getPath().startsWith("/photos/")) {
			boolean thumb = x.getRequestURI().getPath().contains("_thumb");
			// Every photo and thumbnail is the same solid-coloured picture, 300×400 or 60×80,
			// where the grave site serves uploaded photographs.
			send(x, 200, "image/jpeg", jpeg(solid(thumb ? 60 : 300, thumb ? 80 : 400, 0x6080a0)));
			return;
		}
		sendHtml(x, "Not found", "<p>No such record.</p>");
	}

	static BufferedImage solid(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	// ---------------------------------------------------------------- YouTube lists and thumbnails

	// {user, video id, title}
	static final String[][] VIDEOS = { { "fieldteam", "aB3dE5fG7hI", "Survey of the north meadow" }, { "fieldteam", "kL9mN1oP3qR", "Sampling the creek" } };

	void youtube(HttpExchange x, String host, String path) throws IOException {
		if (host.startsWith("img.")) {
			// Every request on an img. host gets the same 120×90 solid image, whatever video it
			// names, unlike YouTube's per-video thumbnails.
			send(x, 200, "image/jpeg", jpeg(solid(120, 90, 0xc04040)));
			return;
		}
		String user = path.replaceAll(".*/users/([^/]+)/uploads.*", "$1");
		StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'>");
		boolean found = false;
		for (String[] v : VIDEOS)
			if (v[0].equalsIgnoreCase(user)) {
				found = true;
				feed.append("<entry><id>tag:youtube.com,2008:video:").append(v[1]).append("</id><title>").append(esc(v[2])).append("</title></entry>");
			}
		// Only the users and videos listed in VIDEOS exist here; any other user gets a 404 instead
		// of their uploads.
		if (!found) {
			send(x, 404, "text/plain", "User not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(x, 200, "application/atom+xml", (feed + "</feed>").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- chat

	JSONObject channelJson(Channel c, long member) throws JSONException {
		return new JSONObject().put("id", c.id).put("name", c.name).put("logo", c.logo == null ? JSONObject.NULL : c.logo)
				.put("is_public", c.isPublic ? 1 : 0).put("description", c.description == null ? "" : c.description)
				.put("is_joined", c.members.contains(member) ? 1 : 0).put("is_join_requested", c.requests.contains(member) ? 1 : 0)
				.put("is_owner", c.owner == member ? 1 : 0).put("member_count", c.members.size());
	}

	Channel channel(JSONObject req) throws Refusal {
		Channel c = channels.get(req.optInt("share_group_id"));
		if (c == null)
			throw new Refusal(ACCESS_DENIED, "No such group.");
		return c;
	}

	Channel owned(JSONObject req, Member m) throws Refusal {
		Channel c = channel(req);
		if (c.owner != m.id)
			throw new Refusal(ACCESS_DENIED, "Only the group's owner may do this.");
		return c;
	}

	void membershipChanged() {
		for (ChatSession s : chatSessions.values())
			s.channelsChanged = true;
		notifyAll();
	}

	Profile sharingProfile(Channel c, long profileId, Member m) throws Refusal {
		Profile p = profiles.get(profileId);
		if (p == null || p.memberId == null || !c.members.contains(p.memberId) || !c.members.contains(m.id))
			throw new Refusal(ACCESS_DENIED, "You don't share this group.");
		return p;
	}

	JSONObject chatAction(Profile p, Member m, String action, JSONObject req, Map<String, Part> fileParts) throws Exception {
		JSONObject reply = new JSONObject();
		switch (action) {
		case "chat_create_channel":
		case "chat_edit_channel": {
			if (req.optString("name").length() < 4)
				throw new Refusal(INVALID, "The name must be at least 4 characters long.");
			Channel c;
			if (action.equals("chat_create_channel")) {
				c = new Channel();
				c.id = (int) nextId++;
				c.owner = m.id;
				c.created = now();
				c.members.add(m.id);
				channels.put(c.id, c);
				membershipChanged();
			} else
				c = owned(req, m);
			c.name = req.getString("name");
			c.description = req.optString("description");
			c.isPublic = req.optInt("is_public", req.optBoolean("is_public") ? 1 : 0) != 0;
			return reply.put("id", c.id);
		}
		case "chat_delete_channel":
			channels.remove(owned(req, m).id);
			membershipChanged();
			return reply.put("id", req.getInt("share_group_id"));
		case "chat_channelinfo":
			return reply.put("channel", channelJson(channel(req), m.id));
		case "chat_join_channel": {
			Channel c = channel(req);
			if (c.isPublic)
				c.members.add(m.id);
			else if (!c.members.contains(m.id))
				c.requests.add(m.id);
			membershipChanged();
			return reply.put("channel", channelJson(c, m.id));
		}
		case "chat_cancel_join_request":
			channel(req).requests.remove(m.id);
			return reply.put("channel", channelJson(channel(req), m.id));
		case "chat_leave_channel":
			channel(req).members.remove(m.id);
			membershipChanged();
			return reply.put("channel", channelJson(channel(req), m.id));
		case "chat_channel_get_members":
		case "chat_channel_get_requests": {
			Channel c = action.endsWith("members") ? channel(req) : owned(req, m);
			JSONArray list = new JSONArray();
			for (long id : action.endsWith("members") ? c.members : c.requests)
				list.put(new JSONObject().put("id", id).put("name", members.get(id).name).put("profile_image",
						members.get(id).profileImage == null ? JSONObject.NULL : members.get(id).profileImage));
			return reply.put("members", list);
		}
		case "chat_kick_off_member":
		case "chat_accept_join_request":
		case "chat_decline_join_request": {
			Channel c = owned(req, m);
			long member = req.getLong("member_id");
			c.members.remove(member);
			if (c.requests.remove(member) && action.equals("chat_accept_join_request"))
				c.members.add(member);
			membershipChanged();
			return reply;
		}
		case "chat_search_channels": {
			JSONArray hits = new JSONArray();
			String name = req.optString("name").toLowerCase();
			for (Channel c : channels.values())
				if (req.optInt("owner_id") == -1 ? c.owner == m.id : name.length() >= 4 && c.name.toLowerCase().contains(name))
					hits.put(channelJson(c, m.id));
			return reply.put("hits", hits);
		}
		case "chat_upload_channel_logo":
			owned(req, m).logo = store(m, "logos/" + req.getString("share_group_id") + "_" + UUID.randomUUID() + ".jpg", fileParts.get("logo").data);
			return reply;
		case "chat_locate_device": {
			Profile d = sharingProfile(channel(req), req.getLong("device_id"), m);
			if (d.lastLoc == null)
				return reply.put("device_location", JSONObject.NULL);
			double[] ll = latLng(d.lastLoc);
			return reply.put("device_location", new JSONObject().put("last_loc_lat", (int) (ll[0] * 1e6)).put("last_loc_long", (int) (ll[1] * 1e6))
					.put("location", d.lastLoc).put("last_loc_when", d.track.get(d.track.size() - 1)[0]));
		}
		case "chat_get_shared_profile_positions": {
			Channel c = channel(req);
			JSONArray items = new JSONArray();
			int lat = req.getInt("latitude_e6"), lng = req.getInt("longitude_e6"), dLat = req.getInt("latitude_span_e6") / 2,
					dLng = req.getInt("longitude_span_e6") / 2;
			for (Profile o : profiles.values())
				if (o.memberId != null && c.members.contains(o.memberId) && c.members.contains(m.id) && o.lastLoc != null) {
					double[] ll = latLng(o.lastLoc);
					int a = (int) (ll[0] * 1e6), b = (int) (ll[1] * 1e6);
					if (Math.abs(a - lat) <= dLat && Math.abs(b - lng) <= dLng) {
						Member om = members.get(o.memberId);
						items.put(new JSONObject().put("last_loc_lat", a).put("last_loc_long", b).put("name", om.name).put("loginname", om.loginname)
								.put("member_id", om.id).put("profile_id", o.id).put("profile_image", om.profileImage == null ? JSONObject.NULL : om.profileImage)
								.put("last_loc", o.lastLoc));
					}
				}
			return reply.put("items", items);
		}
		case "chat_track_device": {
			Profile d = sharingProfile(channel(req), req.getLong("device_id"), m);
			JSONArray track = new JSONArray();
			for (String[] t : d.track)
				if (t[0].compareTo(req.optString("mindate", "")) >= 0 && t[0].compareTo(req.optString("maxdate", "9999")) <= 0)
					track.put(new JSONObject().put("loc", t[1]));
			return reply.put("device_track", track.length() == 0 ? JSONObject.NULL : track);
		}
		}
		throw new Refusal(INVALID, "Unknown action: " + action);
	}

	/** The chat API: login, sendmessage, poll (held until something arrives), getchannels. */
	JSONObject chat(JSONObject req) throws Exception {
		String action = req.optString("action");
		if (action.equals("login")) {
			synchronized (this) {
				Profile p = checkLogin(req, CHAT_LOGIN_FAILED);
				ChatSession s = new ChatSession();
				s.profile = p.id;
				s.member = p.memberId;
				s.cursor = messages.size();
				String sid = UUID.randomUUID().toString();
				chatSessions.put(sid, s);
				Member m = members.get(p.memberId);
				return new JSONObject().put("sid", sid).put("profile", new JSONObject().put("member_id", m.id).put("name", m.name));
			}
		}
		synchronized (this) {
			ChatSession s = chatSessions.get(req.optString("sid"));
			if (s == null)
				throw new Refusal(CHAT_UNAUTHORIZED, "Please log in again.");
			Profile p = profiles.get(s.profile);
			Member m = members.get(s.member);
			if (req.has("location") && !req.isNull("location")) {
				p.lastLoc = req.getString("location");
				p.track.add(new String[] { now(), p.lastLoc });
			}
			switch (action) {
			case "sendmessage": {
				Channel c = channels.get(req.getInt("channel"));
				if (c == null || !c.members.contains(m.id))
					throw new Refusal(ACCESS_DENIED, "You are not a member of this group.");
				messages.add(new JSONObject().put("id", messages.size() + 1).put("channel", c.id).put("profile_id", p.id).put("sender_id", m.id)
						.put("sender_name", m.name == null ? m.loginname : m.name).put("location", req.has("location") ? req.get("location") : JSONObject.NULL)
						.put("message", req.getString("message")).put("created", now())
						.put("profile_image", m.profileImage == null ? JSONObject.NULL : m.profileImage));
				notifyAll();
				return new JSONObject();
			}
			case "poll": {
				long until = java.time.Instant.now().toEpochMilli() + pollHoldMs;
				JSONArray out = new JSONArray();
				while (true) {
					for (; s.cursor < messages.size(); s.cursor++) {
						JSONObject msg = messages.get(s.cursor);
						Channel c = channels.get(msg.getInt("channel"));
						if (c != null && c.members.contains(m.id))
							out.put(msg);
					}
					if (s.channelsChanged) {
						s.channelsChanged = false;
						out.put(new JSONObject().put("channels_changed", 1));
					}
					long left = until - java.time.Instant.now().toEpochMilli();
					if (out.length() > 0 || left <= 0)
						return new JSONObject().put("messages", out);
					wait(left);
				}
			}
			case "getchannels": {
				JSONArray list = new JSONArray();
				for (Channel c : channels.values())
					if (c.members.contains(m.id))
						list.put(new JSONObject().put("id", c.id).put("name", c.name).put("logo", c.logo == null ? JSONObject.NULL : c.logo)
								.put("is_public", c.isPublic ? 1 : 0).put("is_owner", c.owner == m.id ? 1 : 0));
				return new JSONObject().put("channels", list);
			}
			}
		}
		throw new Refusal(INVALID, "Unknown action: " + action);
	}
}

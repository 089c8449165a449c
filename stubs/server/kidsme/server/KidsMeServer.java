/*
 * KidsMe 服务器的替身：供本地运行和测试使用，数据全部保存在内存中（启动时生成种子数据），
 * 每个请求都根据请求内容和当前数据计算应答。只依赖 JDK 17（com.sun.net.httpserver）。
 * 运行：java KidsMeServer.java [端口=8090] [版本号=1]
 */
package kidsme.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class KidsMeServer {
	//自定义活动、自定义助销工具每次所需积分
	public static final long CUSTOM_ACTIVITY_CREDIT = 500, CUSTOM_HELPSELL_CREDIT = 300;
	//各子栏目（childType）的名称和项目数
	private static final Object[][] TABS = { { 5, "亲子活动", 25 }, { 6, "节日活动", 4 }, { 7, "门店活动", 3 },
			{ 10, "培训课程", 5 }, { 11, "经营讲座", 3 }, { 12, "案例分享", 4 }, { 13, "宣传物料", 6 }, { 14, "陈列道具", 3 },
			{ 20, "服装", 3 }, { 21, "玩具", 3 }, { 22, "用品", 3 } };
	//需要POST的接口
	private static final Set<String> POST_CALLS = Set.of("login", "news", "newest_product", "hostest_product",
			"project_list", "exchange_project", "order_project", "get_client_information", "get_client_applyed_project",
			"get_client_uncomment_project", "get_client_list", "update_user_password", "custom_activity_credits",
			"custom_helpsell_credits", "custom_activity", "custom_helpsell", "get_client_project_detail",
			"submit_project_comment", "submit_project_reply", "upload_project_photos", "delete_project_photo");

	static final class User {
		String id, phone, password, isClient, name, parent, city, region;
		long credit, sellTarget, completedSale, purchaseCost;
	}

	static final class Project { String id, title, classify, text; int child; long credit; }

	//资讯、新品条目
	record Item(String id, String title, String text) { }

	//申请的金额、评论、回复（按用户）
	static final class Extra {
		String t1, t2;
		List<String[]> comments = new ArrayList<>();
		LinkedHashMap<String, String> replies = new LinkedHashMap<>();
	}

	record Photo(String id, String order, String type, byte[] data) { }

	record Reply(int code, String type, byte[] body) { }

	//已写好的JSON片段，不再加引号
	record Raw(String json) { }

	private final HttpServer server;
	private final ExecutorService pool;
	private final int version;
	private final byte[] apk;
	//所有申请（兑换、下单、自定义），按记录顺序；每条为只读Map
	public final List<Map<String, String>> applications = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Map<String, String>> byOrder = new HashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Project> projects = new LinkedHashMap<>();
	private final Map<String, List<Item>> items = new HashMap<>();
	private final Map<String, Extra> extras = new HashMap<>();
	private final Map<String, Photo> photos = new LinkedHashMap<>();
	private int nextOrder = 1, nextPhoto = 1;

	private KidsMeServer(int port, int version) throws IOException {
		this.version = version;
		this.apk = makeApk(version);
		seed();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/kidsme/", this::handle);
		server.start();
	}

	public static KidsMeServer start(int port, int version) throws IOException {
		return new KidsMeServer(port, version);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	//用户当前数据的副本（测试用）：id, phone, password, is_client, credit, name, parent
	public synchronized Map<String, String> user(String id) {
		User u = users.get(id);
		if (u == null)
			return null;
		return Map.of("id", u.id, "phone", u.phone, "password", u.password, "is_client", u.isClient,
				"credit", "" + u.credit, "name", u.name, "parent", u.parent);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		KidsMeServer s = start(port, version);
		System.out.println("KidsMe 替身服务器已启动: http://127.0.0.1:" + s.port() + "/kidsme/ (version " + version + ")");
	}

	// ---------- 种子数据 ----------
	private void seed() {
		addUser(1, "1", 5000, "王小明", "3", "广州市", "天河区", 100000, 65000, 42000);
		addUser(2, "2", 0, "李代理", "0", "深圳市", "福田区", 300000, 180000, 0);
		addUser(3, "3", 8000, "张营销", "0", "广州市", "越秀区", 500000, 320000, 0);
		String sur = "赵钱孙周吴郑冯陈褚卫蒋沈韩杨朱秦尤许何吕施孔曹严华";
		String[][] places = { { "广州市", "海珠区" }, { "深圳市", "南山区" }, { "佛山市", "禅城区" }, { "东莞市", "南城区" },
				{ "珠海市", "香洲区" }, { "中山市", "石岐区" } };
		for (int i = 4; i <= 28; i++) {
			String[] pl = places[i % places.length];
			addUser(i, "1", 1000 + i * 100, sur.charAt(i - 4) + (i % 2 == 0 ? "女士" : "先生"), i <= 25 ? "3" : "2",
					pl[0], pl[1], 50000 + i * 1000, 20000 + i * 700, 10000 + i * 300);
		}
		int id = 1;
		for (Object[] t : TABS) {
			for (int k = 1; k <= (Integer) t[2]; k++, id++) {
				Project p = new Project();
				p.id = "" + id;
				p.child = (Integer) t[0];
				p.title = t[1] + " " + k;
				p.classify = p.child <= 7 ? "1" : "2";
				p.credit = p.child >= 20 ? 0 : 100 + 50 * (id % 5);
				p.text = p.title + "：项目介绍，编号 " + id + "。";
				projects.put(p.id, p);
			}
		}
		String[][] kinds = { { "news", "KidsMe 资讯" }, { "newest", "最新童装" }, { "hottest", "热销童装" } };
		for (int k = 0; k < kinds.length; k++) {
			List<Item> list = new ArrayList<>();
			for (int i = 1; i <= 12; i++) {
				list.add(new Item("" + ((k + 1) * 100 + i), kinds[k][1] + " " + i, kinds[k][1] + " " + i + "：详细内容。"));
			}
			items.put(kinds[k][0], list);
		}
		//客户1的申请：已兑换有评论、下单待审、下单已审、兑换工具、下单工具、自定义活动
		String o1 = seedApp("1", "1", "2", "1", "1");
		seedApp("1", "26", "1", "2", "0");
		seedApp("1", "30", "1", "2", "1");
		seedApp("1", "45", "1", "1", "1");
		seedApp("1", "51", "1", "2", "0");
		recordCustom("1", true, form("user_id=1&purpose=六一亲子游园会&product_name=夏季童装&start_time=2015-6-1&end_time=2015-6-3"
				+ "&num=50&is_credit=1&count=1&per_credit=" + CUSTOM_ACTIVITY_CREDIT), "1", "1");
		//营销人员、代理名下客户的申请
		seedApp("4", "2", "1", "1", "1");
		seedApp("4", "33", "1", "2", "0");
		seedApp("5", "27", "2", "1", "1");
		seedApp("26", "46", "1", "1", "1");
		Extra e = extra(o1);
		e.t1 = "1200";
		e.t2 = "3500";
		e.comments.add(new String[] { "1", "AB", "C", "孩子们玩得很开心" });
		e.comments.add(new String[] { "2", "D", "", "希望多办几场" });
		e.replies.put("3", "感谢反馈，下次活动会提前通知");
		addPhoto(o1, "image/png", png("photo1"));
		addPhoto(o1, "image/png", png("photo2"));
	}

	private String seedApp(String user, String pid, String count, String from, String status) {
		Project p = projects.get(pid);
		return record(user, p, count, "" + p.credit, from, status, null);
	}

	private String addPhoto(String order, String type, byte[] data) {
		Photo ph = new Photo("" + nextPhoto++, order, type, data);
		photos.put(ph.id(), ph);
		return ph.id();
	}

	private void addUser(int id, String isClient, long credit, String name, String parent, String city, String region,
			long target, long sale, long cost) {
		User u = new User();
		u.id = "" + id;
		u.phone = String.format("138%08d", id);
		u.password = md5("123456");
		u.isClient = isClient;
		u.credit = credit;
		u.name = name;
		u.parent = parent;
		u.city = city;
		u.region = region;
		u.sellTarget = target;
		u.completedSale = sale;
		u.purchaseCost = cost;
		users.put(u.id, u);
	}

	//记录一条项目申请，返回order_id
	private String record(String user, Project p, String count, String per, String from, String status,
			Map<String, String> form) {
		Map<String, String> a = new LinkedHashMap<>();
		if (form != null)
			a.putAll(form);
		String order = "" + nextOrder++;
		a.put("order_id", order);
		a.put("user_id", user);
		a.put("project_id", p == null ? "0" : p.id);
		a.put("title", p == null ? null : p.title);
		a.put("per_credit", per);
		a.put("count", count);
		a.put("classify_flag", p == null ? form.get("classify_flag") : p.classify);
		a.put("from_flag", from);
		a.put("status_flag", status);
		Map<String, String> ro = Collections.unmodifiableMap(a);
		applications.add(ro);
		byOrder.put(order, ro);
		return order;
	}

	//记录自定义活动/助销工具申请（标题为null）
	private String recordCustom(String user, boolean activity, Map<String, String> form, String from, String status) {
		Map<String, String> f = new LinkedHashMap<>(form);
		f.put("classify_flag", activity ? "1" : "2");
		return record(user, null, activity ? form.get("count") : "1", form.get("per_credit"), from, status, f);
	}

	private Extra extra(String order) {
		return extras.computeIfAbsent(order, k -> new Extra());
	}

	// ---------- 请求分发 ----------
	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			r = route(ex);
		} catch (Exception e) {
			r = new Reply(500, "text/plain; charset=utf-8", ("500 " + e).getBytes(StandardCharsets.UTF_8));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", r.type());
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Content-Length", "" + r.body().length);
				ex.sendResponseHeaders(r.code(), -1);
			} else {
				ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
				ex.getResponseBody().write(r.body());
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/kidsme/".length());
		String host = host(ex);
		if (path.startsWith("pic/") && path.length() > 4)
			return new Reply(200, "image/png", png(path.substring(4)));
		if (path.startsWith("photo/")) {
			Photo ph;
			synchronized (this) {
				ph = photos.get(path.substring(6));
			}
			return ph == null ? notFound(path) : new Reply(200, ph.type(), ph.data());
		}
		if (path.startsWith("page/")) {
			String[] part = path.split("/");
			String html = part.length == 3 ? page(part[1], part[2]) : null;
			return html == null ? notFound(path) : new Reply(200, "text/html; charset=utf-8", utf8(html));
		}
		switch (path) {
		case "login_pic":
			return text(pic(host, "login"));
		case "index_pic": {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (int i = 1; i <= 3; i++)
				j.add(obj("pic", pic(host, "banner" + i)));
			return text(j.toString());
		}
		case "version":
			return text(obj("version", (long) version, "url", "http://" + host + "/kidsme/download/kidsme.apk"));
		case "download/kidsme.apk":
			return new Reply(200, "application/vnd.android.package-archive", apk);
		}
		if (!POST_CALLS.contains(path))
			return notFound(path);
		if (!"POST".equals(ex.getRequestMethod()))
			return new Reply(405, "text/plain; charset=utf-8", utf8("405 请用POST: /kidsme/" + path));
		if (path.equals("upload_project_photos"))
			return text(upload(ex));
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String out;
		synchronized (this) {
			out = switch (path) {
			case "login" -> login(p);
			case "news" -> itemPage("news", "title", p, host);
			case "newest_product" -> itemPage("newest", "name", p, host);
			case "hostest_product" -> itemPage("hottest", "name", p, host);
			case "project_list" -> projectList(p, host);
			case "exchange_project" -> exchange(p);
			case "order_project" -> order(p);
			case "get_client_information" -> information(p);
			case "get_client_applyed_project" -> applied(p, false);
			case "get_client_uncomment_project" -> applied(p, true);
			case "get_client_list" -> clientList(p);
			case "update_user_password" -> password(p);
			case "custom_activity_credits" -> customCredits(p, true);
			case "custom_helpsell_credits" -> customCredits(p, false);
			case "custom_activity" -> custom(p, true);
			case "custom_helpsell" -> custom(p, false);
			case "get_client_project_detail" -> detail(p, host);
			case "submit_project_comment" -> comment(p);
			case "submit_project_reply" -> reply(p);
			default -> deletePhoto(p);
			};
		}
		return text(out);
	}

	// ---------- 各接口 ----------
	private String login(Map<String, String> p) {
		for (User u : users.values())
			if (u.phone.equals(p.get("phone")))
				return u.password.equalsIgnoreCase(p.getOrDefault("password", ""))
						? u.id + "," + u.isClient + "," + u.credit + "," + u.phone + "," + u.name
						: "-1";
		return "-1";
	}

	//资讯/新品：top为前3条，bottom为当前页
	private String itemPage(String kind, String nameKey, Map<String, String> p, String host) {
		List<Item> list = items.get(kind);
		StringJoiner top = new StringJoiner(",", "[", "]"), bottom = new StringJoiner(",", "[", "]");
		for (Item it : list.subList(0, Math.min(3, list.size())))
			top.add(itemJson(kind, nameKey, it, host));
		for (Item it : slice(list, num(p.get("page"), 0), num(p.get("page_num"), 20)))
			bottom.add(itemJson(kind, nameKey, it, host));
		return obj("top", new Raw(top.toString()), "bottom", new Raw(bottom.toString()));
	}

	private String itemJson(String kind, String nameKey, Item it, String host) {
		String base = kind + "_" + it.id();
		return obj("id", it.id(), nameKey, it.title(), "small_pic", pic(host, base + "_s"), "big_pic", bigPic(host, base),
				"content", "http://" + host + "/kidsme/page/" + kind + "/" + it.id());
	}

	private String projectList(Map<String, String> p, String host) {
		int child = (int) num(p.get("type"), -1);
		List<Project> list = new ArrayList<>();
		for (Project pr : projects.values())
			if (pr.child == child)
				list.add(pr);
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Project pr : slice(list, num(p.get("page"), 0), num(p.get("page_num"), 20))) {
			String base = "project_" + pr.id;
			j.add(obj("id", pr.id, "title", pr.title, "small_pic", pic(host, base + "_s"), "big_pic", bigPic(host, base),
					"credit", "" + pr.credit, "vip1_credit", "" + pr.credit * 9 / 10, "vip2_credit",
					"" + pr.credit * 8 / 10, "content", "http://" + host + "/kidsme/page/project/" + pr.id));
		}
		return j.toString();
	}

	//积分兑换：扣积分并记录
	private String exchange(Map<String, String> p) {
		User u = users.get(p.get("user_id"));
		Project pr = projects.get(p.get("project_id"));
		long count = num(p.get("count"), -1), per = num(p.get("per_credit"), -1);
		if (u == null || pr == null || count < 1 || per < 0 || cost(count, per) > u.credit)
			return "-1";
		u.credit -= count * per;
		record(u.id, pr, "" + count, "" + per, "1", "1", null);
		return "1";
	}

	private String order(Map<String, String> p) {
		User u = users.get(p.get("user_id"));
		Project pr = projects.get(p.get("project_id"));
		if (u == null || pr == null)
			return "-1";
		record(u.id, pr, "1", "" + pr.credit, "2", "0", null);
		return "1";
	}

	private String information(Map<String, String> p) {
		User u = users.get(p.get("member_id"));
		if (u == null)
			return "-1";
		long used = 0, uncomment = 0;
		List<Map<String, String>> mine = appsOf(u.id);
		for (Map<String, String> a : mine) {
			if ("1".equals(a.get("from_flag")))
				used += num(a.get("count"), 0) * num(a.get("per_credit"), 0);
			if (uncommented(a))
				uncomment++;
		}
		return obj("current_credit", u.credit, "used_credit", used, "sell_target", u.sellTarget, "completed_sale",
				u.completedSale, "purchase_cost", u.purchaseCost, "applied_project", (long) mine.size(),
				"uncomment_project", uncomment);
	}

	private String applied(Map<String, String> p, boolean onlyUncommented) {
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (Map<String, String> a : appsOf(p.get("member_id")))
			if (!onlyUncommented || uncommented(a))
				j.add(obj("project_id", a.get("project_id"), "title", a.get("title"), "per_credit", a.get("per_credit"),
						"classify_flag", a.get("classify_flag"), "from_flag", a.get("from_flag"), "status_flag",
						a.get("status_flag"), "order_id", a.get("order_id")));
		return j.toString();
	}

	private String clientList(Map<String, String> p) {
		String member = p.getOrDefault("member_id", "");
		List<User> list = new ArrayList<>();
		for (User u : users.values())
			if (u.parent.equals(member))
				list.add(u);
		StringJoiner j = new StringJoiner(",", "[", "]");
		for (User u : slice(list, num(p.get("page"), 0), num(p.get("count_per_page"), 20)))
			j.add(obj("id", u.id, "user_id", u.id, "parent_user", u.parent, "user_name", u.name, "is_client", u.isClient,
					"applied_project", (long) appsOf(u.id).size(), "parent_city", u.city, "reg_name", u.region));
		return j.toString();
	}

	private String password(Map<String, String> p) {
		User u = users.get(p.get("member_id"));
		String np = p.getOrDefault("new_password", "").trim();
		if (u == null)
			return "-2";
		if (!u.password.equalsIgnoreCase(p.getOrDefault("curr_password", "")))
			return "-1";
		if (np.isEmpty())
			return "-2";
		u.password = np.toLowerCase(Locale.ROOT);
		return "1";
	}

	private String customCredits(Map<String, String> p, boolean activity) {
		User u = users.get(p.get("user_id"));
		if (u == null)
			return "-1";
		long n = 0;
		for (Map<String, String> a : appsOf(u.id))
			if (a.get("title") == null && a.get("classify_flag").equals(activity ? "1" : "2"))
				n++;
		return obj("count", n, "credit", activity ? CUSTOM_ACTIVITY_CREDIT : CUSTOM_HELPSELL_CREDIT);
	}

	//自定义活动/助销工具：is_credit 1积分兑换，2下单
	private String custom(Map<String, String> p, boolean activity) {
		User u = users.get(p.get("user_id"));
		if (u == null)
			return "-1";
		LocalDate s = date(p.get("start_time")), e = date(p.get("end_time"));
		if (s == null || e == null || e.isBefore(s))
			return "-2";
		String mark = p.get("is_credit");
		if ("1".equals(mark)) {
			long count = activity ? num(p.get("count"), -1) : 1, per = num(p.get("per_credit"), -1);
			if (count < 1 || per < 0 || cost(count, per) > u.credit)
				return "-1";
			u.credit -= count * per;
			recordCustom(u.id, activity, p, "1", "1");
			return "1";
		}
		if ("2".equals(mark)) {
			recordCustom(u.id, activity, p, "2", "0");
			return "1";
		}
		return "-1";
	}

	private String detail(Map<String, String> p, String host) {
		String order = p.get("id");
		if (order == null || !byOrder.containsKey(order))
			return "-1";
		Extra e = extras.getOrDefault(order, new Extra());
		StringJoiner pics = new StringJoiner(",", "[", "]"), cs = new StringJoiner(",", "[", "]"),
				rs = new StringJoiner(",", "[", "]");
		for (Photo ph : photos.values())
			if (ph.order().equals(order))
				pics.add(obj("id", ph.id(), "pic", "http://" + host + "/kidsme/photo/" + ph.id()));
		for (String[] c : e.comments)
			cs.add(obj("comment_sn", c[0], "satisfied_options", c[1], "unsatisfied_options", c[2], "item_comment", c[3]));
		for (Map.Entry<String, String> r : e.replies.entrySet()) {
			User u = users.get(r.getKey());
			rs.add(obj("user_id", r.getKey(), "user_name", u == null ? "" : u.name, "reply_content", r.getValue()));
		}
		return obj("t1", e.t1, "t2", e.t2, "pics", new Raw(pics.toString()), "comment", new Raw(cs.toString()), "reply",
				new Raw(rs.toString()));
	}

	//评论内容：1,AB,C,文字@2,D,,文字2
	private String comment(Map<String, String> p) {
		String order = p.get("id"), content = p.get("comment_content");
		if (order == null || !byOrder.containsKey(order) || content == null || content.isEmpty())
			return "-1";
		List<String[]> list = new ArrayList<>();
		for (String item : content.split("@")) {
			String[] c = item.split(",", 4);
			if (c.length != 4 || !c[0].trim().matches("\\d+"))
				return "-1";
			c[0] = c[0].trim();
			list.add(c);
		}
		Extra e = extra(order);
		e.comments = list;
		e.t1 = p.get("t1");
		e.t2 = p.get("t2");
		return "1";
	}

	private String reply(Map<String, String> p) {
		String order = p.get("id"), content = p.get("reply_content");
		User u = users.get(p.get("member_id"));
		if (order == null || !byOrder.containsKey(order) || u == null || content == null)
			return "-1";
		extra(order).replies.put(u.id, content);
		return "1";
	}

	private String deletePhoto(Map<String, String> p) {
		String id = p.get("id");
		return id != null && photos.remove(id) != null ? "1" : "-1";
	}

	//解析multipart：一个文件部分及id、is_credit文本部分
	private String upload(HttpExchange ex) throws IOException {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		Matcher bm = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(ct == null ? "" : ct);
		if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find())
			return "-1";
		String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		String type = null;
		int pos = indexOf(body, first, 0);
		if (pos < 0)
			return "-1";
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
			int next = indexOf(body, delim, start);
			int hdrEnd = indexOf(body, crlf2, start);
			if (start < 2 || next < 0 || hdrEnd < 0 || hdrEnd > next)
				break;
			String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, hdrEnd + 4, next);
			String name = attr(headers, "name"), filename = attr(headers, "filename");
			if (filename != null) {
				if (file == null && !filename.isEmpty()) {
					file = data;
					Matcher tm = Pattern.compile("(?im)^content-type:\\s*([^\\s;]+)").matcher(headers);
					type = tm.find() ? tm.group(1) : "image/jpeg";
				}
			} else if (name != null)
				fields.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next + delim.length;
		}
		synchronized (this) {
			String order = fields.get("id");
			if (file == null || order == null || !byOrder.containsKey(order))
				return "-1";
			return addPhoto(order, type, file);
		}
	}

	//内容页：/kidsme/page/<kind>/<id>
	private synchronized String page(String kind, String id) {
		String title = null, text = null;
		if (kind.equals("project") && projects.containsKey(id)) {
			title = projects.get(id).title;
			text = projects.get(id).text;
		} else if (items.containsKey(kind)) {
			for (Item it : items.get(kind))
				if (it.id().equals(id)) {
					title = it.title();
					text = it.text();
				}
		}
		if (title == null)
			return null;
		String t = html(title);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t
				+ "</h1><p>" + html(text) + "</p></body></html>";
	}

	// ---------- 工具方法 ----------
	private List<Map<String, String>> appsOf(String user) {
		List<Map<String, String>> list = new ArrayList<>();
		synchronized (applications) {
			for (Map<String, String> a : applications)
				if (a.get("user_id").equals(user))
					list.add(a);
		}
		return list;
	}

	//可评论（活动类，已兑换或已审核）且尚未评论
	private boolean uncommented(Map<String, String> a) {
		Extra e = extras.get(a.get("order_id"));
		return "1".equals(a.get("classify_flag")) && ("1".equals(a.get("from_flag")) || "1".equals(a.get("status_flag")))
				&& (e == null || e.comments.isEmpty());
	}

	private static <T> List<T> slice(List<T> list, long page, long size) {
		if (page < 0 || size <= 0 || page * size >= list.size())
			return List.of();
		int from = (int) (page * size);
		return list.subList(from, (int) Math.min(list.size(), from + size));
	}

	private static long num(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	//所需积分，溢出时按无限大
	private static long cost(long count, long per) {
		try {
			return Math.multiplyExact(count, per);
		} catch (ArithmeticException e) {
			return Long.MAX_VALUE;
		}
	}

	//日期格式 yyyy-M-d，无效时返回null
	private static LocalDate date(String s) {
		if (s == null || !s.trim().matches("\\d{1,4}-\\d{1,2}-\\d{1,2}"))
			return null;
		String[] d = s.trim().split("-");
		try {
			return LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String attr(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	//请求的Host，只保留小写字母、数字和 _-:.
	private String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null || h.isBlank())
			h = "127.0.0.1:" + port();
		return h.toLowerCase(Locale.ROOT).replaceAll("[^0-9a-z_\\-:.]", "");
	}

	private static String pic(String host, String name) {
		return "http://" + host + "/kidsme/pic/" + name + ".png";
	}

	//big_pic：以字符串存放的图片数组
	private static String bigPic(String host, String base) {
		return "[" + obj("pic", pic(host, base + "_a")) + "," + obj("pic", pic(host, base + "_b")) + "]";
	}

	//紧凑JSON对象：键值交替，值可为String、Long、Raw或null
	private static String obj(Object... kv) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			j.add(q((String) kv[i]) + ":" + (v instanceof Raw r ? r.json() : v instanceof Long ? v.toString() : q((String) v)));
		}
		return j.toString();
	}

	private static String q(String s) {
		if (s == null)
			return "null";
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"' -> b.append("\\\"");
			case '\\' -> b.append("\\\\");
			case '/' -> b.append("\\/");
			case '\n' -> b.append("\\n");
			case '\r' -> b.append("\\r");
			case '\t' -> b.append("\\t");
			default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		return b.append('"').toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static Reply text(String s) {
		boolean json = s.startsWith("{") || s.startsWith("[");
		return new Reply(200, (json ? "application/json" : "text/plain") + "; charset=utf-8", utf8(s));
	}

	private static Reply notFound(String path) {
		return new Reply(404, "text/plain; charset=utf-8", utf8("404 未找到: /kidsme/" + path));
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(utf8(s)))
				b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	//占位图片：200x150纯色PNG，颜色按名称区分
	private static byte[] png(String name) {
		BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		int[] color = new int[200 * 150];
		Arrays.fill(color, Color.HSBtoRGB(((name.hashCode() * 0x9e3779b9) >>> 24) / 256f, 0.4f, 0.9f));
		img.setRGB(0, 0, 200, 150, color, 0, 200);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	//占位安装包：含一个文本条目的zip
	private static byte[] makeApk(int version) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write(utf8("KidsMe 占位安装包，version " + version));
			zip.closeEntry();
		}
		return out.toByteArray();
	}
}

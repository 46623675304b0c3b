// Stands in for the product's backend (the consumer server behind Config.AppSDK's URLs, which can't be had):
// a small HTTP server on the JDK's com.sun.net.httpserver answering every URLMapper URL with a
// NetworkResponseObject computed from its in-memory state, seeded from backend-seed.json.
package com.dorvenia.backend;

import com.google.gson.Gson;
import com.melnotro.sdk.android.model.URLMapper;
import com.melnotro.sdk.android.model.data.App;
import com.melnotro.sdk.android.model.data.AppAuthResponse;
import com.melnotro.sdk.android.model.data.AuthInfo;
import com.melnotro.sdk.android.model.data.AvailableUnit;
import com.melnotro.sdk.android.model.data.Balance;
import com.melnotro.sdk.android.model.data.ConsumeEvent;
import com.melnotro.sdk.android.model.data.Context;
import com.melnotro.sdk.android.model.data.NetworkRequestObject;
import com.melnotro.sdk.android.model.data.NetworkResponseObject;
import com.melnotro.sdk.android.model.data.PayinSku;
import com.melnotro.sdk.android.model.data.Plan;
import com.melnotro.sdk.android.model.data.Product;
import com.melnotro.sdk.android.model.data.Transaction;
import com.melnotro.sdk.android.model.data.TransactionQuery;
import com.melnotro.sdk.android.model.data.UsageAppTransactions;
import com.melnotro.sdk.android.model.data.UsageSummary;
import com.melnotro.sdk.android.model.data.UsageTransaction;
import com.melnotro.sdk.android.model.data.UserProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class BackendServer {

	private static final int FREE_UNITS = Integer.MAX_VALUE;
	private static final long DAY = 24L * 3600 * 1000;

	private final Gson gson = new Gson();
	private final Map<String, Integer> paths = new HashMap<String, Integer>();
	private HttpServer server;
	private Seed seed;
	private State state;

	// ---------------------------------------------------------------- seed (backend-seed.json)

	public static class Seed {
		public Companion companion;
		public List<SeedApp> apps;
		public List<PayinSku> payinSkus;
	}

	public static class Companion {
		public String packageName, certificate, fingerprint;
	}

	/** A registered app: the App the lists show plus its keys, top-pick tags and products. */
	public static class SeedApp extends App {
		public String key, appKeyDigest, publicKey, privateKey;
		public List<String> topPicks;
		public List<SeedProduct> products;
	}

	public static class SeedProduct extends Product {
		public List<SeedPlan> plans;
	}

	/** A plan; a trial lasts days from its subscription. */
	public static class SeedPlan extends Plan {
		public int days;
	}

	// ---------------------------------------------------------------- state

	public static class State {
		public final Map<String, User> users = new LinkedHashMap<String, User>();
		public final Map<String, User> sessions = new HashMap<String, User>();
	}

	public static class User {
		public String email, password, mode;
		public UserProfile profile;
		/** Kitty balance per payin id; 0 (unpaid) until a top-up. */
		public final Map<String, Float> kitty = new LinkedHashMap<String, Float>();
		/** Every plan ever subscribed; an unsubscribed one keeps its start and use. */
		public final List<Sub> subs = new ArrayList<Sub>();
		public final List<Usage> usage = new ArrayList<Usage>();
		public final Set<String> transactionIds = new HashSet<String>();
		public long lastUpdate;
	}

	public static class Sub {
		public SeedApp app;
		public SeedPlan plan;
		public boolean active = true;
		public long start = System.currentTimeMillis(), used;

		public long remaining() {
			if (plan.isTrial() && System.currentTimeMillis() > start + plan.days * DAY) {
				return 0;
			}
			return Math.max(0, plan.getUnits() - used);
		}
	}

	public static class Usage {
		public String developerId, appId, productId;
		public long units, time;
		public float charge;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	// ---------------------------------------------------------------- server

	/** Starts on 127.0.0.1 and the given port (0: a free one). */
	public void start(int port) throws Exception {
		for (int n : new int[] { 1, 2, 3, 4, 5, 6, 7, 10, 14, 15, 16, 30, 31, 32, 33, 34, 35 }) {
			paths.put(new URL(URLMapper.getURL(n)).getPath(), n);
		}
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Forgets every account, session, subscription, balance and usage: back to the seed. */
	public synchronized void reset() {
		try (Reader r = new InputStreamReader(BackendServer.class.getResourceAsStream("/backend-seed.json"),
				StandardCharsets.UTF_8)) {
			seed = gson.fromJson(r, Seed.class);
		} catch (Exception e) {
			throw new IllegalStateException("backend-seed.json", e);
		}
		state = new State();
	}

	public Seed getSeed() {
		return seed;
	}

	public State getState() {
		return state;
	}

	public SeedApp app(String key) {
		for (SeedApp a : seed.apps) {
			if (a.key.equals(key)) {
				return a;
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		Integer n = paths.get(ex.getRequestURI().getPath());
		byte[] body = null;
		int status = 200;
		if (n == null) {
			status = 404;
		} else {
			try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
				NetworkRequestObject in = gson.fromJson(r, NetworkRequestObject.class);
				NetworkResponseObject out = new NetworkResponseObject();
				try {
					synchronized (this) {
						out.setResponse(answer(n, in != null ? in : new NetworkRequestObject()));
					}
				} catch (Fail f) {
					out.setStatus(1);
					out.setErrorCode(f.code);
					out.setMessage(f.getMessage());
				}
				body = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
			}
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	private NetworkResponseObject.Response answer(int n, NetworkRequestObject in) throws Exception {
		Context c = in.getContext() != null ? in.getContext() : new Context();
		NetworkResponseObject.Response r = new NetworkResponseObject.Response();
		if (n == 1 || n == 2) {
			User u = account(n == 1, in.getAuthInfo(), in.getUserProfile());
			touch(u); // a new session makes the device sync this user's units
			String key = UUID.randomUUID().toString();
			state.sessions.put(key, u);
			r.setSessionKey(key);
			r.setUserProfile(u.profile);
			r.setLastUpdate(u.lastUpdate);
			return r;
		}
		if (c.getSessionKey() == null || c.getSessionKey().isEmpty()) {
			throw new Fail(1101, "Session key missing. Signin required.");
		}
		User u = state.sessions.get(c.getSessionKey());
		if (u == null) {
			throw new Fail(1102, "Session invalid or expired. Signin required.");
		}
		switch (n) {
		case 7:
			state.sessions.remove(c.getSessionKey());
			return null;
		case 4:
		case 5:
			List<App> apps = new ArrayList<App>();
			for (SeedApp a : seed.apps) {
				if (n == 4 || a.topPicks.contains(in.getTopPickType())) {
					apps.add(copy(a, App.class));
				}
			}
			r.setAppsList(apps);
			break;
		case 6:
			appAuth(u, c, r);
			break;
		case 3:
			plans(u, c, r);
			break;
		case 10:
			registerPlans(u, findApp(c), in);
			break;
		case 14:
			r.setAvailableUnits(units(u, null));
			break;
		case 15:
			if (in.getConsumeEvents() != null) {
				for (ConsumeEvent e : in.getConsumeEvents()) {
					if (e.getTransactionId() == null || u.transactionIds.add(e.getTransactionId())) {
						draw(u, e, false);
					}
				}
			}
			break;
		case 16:
			if (in.getConsumeEvents() == null || in.getConsumeEvents().isEmpty()) {
				throw new Fail(1501, "Nothing to procure.");
			}
			draw(u, in.getConsumeEvents().get(0), true);
			break;
		case 30:
			topup(u, in.getTransaction());
			r.setBalances(balances(u));
			break;
		case 31:
			r.setBalances(balances(u));
			break;
		case 32:
			List<PayinSku> skus = new ArrayList<PayinSku>();
			for (PayinSku s : seed.payinSkus) {
				if (in.getPayinId() == null || in.getPayinId().equals(s.getPayinId())) {
					skus.add(s);
				}
			}
			r.setPayinSkus(skus);
			break;
		default:
			analytics(n, u, c, in.getTransactionQuery(), r);
		}
		r.setLastUpdate(u.lastUpdate);
		return r;
	}

	// ---------------------------------------------------------------- accounts

	private User account(boolean register, AuthInfo a, UserProfile profile) {
		if (a == null || a.getEmail() == null || a.getEmail().isEmpty()) {
			throw new Fail(register ? 1203 : 1202, "Email required.");
		}
		User u = state.users.get(a.getEmail());
		if (!register) {
			if (u == null || ("google".equals(a.getMode()) ? a.getAuthToken() == null || a.getAuthToken().isEmpty()
					: !Objects.equals(u.password, a.getPassword()))) {
				throw new Fail(1202, "Wrong email or password.");
			}
			return u;
		}
		if (u != null) {
			if (!"guest".equals(a.getMode())) {
				throw new Fail(1201, "Account already registered. Signin instead.");
			}
			return u;
		}
		u = new User();
		u.email = a.getEmail();
		u.password = a.getPassword();
		u.mode = a.getMode();
		u.profile = profile != null ? profile : new UserProfile();
		u.profile.setEmail(u.email);
		state.users.put(u.email, u);
		return u;
	}

	private void touch(User u) {
		u.lastUpdate = Math.max(System.currentTimeMillis(), u.lastUpdate + 1);
	}

	// ---------------------------------------------------------------- apps and plans

	private void appAuth(User u, Context c, NetworkResponseObject.Response r) throws Exception {
		SeedApp app = null;
		for (SeedApp a : seed.apps) {
			if (a.appKeyDigest.equals(c.getAppKeyDigest())) {
				app = a;
			}
		}
		if (app == null) {
			throw new Fail(1401, "App not registered.");
		}
		if (c.getPackageName() != null && !c.getPackageName().equals(app.getPackageName())) {
			throw new Fail(1402, "Package name does not match the app.");
		}
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(app.privateKey))));
		sig.update(seed.companion.fingerprint.getBytes(StandardCharsets.UTF_8));
		AppAuthResponse res = new AppAuthResponse();
		res.setAppKeyDigest(app.appKeyDigest);
		res.setDeveloperId(app.getDeveloperId());
		res.setStoreId(app.getStoreId());
		res.setAppId(app.getAppId());
		res.setPackageName(app.getPackageName());
		res.setAppName(app.getName());
		res.setSignature(Base64.getEncoder().encodeToString(sig.sign()));
		r.setAppAuthResponse(res);
		r.setAvailableUnits(units(u, app));
	}

	private SeedApp findApp(Context c) {
		for (SeedApp a : seed.apps) {
			if (a.getAppId().equals(c.getAppId()) && a.getDeveloperId().equals(c.getDeveloperId())
					&& (c.getStoreId() == null || a.getStoreId().equals(c.getStoreId()))) {
				return a;
			}
		}
		throw new Fail(1401, "App not registered.");
	}

	private void plans(User u, Context c, NetworkResponseObject.Response r) {
		SeedApp app = findApp(c);
		List<Product> products = new ArrayList<Product>();
		List<Plan> plans = new ArrayList<Plan>();
		for (SeedProduct p : app.products) {
			products.add(copy(p, Product.class));
			if (c.getProductId() != null && !c.getProductId().equals(p.getProductId())) {
				continue;
			}
			for (SeedPlan sp : p.plans) {
				Plan plan = copy(sp, Plan.class);
				Sub s = sub(u, sp.getId());
				plan.setEnabledForUser(s != null && s.active);
				if (plan.isEnabledForUser()) {
					plan.setStatusMessage(sp.isFree() ? "Free, no limits."
							: s.remaining() + " of " + sp.getUnits() + " units left"
									+ (sp.isTrial() ? ", trial ends " + utc(s.start + sp.days * DAY) : "."));
				}
				plans.add(plan);
			}
		}
		r.setProductList(products);
		r.setPlanList(plans);
	}

	private void registerPlans(User u, SeedApp app, NetworkRequestObject in) {
		if (in.getRegisterPlan() == null) {
			return;
		}
		for (int on = 0; on < 2; on++) {
			List<String> ids = on == 1 ? in.getRegisterPlan().getSubscribePlans()
					: in.getRegisterPlan().getUnsubscribePlans();
			for (String id : ids != null ? ids : new ArrayList<String>()) {
				SeedPlan plan = null;
				for (SeedProduct p : app.products) {
					for (SeedPlan sp : p.plans) {
						if (sp.getId().equals(id)) {
							plan = sp;
						}
					}
				}
				if (plan == null) {
					throw new Fail(1301, "Unknown plan: " + id);
				}
				Sub s = sub(u, id);
				if (s == null && on == 1) {
					s = new Sub();
					s.app = app;
					s.plan = plan;
					u.subs.add(s);
				}
				if (s != null) {
					s.active = on == 1;
				}
			}
		}
		touch(u);
	}

	private Sub sub(User u, String planId) {
		for (Sub s : u.subs) {
			if (s.plan.getId().equals(planId)) {
				return s;
			}
		}
		return null;
	}

	private List<Sub> subs(User u, String developerId, String appId, String productId) {
		List<Sub> list = new ArrayList<Sub>();
		for (Sub s : u.subs) {
			if (s.active && s.app.getDeveloperId().equals(developerId) && s.app.getAppId().equals(appId)
					&& s.plan.getProductId().equals(productId)) {
				list.add(s);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- units, usage and kitty

	/** One unit per product with an active plan (of app, or of every app when null). */
	private List<AvailableUnit> units(User u, SeedApp app) {
		List<AvailableUnit> list = new ArrayList<AvailableUnit>();
		Set<String> done = new HashSet<String>();
		for (Sub first : u.subs) {
			String pid = first.plan.getProductId();
			if (!first.active || (app != null && first.app != app) || !done.add(first.app.getAppId() + "/" + pid)) {
				continue;
			}
			AvailableUnit au = new AvailableUnit();
			au.setDeveloperId(first.app.getDeveloperId());
			au.setStoreId(first.app.getStoreId());
			au.setAppId(first.app.getAppId());
			au.setProductId(pid);
			au.setTrackerCookie(Integer.toHexString(Objects.hash(u.email, pid)));
			long trial = 0, paid = 0, affordable = 0;
			String planId = null, paidId = null;
			for (Sub s : subs(u, first.app.getDeveloperId(), first.app.getAppId(), pid)) {
				if (s.plan.isFree()) {
					trial = FREE_UNITS;
					planId = s.plan.getId();
					break;
				} else if (s.plan.isTrial()) {
					trial += s.remaining();
					planId = s.remaining() > 0 || planId == null ? s.plan.getId() : planId;
				} else {
					paid += s.remaining();
					affordable += Math.min(s.remaining(), (long) Math.floor(total(u) / s.plan.getPrice() + 1e-6));
					paidId = s.plan.getId();
				}
			}
			boolean free = trial == FREE_UNITS;
			au.setPlanId(free || trial > 0 || paidId == null ? planId : paidId);
			au.setCreditUnits(Math.min(trial, FREE_UNITS));
			au.setPlanRemainingUnits(free ? FREE_UNITS : Math.min(trial + paid, FREE_UNITS));
			au.setMaxAllowedUnits(free ? 0 : affordable);
			au.setConsumedUnits(0);
			au.computeAvailUnits();
			list.add(au);
		}
		return list;
	}

	/** Records a consumption (trial units first, then paid ones from the kitty) or a procure. */
	private void draw(User u, ConsumeEvent e, boolean procure) {
		List<Sub> subs = subs(u, e.getDeveloperId(), e.getAppId(), e.getProductId());
		long left = e.getConsumedUnits();
		float charge = 0;
		if (procure && subs.isEmpty()) {
			throw new Fail(1501, "Product is not subscribed. Choose a plan");
		}
		boolean free = false;
		for (Sub s : subs) {
			free |= s.plan.isFree();
		}
		if (!free) {
			for (Sub s : subs) {
				if (!procure && s.plan.isTrial()) {
					long take = Math.min(left, s.remaining());
					s.used += take;
					left -= take;
				}
			}
			Sub paid = null;
			for (Sub s : subs) {
				paid = s.plan.isPaid() && (paid == null || s.remaining() > paid.remaining()) ? s : paid;
			}
			if (procure && (paid == null || paid.remaining() < left)) {
				throw new Fail(1633, "Not allowed to consume, user needs to subscribe to a paid plan");
			}
			if (paid != null && left > 0) {
				charge = (float) (left * paid.plan.getPrice());
				if (procure && total(u) + 1e-6 < charge) {
					throw new Fail(1602, "Topup your kitty");
				}
				paid.used += left;
				debit(u, charge);
			}
			touch(u);
		}
		Usage us = new Usage();
		us.developerId = e.getDeveloperId();
		us.appId = e.getAppId();
		us.productId = e.getProductId();
		us.units = e.getConsumedUnits();
		us.charge = charge;
		us.time = e.getEventTime() != null ? parse(e.getEventTime()) : System.currentTimeMillis();
		u.usage.add(us);
	}

	private float total(User u) {
		float t = 0;
		for (float v : u.kitty.values()) {
			t += v;
		}
		return t;
	}

	private void debit(User u, float amount) {
		for (Map.Entry<String, Float> k : u.kitty.entrySet()) {
			float take = Math.min(k.getValue(), amount);
			k.setValue(k.getValue() - take);
			amount -= take;
		}
	}

	private void topup(User u, Transaction t) {
		PayinSku sku = null;
		for (PayinSku s : seed.payinSkus) {
			if (t != null && s.getPayinId().equals(t.getPayinId()) && s.getSkuId().equals(t.getSkuId())) {
				sku = s;
			}
		}
		if (sku == null) {
			throw new Fail(1603, "Unknown payin or SKU.");
		}
		if (t.getTransactionId() == null || u.transactionIds.add(t.getTransactionId())) {
			Float old = u.kitty.get(sku.getPayinId());
			u.kitty.put(sku.getPayinId(), (old != null ? old : 0f) + sku.getCredit());
			touch(u);
		}
	}

	private List<Balance> balances(User u) {
		List<Balance> list = new ArrayList<Balance>();
		for (PayinSku s : seed.payinSkus) {
			if (list.isEmpty() || !list.get(list.size() - 1).getPayinId().equals(s.getPayinId())) {
				Balance b = new Balance();
				b.setPayinId(s.getPayinId());
				b.setCurrency(s.getCurrency());
				Float v = u.kitty.get(s.getPayinId());
				b.setAmount(v != null ? v : 0f);
				list.add(b);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- analytics

	/** 33: per app; 34: per product; 35: per app with its products. Context ids and query filter. */
	private void analytics(int n, User u, Context c, TransactionQuery q, NetworkResponseObject.Response r) {
		long from = q != null && q.getStart() != null ? parse(q.getStart()) : Long.MIN_VALUE;
		long to = q != null && q.getEnd() != null ? parse(q.getEnd()) : Long.MAX_VALUE;
		Map<String, UsageSummary> summary = new LinkedHashMap<String, UsageSummary>();
		Map<String, UsageTransaction> products = new LinkedHashMap<String, UsageTransaction>();
		Map<String, UsageAppTransactions> apps = new LinkedHashMap<String, UsageAppTransactions>();
		for (Usage us : u.usage) {
			if (us.time < from || us.time > to || !match(c.getDeveloperId(), us.developerId)
					|| !match(c.getAppId(), us.appId) || !match(c.getProductId(), us.productId)) {
				continue;
			}
			String appKey = us.developerId + "/" + us.appId;
			UsageSummary s = summary.get(appKey);
			UsageAppTransactions a = apps.get(appKey);
			if (s == null) {
				summary.put(appKey, s = new UsageSummary());
				apps.put(appKey, a = new UsageAppTransactions());
				s.setDeveloperId(us.developerId);
				s.setAppId(us.appId);
				a.setDeveloperId(us.developerId);
				a.setAppId(us.appId);
				a.setTransactions(new ArrayList<UsageTransaction>());
			}
			UsageTransaction t = products.get(appKey + "/" + us.productId);
			if (t == null) {
				products.put(appKey + "/" + us.productId, t = new UsageTransaction());
				t.setDeveloperId(us.developerId);
				t.setAppId(us.appId);
				t.setProductId(us.productId);
				a.getTransactions().add(t);
			}
			s.setConsumedUnits(s.getConsumedUnits() + us.units);
			s.setChargeAmount(s.getChargeAmount() + us.charge);
			s.setEventCount(s.getEventCount() + 1);
			a.setConsumedUnits(a.getConsumedUnits() + us.units);
			a.setChargeAmount(a.getChargeAmount() + us.charge);
			t.setConsumedUnits(t.getConsumedUnits() + us.units);
			t.setChargeAmount(t.getChargeAmount() + us.charge);
		}
		if (n == 33) {
			r.setUsageSummary(new ArrayList<UsageSummary>(summary.values()));
		} else if (n == 34) {
			r.setUsageTransactions(new ArrayList<UsageTransaction>(products.values()));
		} else {
			r.setUsageAppTransactions(new ArrayList<UsageAppTransactions>(apps.values()));
		}
	}

	// ---------------------------------------------------------------- helpers

	private static boolean match(String want, String value) {
		return want == null || want.equals(value);
	}

	private <T> T copy(Object o, Class<T> type) {
		return gson.fromJson(gson.toJson(o), type);
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String utc(long millis) {
		return utcFormat().format(new java.util.Date(millis));
	}

	private static long parse(String utc) {
		try {
			return utcFormat().parse(utc).getTime();
		} catch (java.text.ParseException e) {
			throw new Fail(1001, "Bad time: " + utc);
		}
	}
}

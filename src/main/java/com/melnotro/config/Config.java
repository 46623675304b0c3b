/*
 * Holds a tree of default settings: a top-level title, version and ttl, plus nested DevSDK, AppSDK
 * and App sections. AppSDK carries two ConsumePing settings, and App carries a URLs object and a
 * list of Payin entries. Every field starts with a value, so a Config built with no arguments is
 * already complete, and each setter swaps in a whole value or object. Getters hand back the live
 * nested objects, not copies, so a caller that edits getAppSDK().getFastConsumePingConfig()
 * changes this Config. Each toString folds in its children's toString, so printing the root prints
 * the whole tree.
 */
package com.melnotro.config;

import java.util.ArrayList;
import java.util.List;

public class Config {

	private String title = "Melnotro Config";
	private String version = "1.0";
	private long ttl = 432000000L;
	/**
	 * Each section is created eagerly here, so getDevSDK, getAppSDK and getApp return null only if
	 * a caller has passed null to the matching setter.
	 */
	private DevSDK devSDK = new DevSDK();
	private AppSDK appSDK = new AppSDK();
	private App app = new App();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getTtl() {
		return ttl;
	}

	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	public DevSDK getDevSDK() {
		return devSDK;
	}

	public void setDevSDK(DevSDK devSDK) {
		this.devSDK = devSDK;
	}

	public AppSDK getAppSDK() {
		return appSDK;
	}

	public void setAppSDK(AppSDK appSDK) {
		this.appSDK = appSDK;
	}

	public App getApp() {
		return app;
	}

	public void setApp(App app) {
		this.app = app;
	}

	@Override
	public String toString() {
		return "Config [title=" + title + ", version=" + version + ", ttl=" + ttl + ", devSDK=" + devSDK + ", appSDK="
				+ appSDK + ", app=" + app + "]";
	}

	/**
	 * Static nested, so a DevSDK can be built and set on any Config without an enclosing instance.
	 * Its two settings have no link to the other sections.
	 */
	public static class DevSDK {

		private long screenTimoutPings = 60000L;
		private boolean showWelcomeScreen = true;

		public long getScreenTimoutPings() {
			return screenTimoutPings;
		}

		public void setScreenTimoutPings(long screenTimoutPings) {
			this.screenTimoutPings = screenTimoutPings;
		}

		public boolean isShowWelcomeScreen() {
			return showWelcomeScreen;
		}

		public void setShowWelcomeScreen(boolean showWelcomeScreen) {
			this.showWelcomeScreen = showWelcomeScreen;
		}

		@Override
		public String toString() {
			return "DevSDK [screenTimoutPings=" + screenTimoutPings + ", showWelcomeScreen=" + showWelcomeScreen + "]";
		}

	}

	/**
	 * Both a dev and a prod URL are stored side by side. Nothing in this class chooses between
	 * them, so whoever reads the section must pick one.
	 */
	public static class AppSDK {

		private String devUrl = "http://consumer.integ.acme.example";
		private String prodUrl = "https://consumer.acme.example";
		/**
		 * The fast and slow settings differ only in timeLimit (180 against 43200) and eventsLimit
		 * (50 against 100). Batch size 100, retry count 3 and retry interval 180 are the same in
		 * both.
		 */
		private ConsumePing fastConsumePingConfig = new ConsumePing(
				180, // timeLimit
				50, // eventsLimit
				100, // maxEventsForEachBatch
				3,  // retryCount
				180);  // retryInterval
		private ConsumePing slowConsumePingConfig = new ConsumePing(
				43200,  // timeLimit
				100, // eventsLimit
				100, // maxEventsForEachBatch
				3,  // retryCount
				180);  // retryInterval
		private String generalShareMsg = "Wow! @Acme Premium App Rentals offers amazing kids apps and casual games "
				+ "with unlimited free credits. http://acme.example/app?r=app";

		public String getDevUrl() {
			return devUrl;
		}

		public void setDevUrl(String devUrl) {
			this.devUrl = devUrl;
		}

		public String getProdUrl() {
			return prodUrl;
		}

		public void setProdUrl(String prodUrl) {
			this.prodUrl = prodUrl;
		}

		public ConsumePing getSlowConsumePingConfig() {
			return slowConsumePingConfig;
		}

		public void setSlowConsumePingConfig(ConsumePing slowConsumePingConfig) {
			this.slowConsumePingConfig = slowConsumePingConfig;
		}

		public ConsumePing getFastConsumePingConfig() {
			return fastConsumePingConfig;
		}

		public void setFastConsumePingConfig(ConsumePing fastConsumePingConfig) {
			this.fastConsumePingConfig = fastConsumePingConfig;
		}

		public String getGeneralShareMsg() {
			return generalShareMsg;
		}

		public void setGeneralShareMsg(String generalShareMsg) {
			this.generalShareMsg = generalShareMsg;
		}

		@Override
		public String toString() {
			return "AppSDK [devUrl=" + devUrl + ", prodUrl=" + prodUrl + ", fastConsumePingConfig="
					+ fastConsumePingConfig + ", slowConsumePingConfig=" + slowConsumePingConfig + ", generalShareMsg="
					+ generalShareMsg + "]";
		}

	}

	/**
	 * All five fields are plain ints, set together by the one declared constructor. No no-argument
	 * constructor exists, so every instance must be built with all five values. After construction
	 * the setters can change each field on its own.
	 */
	public static class ConsumePing {

		private int timeLimit;
		private int eventsLimit;
		private int maxEventsForEachBatch;
		private int retryCount;
		private int retryInterval;

		/**
		 * Arguments are positional ints of the same type, so passing two in the wrong order still
		 * compiles. The call sites in AppSDK label each argument inline.
		 */
		public ConsumePing(int timeLimit, int eventsLimit, int maxEventsForEachBatch,
				int retryCount, int retryInterval) {
			this.timeLimit = timeLimit;
			this.eventsLimit = eventsLimit;
			this.maxEventsForEachBatch = maxEventsForEachBatch;
			this.retryCount = retryCount;
			this.retryInterval = retryInterval;
		}

		public int getTimeLimit() {
			return timeLimit;
		}

		public void setTimeLimit(int timeLimit) {
			this.timeLimit = timeLimit;
		}

		public int getEventsLimit() {
			return eventsLimit;
		}

		public void setEventsLimit(int eventsLimit) {
			this.eventsLimit = eventsLimit;
		}

		public int getMaxEventsForEachBatch() {
			return maxEventsForEachBatch;
		}

		public void setMaxEventsForEachBatch(int maxEventsForEachBatch) {
			this.maxEventsForEachBatch = maxEventsForEachBatch;
		}

		public int getRetryCount() {
			return retryCount;
		}

		public void setRetryCount(int retryCount) {
			this.retryCount = retryCount;
		}

		public int getRetryInterval() {
			return retryInterval;
		}

		public void setRetryInterval(int retryInterval) {
			this.retryInterval = retryInterval;
		}

		@Override
		public String toString() {
			return "ConsumePing [timeLimit=" + timeLimit + ", eventsLimit=" + eventsLimit +
					", maxEventsForEachBatch=" + maxEventsForEachBatch + ", retryCount=" + retryCount +
					", retryInterval=" + retryInterval + "]";
		}

	}

	/**
	 * Owns the URLs object and an ordered list of payment entries. Both are created per instance,
	 * so two App objects never share a list unless a caller passes the same one to setPayins.
	 */
	public static class App {

		private URLs urls = new URLs();
		/**
		 * An ArrayList, so order is insertion order and callers can append through getPayins()
		 * directly. The list starts with the three entries the constructor adds.
		 */
		private List<Payin> payins = new ArrayList<Payin>();

		/**
		 * Seeds three payins in a fixed order, each enabled and with showTopup on, whose funder
		 * values are promotion, consumer and test. A later setPayins call replaces the whole list,
		 * defaults included, while adding through getPayins() keeps the defaults in front.
		 */
		public App() {
			payins.add(new Payin("payin.dorvenia.promotions", "Offers", "TBD", "", true, true, "promotion"));
			payins.add(new Payin("payin.google.play", "Paid", "TBD", "com.melnotro.sdk.android.model.iap.google.GoogleInAppPurchase", true, true, "consumer"));
			payins.add(new Payin("payin.dorvenia.test", "Test", "TBD", "com.melnotro.sdk.android.model.iap.test.TestInAppPurchase", true, true, "test"));
		}

		public List<Payin> getPayins() {
			return payins;
		}

		public void setPayins(List<Payin> payins) {
			this.payins = payins;
		}

		public URLs getUrls() {
			return urls;
		}

		public void setUrls(URLs urls) {
			this.urls = urls;
		}

		@Override
		public String toString() {
			return "App [payins=" + payins + ", urls=" + urls + "]";
		}

	}

	/**
	 * A plain bean with two constructors. The no-argument one leaves every String null and every
	 * boolean false. The seven-argument one sets every field except isProgress, which stays false
	 * until setProgress is called.
	 */
	public static class Payin {

		private boolean isProgress;
		private String payinId;
		private String name;
		private String iconUrl;
		private String className;
		private boolean isEnabled;
		private boolean showTopup;
		private String funder;

		public Payin() {
		}

		public Payin(String payinId, String name, String iconUrl, String className, boolean isEnabled, boolean showTopup, String funder) {
			this.payinId = payinId;
			this.name = name;
			this.iconUrl = iconUrl;
			this.className = className;
			this.isEnabled = isEnabled;
			this.showTopup = showTopup;
			this.funder = funder;
		}

		public String getPayinId() {
			return payinId;
		}

		public void setPayinId(String payinId) {
			this.payinId = payinId;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public boolean isEnabled() {
			return isEnabled;
		}

		/**
		 * Under JavaBeans naming, isEnabled()/setEnabled form a property called enabled, not
		 * isEnabled, even though the field carries the prefix. The same holds for
		 * isProgress()/setProgress.
		 */
		public void setEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		public boolean isShowTopup() {
			return showTopup;
		}

		public void setShowTopup(boolean showTopup) {
			this.showTopup = showTopup;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFunder() {
			return funder;
		}

		public void setFunder(String funder) {
			this.funder = funder;
		}

		public boolean isProgress() {
			return isProgress;
		}

		public void setProgress(boolean isProgress) {
			this.isProgress = isProgress;
		}

		@Override
		public String toString() {
			return "Payin [payinId=" + payinId + ", name=" + name + ", iconUrl=" + iconUrl + ", className=" + className
					+ ", isEnabled=" + isEnabled + ", showTopup=" + showTopup + ", funder=" + funder + "]";
		}

	}

	/**
	 * Five independent String defaults, each replaceable through its own setter. No format or null
	 * check is applied to any of them.
	 */
	public static class URLs {

		private String aboutUrl = "http://www.acme.example/consumer/about";
		private String faqUrl = "http://www.acme.example/consumer/faq";
		private String termsUrl = "http://www.acme.example/consumer/terms";
		private String privacyUrl = "http://www.acme.example/consumer/privacy";
		private String feedbackUrl = "https://docs.google.com/forms/d/FEEDBACK_FORM_ID/viewform";

		public String getAboutUrl() {
			return aboutUrl;
		}

		public void setAboutUrl(String aboutUrl) {
			this.aboutUrl = aboutUrl;
		}

		public String getFaqUrl() {
			return faqUrl;
		}

		public void setFaqUrl(String faqUrl) {
			this.faqUrl = faqUrl;
		}

		public String getTermsUrl() {
			return termsUrl;
		}

		public void setTermsUrl(String termsUrl) {
			this.termsUrl = termsUrl;
		}

		public String getPrivacyUrl() {
			return privacyUrl;
		}

		public void setPrivacyUrl(String privacyUrl) {
			this.privacyUrl = privacyUrl;
		}

		public String getFeedbackUrl() {
			return feedbackUrl;
		}

		public void setFeedbackUrl(String feedbackUrl) {
			this.feedbackUrl = feedbackUrl;
		}

		@Override
		public String toString() {
			return "URLs [aboutUrl=" + aboutUrl + ", faqUrl=" + faqUrl + ", termsUrl=" + termsUrl + ", privacyUrl="
					+ privacyUrl + ", feedbackUrl=" + feedbackUrl + "]";
		}

	}

}

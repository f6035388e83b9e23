/*
 * Decides, for each recorded event, whether to send a report now or keep pending data in storage,
 * and builds the messages for both paths. a(q) hands the event to field a, then sends through e()
 * when b(boolean) allows; otherwise b() serializes a message into storage on a first request or
 * once a.b() exceeds queueLimit. a(int...) merges any message already in storage with what field a
 * holds. The inner class a keeps the settings the config callbacks change and picks the policy on
 * each c() call; g chooses the encryption used by a(bn).
 */
package u.aly;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.ReportPolicy;

public final class k implements com.umeng.analytics.onlineconfig.c, p, w {
	private Context context = null;
	private ak d_3 = null;
	private a e = null;
	private s a = null;
	private com.umeng.analytics.h storage = null;
	private aa c_4 = null;
	private int queueLimit = 10;
	/**
	 * Encryption mode, starting from storage.d(-1) and replaced by c(int); read only in f().
	 */
	private int g;

	public k(Context context) {
		this.context = context;

		a = new s(context);
		c_4 = new aa(context);
		d_3 = new ak();
		storage = com.umeng.analytics.h.a(context);
		d_3.a(storage.d());

		e = new a();

		g = storage.d(-1);
	}

	@Override
	public void a() {

		if (bq.l(this.context)) {
			this.e();
		} else {
			if (br.a) {
				br.c("MobclickAgent", "network is unavailable");
			}
			return;
		}

	}

	@Override
	public void a(q event) {

		// A null event is not passed on but still reaches the send decision, counting as not
		// page-cached since instanceof is false for null.
		if (event != null)
			a.a(event);

		this.a(event instanceof bl);

	}

	@Override
	public void b(q event) {
		a.a(event);
	}

	@Override
	public void b() {

		if (a.b() > 0) {
			try {
				bn message = this.a(new int[0]);
				byte[] data = this.b(message);
				if (data != null)
					storage.a(data);
			} catch (Throwable t) {

				// An OutOfMemoryError also calls storage.g(); every failure is only printed, never
				// rethrown.
				if (t instanceof OutOfMemoryError) {
					storage.g();
				}

				if (t != null) {
					t.printStackTrace();
				}
			}
		}

	}

	@Override
	public void c() {
		// Caches a message through a(bn) directly, with no network or policy check.
		bn message = a(new int[0]);
		a(message);
	}

	private void a(boolean isPageCachedEvent) {

		boolean isFirstRequest = c_4.f();
		if (isFirstRequest) {
			a.a(new am(c_4.n()));
		}

		if (b(isPageCachedEvent)) {
			e();
		} else {
			// When no send happens now, the queue is flushed through b() on a first request or
			// once it holds more than queueLimit events.
			if (isFirstRequest || d()) {
				this.b();
			}
		}
	}

	private void d(int msDelay) {
		// Two values make a(int...) attach a session report: the delay, divided by 1000 there
		// (5000 gives 5), and the milliseconds since c_4.o(). The message is cached now and a()
		// runs after msDelay.
		bn message = this.a(new int[] { msDelay, (int) (System.currentTimeMillis() - c_4.o()) });
		a(message);
		com.umeng.analytics.f.a(new com.umeng.analytics.g() {

			@Override
			public void a() {
				k.this.a();
			}
		}, msDelay);

	}

	private void a(bn message) {
		if (message != null) {
			d deviceHelper = d.a(context);
			deviceHelper.a();
			message.a(deviceHelper.b());

			byte[] data = this.b(message);
			if (data != null) {
				byte[] payload = (this.f() ? c.b(context, AnalyticsConfig.getAppkey(context), data)
						: c.a(context, AnalyticsConfig.getAppkey(context), data)).c();

				com.umeng.analytics.h storage = com.umeng.analytics.h.a(this.context);
				storage.g();
				storage.b(payload);
				deviceHelper.d();
			}
		}
	}

	protected bn a(int... params) {
		bn message = null;
		try {

			// Without an app key nothing is built and null is returned, which every caller checks
			// for.
			if (TextUtils.isEmpty(AnalyticsConfig.getAppkey(this.context))) {
				br.b("MobclickAgent", "Appkey is missing ,Please check AndroidManifest.xml");
				return null;
			}

			byte[] data = com.umeng.analytics.h.a(this.context).f();
			bn oldMessage = data == null ? null : this.a(data);

			if (oldMessage == null && a.b() == 0)
				return null;

			if (oldMessage == null)
				oldMessage = new bn();

			a.a(oldMessage);

			if (br.a && oldMessage.B()) {
				boolean flag = false;
				for (bl pageCachedEvent : oldMessage.z()) {
					if (pageCachedEvent.p() > 0) {
						flag = true;
					}
				}

				if (!flag) {
					br.e("MobclickAgent", "missing Activities or PageViews");
				}
			}
			message = d_3.a(this.context, oldMessage);

			// Only d(int) passes two values; the other callers pass an empty array and get no
			// session report.
			if (params != null && params.length == 2) {
				aq sessionReport = new aq();
				sessionReport.a(new bd(params[0] / 1000, params[1]));
				message.a(sessionReport);
			}

		} catch (Exception ex) {
			br.b("MobclickAgent", "Fail to construct message ...", ex);
			com.umeng.analytics.h.a(context).g();
			return null;
		}

		return message;
	}

	private bn a(byte[] data) {

		bn message = null;
		if (data != null) {
			try {
				bn parsed = new bn();
				new ck().a(parsed, data);
				message = parsed;
			} catch (Exception ex) {
				ex.printStackTrace();

			}
		}
		return message;
	}

	private byte[] b(bn message) {

		byte[] data = null;
		if (message != null) {
			try {
				byte[] serialized = new cq().a(message);
				if (br.a)
					br.c("MobclickAgent", message.toString());
				data = serialized;
			} catch (Exception ex) {
				br.b("MobclickAgent", "Fail to serialize log ...", ex);
			}
		}
		return data;
	}

	private boolean b(boolean isPageCachedEvent) {
		// Checks in order: no network gives false; a first request, or debug mode with bq.w true,
		// gives true; otherwise the current policy from e.c() decides.
		if (!bq.l(context)) {
			if (br.a) {
				br.c("MobclickAgent", "network is unavailable");
			}
			return false;
		}

		if (c_4.f())
			return true;

		if (br.a && bq.w(this.context)) {
			return true;
		}

		ReportPolicy.g policy = e.c();
		return policy.a(isPageCachedEvent);
	}

	private boolean d() {
		return a.b() > queueLimit;
	}

	private void e() {
		try {

			// If storage.h() is true the sender runs with no message built here; otherwise a null
			// message from a(int...) ends with a log.
			if (storage.h()) {
				y sender = new y(context, c_4);
				sender.a(this);

				if (d_3.c()) {
					sender.b(true);
				}
				sender.a();

			} else {
				bn message = this.a(new int[0]);
				if (message == null) {
					br.a("MobclickAgent", "No data to report");
					return;
				}

				y sender = new y(context, c_4);
				sender.a(this);
				if (d_3.c()) {
					sender.b(true);
				}
				sender.a(message);
				sender.a(f());
				sender.a();
			}
		} catch (Throwable t) {
			if (t instanceof OutOfMemoryError) {

			}

			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	private boolean f() {
		boolean isEncrypted = false;
		switch (g) {
		case -1:
			isEncrypted = AnalyticsConfig.sEncrypt;
			break;
		case 0:
			break;
		case 1:
			isEncrypted = true;
			break;
		}

		return isEncrypted;
	}

	/**
	 * Holds report settings: f the mode, g the latency window capped at 30 minutes, h and i the
	 * interval bounds. Setters only change these values, which take effect at the next c() call.
	 */
	public class a {
		private ReportPolicy.g e;
		/**
		 * 15 × 24 × 3600 × 1000 = 1,296,000,000 fits in an int, so the int arithmetic does not
		 * overflow before widening to long.
		 */
		private final long fifteenDaysMs = 15 * 24 * 3600 * 1000;
		private final int c_4 = 30 * 60 * 1000;
		private final int d = 10 * 1000;
		private boolean j = false;;
		private int g;
		private int f;
		private int h;
		private int i;

		public a() {
			f = k.this.storage.d();
			int latentVal = k.this.storage.e();
			// Window source order: stored value, then AnalyticsConfig.sLatentWindow, then the
			// 10-second default; the first two are capped by c(int).
			if (latentVal > 0) {
				g = c(latentVal);
			} else {
				if (AnalyticsConfig.sLatentWindow > 0) {
					g = c(AnalyticsConfig.sLatentWindow);
				} else {
					g = d;
				}
			}

			int[] range = k.this.storage.c();
			h = range[0];
			i = range[1];
		}

		protected void a() {
			// Any positive mode uses ReportPolicy.a; otherwise ReportPolicy.b is built when b() is
			// true, else the type chosen by b(h, i).
			if (f > 0) {
				// keep the current policy while it is still valid
				boolean notAvaliable = (!(e instanceof ReportPolicy.a)) || !e.a();
				e = notAvaliable ? new ReportPolicy.a(k.this.c_4, k.this.d_3) : e;
			} else {

				boolean notAvaliable = (!(e instanceof ReportPolicy.b)) || !e.a();
				if (notAvaliable) {
					// True only when storage.h() and c_4.f() are false and more than 15 days have
					// passed since c_4.o().
					boolean sessionExpired = b();
					if (sessionExpired) {
						String token = c.a(k.this.context);
						// The delay comes from b.a with the window and a token, and e(int) caches
						// a message and schedules a() after it.
						int delay = com.umeng.analytics.b.a(g, token);
						e = new ReportPolicy.b(delay);
						k.this.e(delay);
					} else {
						e = b(h, i);
					}

				}

			}

			j = false;
		}

		protected boolean b() {
			return !k.this.storage.h() && !k.this.c_4.f() && (System.currentTimeMillis() - k.this.c_4.o()) > fifteenDaysMs;
		}

		public ReportPolicy.g c() {
			a();
			return e;
		}

		private ReportPolicy.g b(int firstVal, int secondVal) {
			ReportPolicy.g policy;
			switch (firstVal) {

			case 1:
				policy = new ReportPolicy.c();
				break;
			case 6:
				policy = new ReportPolicy.d(k.this.c_4, secondVal);
				break;
			case 4:
				policy = new ReportPolicy.f(k.this.c_4);
				break;
			case 5:
				policy = new ReportPolicy.h(k.this.context);
				break;
			case 0:
				policy = new ReportPolicy.g();
				break;
			default:
				policy = new ReportPolicy.c();
				break;
			}

			return policy;
		}

		/**
		 * Caps at 30 minutes, e.g. 3,600,000 becomes 1,800,000; zero or negative values pass
		 * unchanged, so callers check for positive first.
		 */
		private int c(int window) {
			if (window > c_4) {
				return c_4;
			} else {
				return window;
			}
		}

		protected void d() {
			this.j = true;
		}

		public void a(int millis) {
			this.g = c(millis);
			d();
		}

		public void b(int type) {
			this.f = type;
			d();
		}

		public void a(int lowerBound, int upperBound) {
			this.h = lowerBound;
			this.i = upperBound;
			d();
		}

	}

	private void e(int delay) {
		d(delay);
	}

	@Override
	public void a(int minDelay, long maxDelay) {
		e.a(minDelay, (int) maxDelay);
	}

	@Override
	public void a(int mode) {
		// Modes outside 0 to 3 are ignored; valid ones go to both d_3 and the settings.
		if (mode >= 0 && mode <= 3) {
			d_3.a(mode);
			e.b(mode);
		}
	}

	@Override
	public void b(int window) {
		if (window > 0) {
			e.a(window);
		}
	}

	@Override
	public void c(int encryptMode) {
		this.g = encryptMode;
	}

}

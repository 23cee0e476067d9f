// Stand-in for the broker's quote server: the universe (stocks.tsv, sectors.tsv, world.tsv) and a
// deterministic market model. Every number is a function of (security, trading day, minute slot):
// daily closes follow a mean-reverting path around the file's base close (market, sector and own
// shocks), each day runs as a Brownian bridge from its open to its close over 241 minute slots, and
// volumes and the order book are drawn from the same seeded hash. Prices are held in cents.
package standin;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class QuoteModel {
	/** Minute slots of a day: 0 = 09:30 ... 120 = 11:30, 121 = 13:01 ... 240 = 15:00. */
	static final int SLOTS = 241;
	/** Trading days in the mean-reverting sum, and its decay per day. */
	private static final int MEMORY = 60;
	private static final double PHI = 0.94;
	private static final long MARKET = 0x4D41524B4554L, GLOBAL = 0x474C4F42414CL;
	private static final int DAILY = 1, OPEN = 2, MINUTE = 3, VOLUME = 4, WEIGHT = 5, SIZE = 6;

	record Security(String code, int exchid, String cls, String name, String pinyin, long base, String sector,
			long key, long sectorKey) {
		String id() {
			return code + "." + exchid;
		}

		boolean index() {
			return cls.equals("index") || cls.equals("world");
		}
	}

	record Sector(String id, String code, String name, Security index) {
	}

	record World(Security sec, String region, ZoneId zone, LocalTime open, LocalTime close) {
	}

	/** The shown trading day and how many of its minute slots have passed (SLOTS = complete). */
	record Now(LocalDate day, int slots) {
	}

	/** One day's minute path: prices (cents), volumes (shares), the previous close and the limits. */
	record Day(LocalDate date, long prev, long[] price, long[] volume, long down, long up) {
	}

	/** A quote after the first slots of a day; prices and avg in cents, 委比 and 量比 in hundredths. */
	record Quote(Security sec, long prev, long open, long high, long low, long last, long volume, long amount,
			long avg, long[] bidPrice, long[] bidSize, long[] askPrice, long[] askSize, long weibi, long liangbi) {
		long change() {
			return last - prev;
		}

		/** Change in hundredths of a percent. */
		long changePct() {
			return Math.round((last - prev) * 10000.0 / prev);
		}
	}

	final List<Security> securities = new ArrayList<>();
	final List<Sector> sectors = new ArrayList<>();
	final List<World> world = new ArrayList<>();

	/** Reads stocks.tsv, sectors.tsv and world.tsv; throws IllegalStateException on a bad row. */
	QuoteModel() {
		Map<String, String[]> sectorByIndex = new HashMap<>();
		for (String[] r : rows("sectors.tsv", 4))
			sectorByIndex.put(r[3].trim(), r);
		Map<String, Security> byId = new HashMap<>();
		for (String[] r : rows("stocks.tsv", 7)) {
			String cls = r[2].trim();
			if (!List.of("A", "B", "bond", "fund", "ofund", "warrant", "index").contains(cls))
				throw new IllegalStateException("stocks.tsv: bad class " + cls);
			String id = r[0].trim() + "." + r[1].trim();
			String[] ofIndex = sectorByIndex.get(id);
			String sector = cls.equals("index") ? (ofIndex == null ? "" : ofIndex[1].trim()) : r[6].trim();
			Security s = security(r[0].trim(), Integer.parseInt(r[1].trim()), cls, r[3].trim(), r[4].trim(), r[5], sector);
			if (byId.put(id, s) != null)
				throw new IllegalStateException("stocks.tsv: duplicate " + id);
			securities.add(s);
		}
		for (String[] r : rows("sectors.tsv", 4)) {
			Security index = byId.get(r[3].trim());
			if (index == null || !index.cls.equals("index"))
				throw new IllegalStateException("sectors.tsv: no index row " + r[3]);
			sectors.add(new Sector(r[0].trim(), r[1].trim(), r[2].trim(), index));
		}
		for (String[] r : rows("world.tsv", 7))
			world.add(new World(security(r[0].trim(), 0, "world", r[1].trim(), "", r[3], ""), r[2].trim(),
					ZoneId.of(r[4].trim()), LocalTime.parse(r[5].trim()), LocalTime.parse(r[6].trim())));
	}

	private static List<String[]> rows(String file, int columns) {
		List<String[]> rows = StandInServer.table(file);
		for (String[] r : rows) {
			if (r.length != columns)
				throw new IllegalStateException(file + ": " + columns + " columns expected: " + String.join("|", r));
		}
		return rows;
	}

	private static Security security(String code, int exchid, String cls, String name, String pinyin, String close,
			String sector) {
		long base = new java.math.BigDecimal(close.trim()).movePointRight(2).longValueExact();
		if (base <= 0)
			throw new IllegalStateException("base close must be positive: " + code);
		return new Security(code, exchid, cls, name, pinyin.toUpperCase(), base, sector,
				fnv(code + "." + exchid + "/" + cls), sector.isEmpty() ? 0 : fnv("sector/" + sector));
	}

	/**
	 * A security by "code.exchid", by bare code (a stock before an index: 000001 is 平安银行) or by
	 * pinyin initials (exact, else prefix; a stock before an index); null when none.
	 */
	Security find(String query) {
		String q = query == null ? "" : query.trim().toUpperCase();
		if (q.isEmpty())
			return null;
		int dot = q.indexOf('.');
		if (dot >= 0) {
			for (Security s : securities) {
				if (s.id().equals(q))
					return s;
			}
			return null;
		}
		Security best = null;
		for (int pass = 0; pass < 2 && best == null; pass++) {
			for (Security s : securities) {
				boolean hit = q.chars().allMatch(Character::isDigit) ? pass == 0 && s.code.equals(q)
						: pass == 0 ? s.pinyin.equals(q) : s.pinyin.startsWith(q);
				if (hit && (best == null || best.index() && !s.index()))
					best = s;
			}
		}
		return best;
	}

	Sector sector(String id, String code) {
		for (Sector s : sectors) {
			if (code != null && s.code.equalsIgnoreCase(code.trim()))
				return s;
		}
		for (Sector s : sectors) {
			if (id != null && s.id.equals(id.trim()))
				return s;
		}
		return null;
	}

	// ---- time -------------------------------------------------------------------------------------

	/** The server's local time, or the system property standin.now (yyyy-MM-ddTHH:mm) when set. */
	static LocalDateTime clock() {
		String fixed = System.getProperty("standin.now");
		return fixed == null || fixed.isBlank() ? LocalDateTime.now() : LocalDateTime.parse(fixed.trim());
	}

	/** The Shanghai/Shenzhen day at a local time: 09:30-11:30 and 13:00-15:00, else the last complete day. */
	static Now now(LocalDateTime at) {
		LocalDate d = at.toLocalDate();
		int m = at.getHour() * 60 + at.getMinute();
		if (!trading(d))
			return new Now(tradingOnOrBefore(d), SLOTS);
		if (m < 570)
			return new Now(tradingOnOrBefore(d.minusDays(1)), SLOTS);
		if (m <= 690)
			return new Now(d, m - 570 + 1);
		if (m < 780)
			return new Now(d, 121);
		if (m <= 900)
			return new Now(d, m - 780 + 121);
		return new Now(d, SLOTS);
	}

	/** A world index's day at the same instant in its own zone; its session is spread over the slots. */
	static Now now(World w, LocalDateTime at) {
		ZonedDateTime z = at.atZone(ZoneId.systemDefault()).withZoneSameInstant(w.zone);
		LocalDate d = z.toLocalDate();
		LocalTime t = z.toLocalTime().withSecond(0).withNano(0);
		if (!trading(d))
			return new Now(tradingOnOrBefore(d), SLOTS);
		if (t.isBefore(w.open))
			return new Now(tradingOnOrBefore(d.minusDays(1)), SLOTS);
		if (!t.isBefore(w.close))
			return new Now(d, SLOTS);
		long total = Duration.between(w.open, w.close).toMinutes(), done = Duration.between(w.open, t).toMinutes();
		return new Now(d, 1 + (int) (done * (SLOTS - 1) / total));
	}

	static boolean trading(LocalDate d) {
		return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
	}

	static LocalDate tradingOnOrBefore(LocalDate d) {
		while (!trading(d))
			d = d.minusDays(1);
		return d;
	}

	/** "HH:MM" of a minute slot. */
	static String slotTime(int slot) {
		int m = slot <= 120 ? 570 + slot : 780 + slot - 120;
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	// ---- the model --------------------------------------------------------------------------------

	/** Daily volatility, market loading, sector loading. */
	private static double[] params(Security s) {
		return switch (s.cls) {
		case "A" -> new double[] { 0.020, 0.55, 0.45 };
		case "B" -> new double[] { 0.018, 0.45, 0.30 };
		case "bond" -> new double[] { 0.004, 0.10, 0 };
		case "fund" -> new double[] { 0.012, 0.60, 0 };
		case "ofund" -> new double[] { 0.013, 0.80, 0 };
		case "warrant" -> new double[] { 0.045, 0.50, 0 };
		case "index" -> s.sector.isEmpty() ? new double[] { 0.012, 0.95, 0 } : new double[] { 0.015, 0.60, 0.75 };
		default -> new double[] { 0.010, 0.60, 0 };
		};
	}

	/** Whether the ±10% daily price limit applies. */
	private static boolean limited(Security s) {
		return List.of("A", "B", "fund", "ofund").contains(s.cls);
	}

	/** A typical day's turnover (yuan; for indices and world indices at 10 yuan per share). */
	private static double baseAmount(Security s) {
		double[] range = switch (s.cls) {
		case "A" -> new double[] { 6e7, 4.5e8 };
		case "B" -> new double[] { 4e6, 3e7 };
		case "bond" -> new double[] { 5e6, 6e7 };
		case "fund" -> new double[] { 3e6, 3e7 };
		case "ofund" -> new double[] { 2e7, 2e8 };
		case "warrant" -> new double[] { 5e7, 3e8 };
		default -> new double[] { 5e8, 8e8 };
		};
		return range[0] + (range[1] - range[0]) * uniform(s.key, VOLUME, 0);
	}

	/** Standard shock of a security: market (or global), sector and own parts. */
	private static double shock(Security s, int stream, long t) {
		double[] p = params(s);
		double a = p[1], b = s.sectorKey == 0 ? 0 : p[2], c = Math.sqrt(Math.max(0, 1 - a * a - b * b));
		double z = a * normal(s.cls.equals("world") ? GLOBAL : MARKET, stream, t) + c * normal(s.key, stream, t);
		return b == 0 ? z : z + b * normal(s.sectorKey, stream, t);
	}

	History history(Security s, LocalDate end, int days) {
		return new History(s, end, days);
	}

	/** Closes (cents) of the n trading days ending at end, oldest first; days, bars and quotes on demand. */
	static final class History {
		final Security s;
		final LocalDate[] date;
		final long[] close;
		private final Day[] days;

		History(Security s, LocalDate end, int n) {
			this.s = s;
			int all = n + MEMORY - 1;
			LocalDate[] d = new LocalDate[all];
			LocalDate t = tradingOnOrBefore(end);
			for (int i = all - 1; i >= 0; i--, t = tradingOnOrBefore(t.minusDays(1)))
				d[i] = t;
			double sigma = params(s)[0];
			double[] eps = new double[all];
			for (int i = 0; i < all; i++)
				eps[i] = sigma * shock(s, DAILY, d[i].toEpochDay());
			date = new LocalDate[n];
			close = new long[n];
			days = new Day[n];
			for (int i = 0; i < n; i++) {
				double x = 0, w = 1;
				for (int k = 0; k < MEMORY; k++, w *= PHI)
					x += w * eps[i + MEMORY - 1 - k];
				date[i] = d[i + MEMORY - 1];
				close[i] = Math.max(1, Math.round(s.base * Math.exp(x)));
			}
		}

		/** The full minute path of day i (i >= 1: it needs the previous close). */
		Day day(int i) {
			if (days[i] != null)
				return days[i];
			long prev = close[i - 1], c = close[i], t = date[i].toEpochDay();
			double sigma = params(s)[0], lp = Math.log(prev), lc = Math.log(c);
			double lo = lp + 0.3 * (lc - lp) + 0.3 * sigma * shock(s, OPEN, t);
			double[] w = new double[SLOTS];
			for (int k = 1; k < SLOTS; k++)
				w[k] = w[k - 1] + shock(s, MINUTE, t * SLOTS + k);
			double sm = 0.7 * sigma / Math.sqrt(SLOTS - 1);
			long up = limited(s) ? (prev * 11 + 5) / 10 : Long.MAX_VALUE, down = limited(s) ? (prev * 9 + 5) / 10 : 1;
			long[] price = new long[SLOTS], volume = new long[SLOTS];
			double[] weight = new double[SLOTS];
			double sum = 0;
			for (int k = 0; k < SLOTS; k++) {
				double f = k / (double) (SLOTS - 1);
				long p = Math.round(Math.exp(lo + (lc - lo) * f + sm * (w[k] - f * w[SLOTS - 1])));
				price[k] = Math.max(down, Math.min(up, p));
				weight[k] = (0.6 + 0.8 * uniform(s.key, WEIGHT, t * SLOTS + k)) * (k == 0 ? 3 : 1)
						* (1 + 2 * Math.exp(-k / 15.0) + (k > 120 ? 1.2 * Math.exp(-(k - 121) / 15.0) : 0)
								+ 1.5 * Math.exp(-(SLOTS - 1 - k) / 10.0));
				sum += weight[k];
			}
			price[SLOTS - 1] = c;
			double perShare = s.index() ? 10 : s.base / 100.0;
			double v = baseAmount(s) / perShare * Math.exp(0.2 * normal(s.key, VOLUME, t)) * (1 + 3 * Math.abs(lc - lp));
			for (int k = 0; k < SLOTS; k++)
				volume[k] = Math.max(1, Math.round(v * weight[k] / sum / 100)) * 100;
			return days[i] = new Day(date[i], prev, price, volume, down, up);
		}

		/** {open, high, low, close, volume} of day i after its first slots. */
		long[] bar(int i, int slots) {
			Day d = day(i);
			long high = d.price[0], low = d.price[0], vol = 0;
			for (int k = 0; k < slots; k++) {
				high = Math.max(high, d.price[k]);
				low = Math.min(low, d.price[k]);
				vol += d.volume[k];
			}
			return new long[] { d.price[0], high, low, d.price[slots - 1], vol };
		}

		/** The quote of day i (i >= 6: 量比 needs five earlier days) after its first slots. */
		Quote quote(int i, int slots) {
			Day d = day(i);
			long[] bar = bar(i, slots);
			long last = bar[3], vol = bar[4];
			double value = 0;
			for (int k = 0; k < slots; k++)
				value += (double) d.volume[k] * d.price[k];
			long avg = Math.round(value / vol);
			long amount = Math.round(s.index() ? value * 10 / s.base : value / 100);
			double five = 0;
			for (int j = i - 5; j < i; j++)
				five += bar(j, SLOTS)[4] / 5.0;
			long liangbi = Math.round(vol / (double) slots / (five / SLOTS) * 100);
			long[] bp = new long[5], bs = new long[5], ap = new long[5], as = new long[5];
			long weibi = 0;
			if (!s.index()) {
				boolean rising = last >= (slots > 1 ? d.price[slots - 2] : d.prev);
				long bid1 = rising ? last - 1 : last, ask1 = rising ? last : last + 1;
				double lots = Math.max(3, vol / (double) slots / 100 / 4);
				long t = (date[i].toEpochDay() * SLOTS + slots - 1) * 10;
				long bids = 0, asks = 0;
				for (int k = 0; k < 5; k++) {
					if (bid1 - k >= Math.max(1, d.down) && bid1 - k <= d.up) {
						bp[k] = bid1 - k;
						bs[k] = 100 * Math.max(1, Math.round(lots * (0.3 + 1.7 * uniform(s.key, SIZE, t + k))));
						bids += bs[k];
					}
					if (ask1 + k >= Math.max(1, d.down) && ask1 + k <= d.up) {
						ap[k] = ask1 + k;
						as[k] = 100 * Math.max(1, Math.round(lots * (0.3 + 1.7 * uniform(s.key, SIZE, t + 5 + k))));
						asks += as[k];
					}
				}
				weibi = bids + asks == 0 ? 0 : Math.round((bids - asks) * 10000.0 / (bids + asks));
			}
			return new Quote(s, d.prev, bar[0], bar[1], bar[2], last, vol, amount, avg, bp, bs, ap, as, weibi, liangbi);
		}
	}

	/** The current quote of a security (world indices: pass their own Now). */
	Quote quote(Security s, Now now) {
		return new History(s, now.day(), 7).quote(6, now.slots());
	}

	/** Close (cents) of the last trading day on or before day. */
	long close(Security s, LocalDate day) {
		return new History(s, day, 1).close[0];
	}

	// ---- hashing ----------------------------------------------------------------------------------

	private static long fnv(String s) {
		long h = 0xCBF29CE484222325L;
		for (byte b : s.getBytes(java.nio.charset.StandardCharsets.UTF_8))
			h = (h ^ (b & 0xFF)) * 0x100000001B3L;
		return h;
	}

	private static long mix(long z) {
		z += 0x9E3779B97F4A7C15L;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return z ^ (z >>> 31);
	}

	private static long hash(long key, int stream, long t) {
		return mix(key ^ mix(stream * 0x9E3779B97F4A7C15L ^ mix(t)));
	}

	/** Uniform in [0, 1). */
	private static double uniform(long key, int stream, long t) {
		return (hash(key, stream, t) >>> 11) * 0x1.0p-53;
	}

	/** Zero mean, unit variance, bounded by ±3.46: four 16-bit uniforms summed and rescaled. */
	private static double normal(long key, int stream, long t) {
		long h = hash(key, stream, t);
		double sum = 0;
		for (int i = 0; i < 4; i++, h >>>= 16)
			sum += ((h & 0xFFFF) + 0.5) / 65536.0;
		return (sum - 2) * Math.sqrt(3);
	}
}

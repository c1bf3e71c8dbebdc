/*
 * Part of the stub trading server: a stand-in for the firm's trading server, written for this
 * project's tests and its start (see README and ../shared/PROTOCOL.md). This file holds the
 * business state, seeded from stubs/stub-data.txt, and computes every function's answer from that
 * state and the request: sessions, quotes, depth, fees, orders that fill or rest, cancel, amend,
 * paged lists, deposit notes, draws and password changes.
 */
package stubserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Broker {
	/** A business rule refused the request; the message goes back in an error set. */
	static final class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	static final class Account {
		String code, password, name, type;
		final Map<String, BigDecimal> cash = new LinkedHashMap<>(), drawable = new HashMap<>();
		final Map<String, Long> shares = new LinkedHashMap<>();
		final List<String[]> banks = new ArrayList<>();
	}

	static final class Instrument {
		String code, name, market, ccy;
		long lot, volume;
		BigDecimal close, last, open, high, low, turnover;
		final TreeMap<BigDecimal, Long> bids = new TreeMap<>(), asks = new TreeMap<>();
	}

	static final class Order {
		String no, account, code, instr, time;
		boolean buy, open = true;
		long qty;
		BigDecimal price;
	}

	static final class Trade {
		String account, date, time, code, orderNo;
		boolean buy;
		long qty;
		BigDecimal price;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String ORDER_COLUMNS = "Instrument::证券代码,InstrName:101:证券名称,BuySell:101:买卖,"
			+ "Qty::委托数量,Price::委托价格,OInstr:101:报价方式,OrderNo::委托编号,OrderTime::委托时间,BSFlag:4:买卖标志,total_num::总数";
	private static final String TRADE_COLUMNS = "TradeDate::成交日期,TradeTime::成交时间,Instrument::证券代码,"
			+ "InstrName:101:证券名称,BuySell:101:买卖,Qty::成交数量,Price::成交价格,Amount::成交金额,"
			+ "OrderNo::委托编号,BSFlag:4:买卖标志,total_num::总数";
	private static final String MENU_COLUMNS = "uid:4:,pid:4:,name:101:,link::,img::,property:3:";

	private final Map<String, String> phones = new LinkedHashMap<>(), texts = new HashMap<>();
	private final Map<String, String> currencies = new LinkedHashMap<>();
	private final Map<String, String[]> fees = new LinkedHashMap<>();
	private final List<String[]> methods = new ArrayList<>(), firmBanks = new ArrayList<>(), conf = new ArrayList<>();
	private final List<String[]> notes = new ArrayList<>();
	private final List<Object[]> menu = new ArrayList<>(), active = new ArrayList<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Instrument> instruments = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final List<Trade> trades = new ArrayList<>();
	/** App session to the client's Blowfish key, and account session to client code. */
	private final Map<String, String> appKeys = new HashMap<>(), logins = new HashMap<>();
	private int sequence;

	/** Reads the data file: one record a line, fields split by '|', '#' lines are comments. */
	static Broker load(String path) throws IOException {
		Broker b = new Broker();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "phone": b.phones.put(f[1], f[2]); break;
			case "text": b.texts.put(f[1], f[2]); break;
			case "currency": b.currencies.put(f[1], f[2]); break;
			case "method": b.methods.add(new String[] { f[1], f[2] }); break;
			case "firmbank": b.firmBanks.add(new String[] { f[1], f[2] }); break;
			case "fee": b.fees.put(f[1], new String[] { f[2], f[3], f[4] }); break;
			case "conf": b.conf.add(new String[] { f[1], f[2] }); break;
			case "menu": case "active":
				(f[0].equals("menu") ? b.menu : b.active).add(new Object[] { Integer.valueOf(f[1]),
						Integer.valueOf(f[2]), f[3], f[4], f[5], Short.valueOf(f[6]) });
				break;
			case "account":
				Account a = new Account();
				a.code = f[1]; a.password = f[2]; a.name = f[3]; a.type = f[4];
				b.accounts.put(a.code, a);
				break;
			case "cash":
				b.accounts.get(f[1]).cash.put(f[2], new BigDecimal(f[3]));
				b.accounts.get(f[1]).drawable.put(f[2], new BigDecimal(f[4]));
				break;
			case "position": b.accounts.get(f[1]).shares.put(f[2], Long.valueOf(f[3])); break;
			case "bank": b.accounts.get(f[1]).banks.add(new String[] { f[2], f[3] }); break;
			case "instrument":
				Instrument in = new Instrument();
				in.code = f[1]; in.name = f[2]; in.market = f[3]; in.ccy = f[4]; in.lot = Long.parseLong(f[5]);
				in.close = new BigDecimal(f[6]); in.last = new BigDecimal(f[7]); in.open = new BigDecimal(f[8]);
				in.high = new BigDecimal(f[9]); in.low = new BigDecimal(f[10]);
				in.volume = Long.parseLong(f[11]); in.turnover = new BigDecimal(f[12]);
				b.instruments.put(in.code, in);
				break;
			case "bid": case "ask":
				Instrument i = b.instruments.get(f[1]);
				(f[0].equals("bid") ? i.bids : i.asks).put(new BigDecimal(f[2]), Long.valueOf(f[3]));
				break;
			case "trade":
				Trade t = new Trade();
				t.account = f[1];
				t.date = LocalDate.now().plusDays(Integer.parseInt(f[2])).format(DateTimeFormatter.BASIC_ISO_DATE);
				t.time = f[3]; t.code = f[4]; t.buy = f[5].equals("Buy"); t.qty = Long.parseLong(f[6]);
				t.price = new BigDecimal(f[7]); t.orderNo = b.next();
				b.trades.add(t);
				break;
			default: throw new IOException(path + ": unknown line " + line);
			}
		}
		return b;
	}

	String phone() {
		return phones.keySet().iterator().next();
	}

	String checkWord() {
		return phones.get(phone());
	}

	String appKey(String session) {
		return appKeys.get(session);
	}

	private String next() {
		return String.format("%08d", ++sequence);
	}

	private static String newId() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return String.format("%032x", new BigInteger(1, b));
	}

	private static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String text(String name) {
		return texts.getOrDefault(name, "");
	}

	/** 100/1: opens an app session holding the client's key; isok tells a registered device. */
	RecordSet logon(String key, Map<String, String> p) {
		String session = newId();
		appKeys.put(session, key);
		String id = p.getOrDefault("loginID", ""), word = phones.get(id);
		boolean ok = "1".equals(p.get("loginType")) && word != null && md5(id + word).equals(p.get("loginPwd"));
		return new RecordSet("logon", "isok:1:,session::,prd_soft_versn::,reginfo:101:,help:101:,popmsg::,"
				+ "refresh::,servurl::,prd_updateinfo:101:").row(ok ? 1 : 0, session, text("version"),
				text("reginfo"), text("help"), text("popmsg"), text("refresh"), "", text("prd_updateinfo"));
	}

	/** Every function after the app session is known; business refusals become an error set. */
	List<RecordSet> call(String fn, Map<String, String> p) {
		try {
			switch (fn) {
			case "": return List.of(menuSet(active));
			case "100/2":
				RecordSet c = new RecordSet("sys.conf", "name::,value::");
				conf.forEach(r -> c.row((Object[]) r));
				return List.of(menuSet(menu), c);
			case "3505/1": return List.of(login(p));
			case "3505/2": case "3505/3": return List.of(quote(p));
			case "3506/1": return List.of(depth(p));
			case "3505/4": return List.of(fees(p));
			case "3505/14": return List.of(place(p));
			case "505/22": return List.of(cancel(p));
			case "3505/15": return List.of(amend(p));
			case "3505/10": return List.of(password(p));
			case "3505/13": return List.of(transfer(p));
			case "3505/5": return List.of(tradeList(p, false));
			case "3505/6": return List.of(capital(p));
			case "3505/7": return List.of(openOrders(p));
			case "3505/8": return List.of(shareList(p));
			case "3505/9": return List.of(tradeList(p, true));
			case "3505/11": return depositLists();
			case "3505/12": return drawLists(p);
			default: throw new Refused("不支持的功能：" + fn);
			}
		} catch (Refused e) {
			return List.of(RecordSet.error(e.getMessage()));
		}
	}

	private static RecordSet menuSet(List<Object[]> rows) {
		RecordSet rs = new RecordSet("sys.menu", MENU_COLUMNS);
		rows.forEach(rs::row);
		return rs;
	}

	private RecordSet login(Map<String, String> p) {
		Account a = accounts.get(p.getOrDefault("ClntCode", ""));
		if (a == null || !a.password.equals(p.get("Password")))
			throw new Refused("客户号或密码错误");
		String session = newId();
		logins.put(session, a.code);
		return new RecordSet("login", "Session::,ClntCode::,ClntName:101:,AcctType::,PriceTips:101:,ClickTips:101:")
				.row(session, a.code, a.name, a.type, text("PriceTips"), text("ClickTips"));
	}

	/** The account whose open session the request names, under the given code parameter. */
	private Account account(Map<String, String> p, String codeKey) {
		String code = logins.get(p.getOrDefault("Session", ""));
		if (code == null || !code.equals(p.get(codeKey)))
			throw new Refused("帐户未登录或登录已失效，请重新登录");
		return accounts.get(code);
	}

	private Instrument instrument(String code) {
		Instrument in = instruments.get(code);
		if (in == null)
			throw new Refused("证券代码不存在：" + code);
		return in;
	}

	private static BigDecimal decimal(String text, String message) {
		try {
			return new BigDecimal(text.trim());
		} catch (RuntimeException e) {
			throw new Refused(message);
		}
	}

	static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String today() {
		return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static String side(boolean buy) {
		return buy ? "买入" : "卖出";
	}

	/** Cash in the currency less what the account's open buy orders hold, leaving one order out. */
	private BigDecimal freeCash(Account a, String ccy, Order except) {
		BigDecimal free = a.cash.getOrDefault(ccy, BigDecimal.ZERO);
		for (Order o : orders)
			if (o.open && o.buy && o != except && o.account.equals(a.code) && instruments.get(o.code).ccy.equals(ccy))
				free = free.subtract(o.price.multiply(BigDecimal.valueOf(o.qty)));
		return free;
	}

	/** Shares held less what the account's open sell orders hold, leaving one order out. */
	private long freeShares(Account a, String code, Order except) {
		long free = a.shares.getOrDefault(code, 0L);
		for (Order o : orders)
			if (o.open && !o.buy && o != except && o.account.equals(a.code) && o.code.equals(code))
				free -= o.qty;
		return free;
	}

	private BigDecimal drawable(Account a, String ccy) {
		BigDecimal d = a.drawable.getOrDefault(ccy, BigDecimal.ZERO).min(freeCash(a, ccy, null));
		return d.max(BigDecimal.ZERO);
	}

	/** 3505/2 buy, 3505/3 sell: the instrument's quote and what the account can trade. */
	private RecordSet quote(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		Instrument in = instrument(p.get("Instrument"));
		BigDecimal cash = freeCash(a, in.ccy, null).max(BigDecimal.ZERO);
		BigDecimal lotCost = in.last.multiply(BigDecimal.valueOf(in.lot));
		long maxBuy = lotCost.signum() > 0 ? cash.divideToIntegralValue(lotCost).longValue() * in.lot : 0;
		return new RecordSet("quote", "Instrument::证券代码,InstrName:101:证券名称,Market::市场,Price::现价,"
				+ "TradingCCY::币种,CCYDesc:101:币种名称,LotSize::每手股数,Position::可用资金,"
				+ "MaxBuyAmount::最大可买,MaxSell::最大可卖").row(in.code, in.name, in.market, in.last.toPlainString(),
				in.ccy, currencies.getOrDefault(in.ccy, in.ccy), in.lot, money(cash), maxBuy,
				Math.max(0, freeShares(a, in.code, null)));
	}

	/** 3506/1: five levels each side, the resting ones plus the account's own open limit orders. */
	private RecordSet depth(Map<String, String> p) {
		String code = p.get("tradeAcct");
		if (!logins.containsValue(code))
			throw new Refused("帐户未登录或登录已失效，请重新登录");
		Instrument in = instrument(p.get("instrument"));
		TreeMap<BigDecimal, Long> bids = new TreeMap<>(in.bids), asks = new TreeMap<>(in.asks);
		for (Order o : orders)
			if (o.open && o.account.equals(code) && o.code.equals(in.code))
				(o.buy ? bids : asks).merge(o.price, o.qty, Long::sum);
		StringBuilder columns = new StringBuilder("Close::昨收");
		List<Object> row = new ArrayList<>(List.of(in.close.toPlainString()));
		for (String side : new String[] { "Bid", "Ask" }) {
			List<BigDecimal> prices = new ArrayList<>(side.equals("Bid") ? bids.descendingKeySet() : asks.keySet());
			for (int level = 1; level <= 5; level++) {
				columns.append(',').append(side).append("Price").append(level).append("::");
				row.add(level <= prices.size() ? prices.get(level - 1).toPlainString() : "");
			}
			for (int level = 1; level <= 5; level++) {
				columns.append(',').append(side).append("Volume").append(level).append("::");
				row.add(level <= prices.size() ? (side.equals("Bid") ? bids : asks).get(prices.get(level - 1)) : "");
			}
		}
		BigDecimal change = in.last.subtract(in.close);
		String rate = in.close.signum() == 0 ? "0.00"
				: change.multiply(BigDecimal.valueOf(100)).divide(in.close, 2, RoundingMode.HALF_UP).toPlainString();
		columns.append(",NowPrice::现价,RiseFallPrice::涨跌,Open::今开,RiseFallRate::涨跌幅,HighPrice::最高,"
				+ "LowPrice::最低,VolumeInHand::总手,Amount::成交额（万）");
		row.addAll(List.of(in.last.toPlainString(), change.toPlainString(), in.open.toPlainString(), rate + "%",
				in.high.toPlainString(), in.low.toPlainString(), in.volume / in.lot, money(in.turnover.movePointLeft(4))));
		return new RecordSet("depth", columns.toString()).row(row.toArray());
	}

	private static boolean buy(Map<String, String> p) {
		String side = p.getOrDefault("BuySell", "");
		if (!side.equals("Buy") && !side.equals("Sell"))
			throw new Refused("买卖方向不正确");
		return side.equals("Buy");
	}

	private static long quantity(String text, Instrument in) {
		long qty = decimal(text, "数量不正确").longValue();
		if (qty <= 0)
			throw new Refused("数量必须大于零");
		if (qty % in.lot != 0)
			throw new Refused("数量必须是每手股数 " + in.lot + " 的整数倍");
		return qty;
	}

	private static BigDecimal best(Instrument in, boolean buy) {
		TreeMap<BigDecimal, Long> book = buy ? in.asks : in.bids;
		return book.isEmpty() ? null : buy ? book.firstKey() : book.lastKey();
	}

	/** An AO order is priced at the best opposite level (or the last price); others need a price above 0. */
	private static BigDecimal price(String instr, String text, Instrument in, boolean buy) {
		if ("AO".equals(instr)) {
			BigDecimal best = best(in, buy);
			return best == null ? in.last : best;
		}
		BigDecimal price = decimal(text, "价格不正确");
		if (price.signum() <= 0)
			throw new Refused("价格必须大于零");
		return price;
	}

	/** 3505/4: each fee is its rate on Qty x Price, at least its minimum. */
	private RecordSet fees(Map<String, String> p) {
		account(p, "ClntCode");
		Instrument in = instrument(p.get("Instrument"));
		boolean buy = buy(p);
		BigDecimal amount = price(p.get("OrderInstruction"), p.get("Price"), in, buy)
				.multiply(BigDecimal.valueOf(quantity(p.get("Qty"), in)));
		StringBuilder columns = new StringBuilder();
		List<Object> row = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<String, String[]> fee : fees.entrySet()) {
			BigDecimal f = amount.multiply(new BigDecimal(fee.getValue()[1])).max(new BigDecimal(fee.getValue()[2]))
					.setScale(2, RoundingMode.HALF_UP);
			total = total.add(f);
			columns.append(fee.getKey()).append("::").append(fee.getValue()[0]).append(',');
			row.add(f.toPlainString());
		}
		row.add(total.toPlainString());
		return new RecordSet("fees", columns + "TotalFee::费用合计").row(row.toArray());
	}

	/** Refuses an order the account cannot cover, leaving the order itself out of what is held. */
	private void cover(Account a, Order o) {
		Instrument in = instruments.get(o.code);
		if (o.buy && o.price.multiply(BigDecimal.valueOf(o.qty)).compareTo(freeCash(a, in.ccy, o)) > 0)
			throw new Refused("可用资金不足");
		if (!o.buy && o.qty > freeShares(a, o.code, o))
			throw new Refused("可卖股份不足");
	}

	/** Fills an order that crosses the best opposite level, or an AO order, there and at once. */
	private void match(Order o) {
		Instrument in = instruments.get(o.code);
		BigDecimal best = best(in, o.buy);
		boolean ao = "AO".equals(o.instr);
		if (!ao && (best == null || (o.buy ? o.price.compareTo(best) < 0 : o.price.compareTo(best) > 0)))
			return;
		BigDecimal price = best == null ? in.last : best;
		TreeMap<BigDecimal, Long> book = o.buy ? in.asks : in.bids;
		if (best != null) {
			long left = book.get(best) - o.qty;
			if (left > 0)
				book.put(best, left);
			else
				book.remove(best);
		}
		BigDecimal amount = price.multiply(BigDecimal.valueOf(o.qty));
		Account a = accounts.get(o.account);
		a.cash.merge(in.ccy, o.buy ? amount.negate() : amount, BigDecimal::add);
		long held = a.shares.getOrDefault(o.code, 0L) + (o.buy ? o.qty : -o.qty);
		if (held == 0)
			a.shares.remove(o.code);
		else
			a.shares.put(o.code, held);
		in.last = price;
		in.high = in.high.max(price);
		in.low = in.low.min(price);
		in.volume += o.qty;
		in.turnover = in.turnover.add(amount);
		o.open = false;
		Trade t = new Trade();
		t.account = o.account; t.date = today(); t.time = o.time; t.code = o.code; t.orderNo = o.no;
		t.buy = o.buy; t.qty = o.qty; t.price = price;
		trades.add(t);
	}

	/** 3505/14: checks, numbers and keeps an order; it fills at once when it crosses. */
	private RecordSet place(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		Instrument in = instrument(p.get("Instrument"));
		Order o = new Order();
		o.account = a.code;
		o.code = in.code;
		o.buy = buy(p);
		o.qty = quantity(p.get("Qty"), in);
		o.instr = p.getOrDefault("OrderInstruction", "LL");
		o.price = price(o.instr, p.get("Price"), in, o.buy);
		o.time = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
		cover(a, o);
		o.no = next();
		orders.add(o);
		match(o);
		return new RecordSet("order", "OrderNo::委托编号").row(o.no);
	}

	private Order openOrder(Account a, String no) {
		for (Order o : orders)
			if (o.no.equals(no) && o.account.equals(a.code)) {
				if (!o.open)
					throw new Refused("委托已成交或已撤销：" + no);
				return o;
			}
		throw new Refused("委托不存在：" + no);
	}

	/** 505/22: cancels an open order of the account. */
	private RecordSet cancel(Map<String, String> p) {
		Order o = openOrder(account(p, "AmendBy"), p.get("OrderNo"));
		o.open = false;
		return new RecordSet("cancel", "OrderNo::委托编号").row(o.no);
	}

	/** 3505/15: a new price or instruction and a quantity no larger; it may then fill. */
	private RecordSet amend(Map<String, String> p) {
		Account a = account(p, "AmendBy");
		Order o = openOrder(a, p.get("OrderNo"));
		Instrument in = instruments.get(o.code);
		long qty = quantity(p.get("Qty"), in);
		if (qty > o.qty)
			throw new Refused("改单数量不能大于原委托数量");
		String instr = p.getOrDefault("OrderInstruction", o.instr);
		BigDecimal price = price(instr, p.get("Price"), in, o.buy);
		long oldQty = o.qty;
		BigDecimal oldPrice = o.price;
		String oldInstr = o.instr;
		o.qty = qty;
		o.price = price;
		o.instr = instr;
		try {
			cover(a, o);
		} catch (Refused e) {
			o.qty = oldQty;
			o.price = oldPrice;
			o.instr = oldInstr;
			throw e;
		}
		match(o);
		return new RecordSet("amend", "OrderNo::委托编号").row(o.no);
	}

	/** 3505/10: needs the old password; the new one holds for the next login. */
	private RecordSet password(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		if (!a.password.equals(p.get("OldPassword")))
			throw new Refused("原密码错误");
		String word = p.getOrDefault("NewPassword", "");
		if (word.isEmpty())
			throw new Refused("新密码不能为空");
		a.password = word;
		return new RecordSet("password", "ClntCode::客户号").row(a.code);
	}

	/** 3505/13: a deposit note (APIRC) is recorded; a draw (APIRD) lowers the drawable amount. */
	private RecordSet transfer(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		String ccy = p.getOrDefault("CCY", ""), type = p.getOrDefault("TxnType", "");
		String comAcct = p.getOrDefault("ComAcct", ""), direct = p.getOrDefault("ComDirect", "");
		if (!currencies.containsKey(ccy))
			throw new Refused("币种不正确");
		BigDecimal amount = decimal(p.get("Amount"), "金额不正确");
		if (amount.signum() <= 0)
			throw new Refused("金额必须大于零");
		String ref;
		if (type.equals("APIRC")) {
			if (methods.stream().noneMatch(m -> m[0].equals(direct)))
				throw new Refused("存款方式不正确");
			if (firmBanks.stream().noneMatch(b -> b[1].equals(comAcct)))
				throw new Refused("收款银行帐号不正确");
			ref = "CK" + next();
		} else if (type.equals("APIRD")) {
			if (a.banks.stream().noneMatch(b -> b[1].equals(comAcct)))
				throw new Refused("银行帐号不正确");
			if (amount.compareTo(drawable(a, ccy)) > 0)
				throw new Refused("取款金额超过可取金额");
			a.drawable.put(ccy, drawable(a, ccy).subtract(amount));
			a.cash.merge(ccy, amount.negate(), BigDecimal::add);
			ref = "QK" + next();
		} else {
			throw new Refused("业务类型不正确");
		}
		notes.add(new String[] { ref, a.code, type, ccy, money(amount), p.get("Date"), comAcct, direct });
		return new RecordSet("transfer", "RefNo::编号").row(ref);
	}

	/** One page of rows from poststr (offset) and count, each row carrying total_num. */
	private static RecordSet page(String columns, List<Object[]> rows, Map<String, String> p) {
		RecordSet rs = new RecordSet("list", columns);
		int from = Math.max(0, number(p.get("poststr"), 0)), count = number(p.get("count"), 20);
		for (int i = from; i < rows.size() && i < from + count; i++) {
			Object[] row = Arrays.copyOf(rows.get(i), rows.get(i).length + 1);
			row[row.length - 1] = rows.size();
			rs.row(row);
		}
		return rs;
	}

	/** Today's trades, or with history those from DateFrom to DateTo (yyyyMMdd). */
	private RecordSet tradeList(Map<String, String> p, boolean history) {
		Account a = account(p, "ClntCode");
		String from = history ? p.getOrDefault("DateFrom", "") : today();
		String to = history ? p.getOrDefault("DateTo", "") : today();
		if (!from.matches("\\d{8}") || !to.matches("\\d{8}"))
			throw new Refused("日期不正确");
		List<Object[]> rows = new ArrayList<>();
		for (Trade t : trades)
			if (t.account.equals(a.code) && t.date.compareTo(from) >= 0 && t.date.compareTo(to) <= 0)
				rows.add(new Object[] { t.date, t.time, t.code, instruments.get(t.code).name, side(t.buy), t.qty,
						t.price.toPlainString(), money(t.price.multiply(BigDecimal.valueOf(t.qty))), t.orderNo, t.buy ? 1 : -1 });
		rows.sort(Comparator.comparing((Object[] r) -> r[0] + "" + r[8]).reversed());
		return page(TRADE_COLUMNS, rows, p);
	}

	private RecordSet openOrders(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		List<Object[]> rows = new ArrayList<>();
		for (Order o : orders)
			if (o.open && o.account.equals(a.code))
				rows.add(new Object[] { o.code, instruments.get(o.code).name, side(o.buy), o.qty,
						o.price.toPlainString(), o.instr, o.no, o.time, o.buy ? 1 : -1 });
		return page(ORDER_COLUMNS, rows, p);
	}

	private RecordSet capital(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		List<Object[]> rows = new ArrayList<>();
		for (Map.Entry<String, BigDecimal> c : a.cash.entrySet())
			rows.add(new Object[] { c.getKey(), currencies.getOrDefault(c.getKey(), c.getKey()), money(c.getValue()),
					money(freeCash(a, c.getKey(), null)), money(drawable(a, c.getKey())) });
		return page("CCY::币种,CCYDesc:101:币种名称,Position::资金余额,Available::可用资金,"
				+ "DrawableAmount::可取金额,total_num::总数", rows, p);
	}

	private RecordSet shareList(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		List<Object[]> rows = new ArrayList<>();
		for (Map.Entry<String, Long> s : a.shares.entrySet()) {
			Instrument in = instruments.get(s.getKey());
			rows.add(new Object[] { in.code, in.name, s.getValue(), freeShares(a, in.code, null),
					in.last.toPlainString(), in.last.subtract(in.close).toPlainString(),
					money(in.last.multiply(BigDecimal.valueOf(s.getValue()))), in.ccy });
		}
		return page("Instrument::证券代码,InstrName:101:证券名称,Qty::持有数量,Available::可卖数量,Price::现价,RiseFall::涨跌,"
				+ "MarketValue::市值,CCY::币种,total_num::总数", rows, p);
	}

	/** The deposit note's three sets: currencies, deposit methods and the firm's banks. */
	private List<RecordSet> depositLists() {
		RecordSet c = new RecordSet("currency", "CCY::币种,CCYDesc:101:币种名称");
		currencies.forEach((code, desc) -> c.row(code, desc));
		RecordSet m = new RecordSet("method", "Type::方式,Description:101:存款方式");
		methods.forEach(r -> m.row((Object[]) r));
		RecordSet b = new RecordSet("bank", "BankDesc:101:银行,AccountNumber::帐号");
		firmBanks.forEach(r -> b.row((Object[]) r));
		return List.of(c, m, b);
	}

	/** The draw's two sets: the client's banks, and its currencies with balance and drawable amount. */
	private List<RecordSet> drawLists(Map<String, String> p) {
		Account a = account(p, "ClntCode");
		RecordSet b = new RecordSet("bank", "BankDesc:101:银行,AccountNumber::帐号");
		a.banks.forEach(r -> b.row((Object[]) r));
		RecordSet c = new RecordSet("currency", "CCY::币种,CCYDesc:101:币种名称,Position::资金余额,DrawableAmount::可取金额");
		for (Map.Entry<String, BigDecimal> e : a.cash.entrySet())
			c.row(e.getKey(), currencies.getOrDefault(e.getKey(), e.getKey()), money(e.getValue()),
					money(drawable(a, e.getKey())));
		return List.of(b, c);
	}
}

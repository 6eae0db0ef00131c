package com.tallelio.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's state and methods: users with their prepaid card, member cards and
 * iPoint vouchers, kept in memory and seeded from stubs/server/seed.json. Every method computes
 * its reply from this state, and every action changes it and writes its records at once.
 */
public class Wallet {

	static final String[] LANGUAGES = { "", "_zh", "_en" };

	final JSONObject seed;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, PrepaidCard> prepaidCards = new LinkedHashMap<String, PrepaidCard>();
	private int memberSequence = 0, voucherSequence = 0;

	public static class User {
		public String login, password, name, email, mobileCode, mobile, docType, docNum, registrationDate;
		public String lang = "";
		public final Set<String> tokens = new LinkedHashSet<String>();
		public PrepaidCard prepaidCard;
		public final List<MemberCard> memberCards = new ArrayList<MemberCard>();
		/** The iPoint card's vouchers; the iPoint balance is the sum of their balances. */
		public final List<Voucher> vouchers = new ArrayList<Voucher>();
		/** The prepaid card's top-ups with their status, oldest first. */
		public final List<JSONObject> topups = new ArrayList<JSONObject>();

		public long iPoints() {
			long sum = 0;
			for (Voucher voucher : vouchers)
				sum += voucher.balance;
			return sum;
		}

		MemberCard memberCard(String partnerId, String cardId) {
			for (MemberCard card : memberCards)
				if (String.valueOf(card.type.optInt("partnerId")).equals(partnerId) && String.valueOf(card.type.optInt("cardId")).equals(cardId))
					return card;
			return null;
		}
	}

	public static class Voucher {
		public String voucherNum, issueDate, expiryDate;
		public long balance;
		public final List<Record> items = new ArrayList<Record>();

		void change(long value, boolean exchange, String cn, String zh, String en) {
			balance += value;
			Record item = new Record(0, value, balance, cn, zh, en);
			item.exchange = exchange;
			items.add(item);
		}
	}

	public static class PrepaidCard {
		public String cardNumber, pin;
		public BigDecimal balance;
		public User owner;
		/** The card's transactions, oldest first. */
		public final List<JSONObject> transactions = new ArrayList<JSONObject>();
		/** The tea-card membership on the card, with its record lists by method, or null. */
		public JSONObject t2t;

		/** Credits the card and writes the transaction, which it gives. */
		JSONObject load(BigDecimal amount, String description, String midPrefix) throws JSONException {
			balance = balance.add(amount);
			LocalDateTime now = LocalDateTime.now();
			JSONObject transaction = new JSONObject().put("date", now.format(DateTimeFormatter.ISO_LOCAL_DATE))
					.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))).put("description", description)
					.put("amount", money(amount)).put("code", "LOAD").put("mid", midPrefix + now.format(DateTimeFormatter.ofPattern("yyMMddHHmmssSSS")));
			transactions.add(transaction);
			return transaction;
		}
	}

	public static class MemberCard {
		public JSONObject type;
		public String memberNum, memberCardNum;
		/** Balance of each of the card's points, by lpId. */
		public final Map<Integer, Long> balances = new LinkedHashMap<Integer, Long>();
		/** Every change of a balance, oldest first. */
		public final List<Record> records = new ArrayList<Record>();

		/** Changes a balance and writes its record. */
		public void change(int lpId, long value, String cn, String zh, String en) {
			balances.put(lpId, balances.get(lpId) + value);
			records.add(new Record(lpId, value, balances.get(lpId), cn, zh, en));
		}

		long balanceAt(int lpId, String date) {
			long balance = 0;
			for (Record record : records)
				if (record.lpId == lpId && record.date.compareTo(date) <= 0)
					balance = record.balance;
			return balance;
		}
	}

	/** One change of a point or voucher balance. */
	public static class Record {
		public final int lpId;
		public final long value, balance;
		public final String date, time;
		public final String[] desc;
		/** Whether an exchange wrote it. */
		public boolean exchange;

		Record(int lpId, long value, long balance, String cn, String zh, String en) {
			LocalDateTime now = LocalDateTime.now();
			this.lpId = lpId;
			this.value = value;
			this.balance = balance;
			this.date = now.format(DateTimeFormatter.ISO_LOCAL_DATE);
			this.time = now.format(DateTimeFormatter.ofPattern("HH:mm"));
			this.desc = new String[] { cn, zh, en };
		}

		/** The record of a seeded balance, on the date that it was opened. */
		Record(int lpId, long balance, String date) {
			this.lpId = lpId;
			this.value = balance;
			this.balance = balance;
			this.date = date;
			this.time = "09:00";
			this.desc = new String[] { "期初结余", "期初結餘", "Opening balance" };
		}

		JSONObject descriptions(JSONObject target) throws JSONException {
			for (int i = 0; i < LANGUAGES.length; i++)
				target.put("desc" + LANGUAGES[i], desc[i]);
			return target;
		}

		boolean within(String from, String to) {
			return Wallet.within(date, from, to);
		}
	}

	Wallet(JSONObject seed) throws JSONException {
		this.seed = seed;
		JSONArray cards = seed.getJSONArray("prepaidCards");
		for (int i = 0; i < cards.length(); i++) {
			PrepaidCard card = new PrepaidCard();
			card.cardNumber = cards.getJSONObject(i).getString("cardNumber");
			card.pin = cards.getJSONObject(i).getString("pin");
			card.balance = new BigDecimal(cards.getJSONObject(i).getString("balance"));
			JSONArray transactions = cards.getJSONObject(i).optJSONArray("transactions");
			for (int j = 0; transactions != null && j < transactions.length(); j++)
				card.transactions.add(transactions.getJSONObject(j));
			card.t2t = cards.getJSONObject(i).optJSONObject("t2t");
			prepaidCards.put(card.cardNumber, card);
		}
		JSONArray seededUsers = seed.getJSONArray("users");
		for (int i = 0; i < seededUsers.length(); i++) {
			JSONObject u = seededUsers.getJSONObject(i);
			User user = newUser(u.getString("login"), u.getString("password"), u.getString("name"), u.getString("mobile"));
			user.email = u.getString("email");
			user.mobileCode = u.getString("mobileCode");
			user.docType = u.getString("docType");
			user.docNum = u.getString("docNum");
			user.registrationDate = u.getString("registrationDate");
			if (u.has("prepaidCard"))
				take(user, prepaidCards.get(u.getString("prepaidCard")));
			JSONArray memberCards = u.getJSONArray("memberCards");
			for (int j = 0; j < memberCards.length(); j++) {
				JSONObject c = memberCards.getJSONObject(j);
				MemberCard card = addMemberCard(user, cardType(c.getInt("partnerId"), c.getInt("cardId")), c.getString("memberCardNum"));
				card.memberNum = c.getString("memberNum");
				JSONObject balances = c.getJSONObject("balances");
				for (Integer lpId : new ArrayList<Integer>(card.balances.keySet())) {
					long balance = balances.optLong(String.valueOf(lpId), 0);
					card.balances.put(lpId, balance);
					if (balance != 0)
						card.records.add(new Record(lpId, balance, user.registrationDate));
				}
			}
			JSONArray vouchers = u.getJSONArray("vouchers");
			for (int j = 0; j < vouchers.length(); j++) {
				JSONObject v = vouchers.getJSONObject(j);
				Voucher voucher = new Voucher();
				voucher.voucherNum = v.getString("voucherNum");
				voucher.balance = v.getLong("balance");
				voucher.issueDate = v.getString("issueDate");
				voucher.items.add(new Record(0, voucher.balance, voucher.issueDate));
				voucher.expiryDate = LocalDate.parse(voucher.issueDate).plusDays(seed.getJSONObject("iPointCard").getInt("voucherDays")).toString();
				user.vouchers.add(voucher);
			}
			JSONArray topups = u.getJSONArray("topups");
			for (int j = 0; j < topups.length(); j++)
				user.topups.add(topups.getJSONObject(j));
		}
	}

	/** A registered user, or null. */
	public User user(String login) {
		return login == null ? null : users.get(login);
	}

	/** A prepaid card, or null. */
	public PrepaidCard prepaidCard(String cardNumber) {
		return prepaidCards.get(cardNumber);
	}

	/** Answers one server method, or null when there is no such method. */
	synchronized JSONObject call(String method, Map<String, String> form) throws Exception {
		switch (method) {
		case "PostLogin":
			return login(form);
		case "PostCardUserRegistration":
			return registerWithPrepaidCard(form);
		case "iWalletRegisterMemberCardList":
			return memberCardTypes();
		case "iWalletRegisterMemberCardAction":
			return registerWithMemberCard(form);
		case "PostActivateDeviceToken":
			return activateToken(form);
		case "PostDeactivateDeviceToken":
			return deactivateToken(form);
		case "iWalletLanguageUpdate":
			return updateLanguage(form);
		case "PostCardLoginPasswordUpdate":
			return updatePassword(form);
		case "iMemberCardSummary":
			return cardSummary(user(form.get("name")));
		case "BilateralAgreementList":
			return agreementList(user(form.get("name")));
		case "BilateralAgreementProductService":
			return agreementProducts(form.get("code"));
		case "iMemberPartnerCardList":
			return partnerCardList(user(form.get("name")));
		case "iMemberPartnerCardDetail":
			return cardDetail(user(form.get("name")), form.get("partnerId"), form.get("cardId"));
		case "iMemberLoyaltyPointUsage":
			return pointUsage(user(form.get("name")), form);
		case "iMemberPointExchangeInfo":
			return exchangeInfo(user(form.get("name")), form.get("type"), form.get("partnerId"), form.get("cardId"));
		case "iMemberTargetLoyaltyPointExchangeInfo":
			return exchangeTargets(user(form.get("name")), form.get("partnerId"), form.get("cardId"), Integer.parseInt(form.get("lpId")));
		case "iMemberPointExchangeAction":
			return exchange(user(form.get("name")), form);
		case "iPointUsage":
			return iPointUsage(user(form.get("name")), form);
		case "iVoucherUsage":
			return voucherUsage(user(form.get("name")), form);
		case "PostCardCustomerInfo":
			return customerInfo(prepaidCard(form.get("cardno")));
		case "PostCardBalanceInfo":
			return balanceInfo(prepaidCard(form.get("cardnum")));
		case "PostCardTransactionInfo":
			return transactions(prepaidCard(form.get("cardnum")), form.get("fromdate"), form.get("todate"));
		case "iMemberiBrandCardTopup":
			return topUp(user(form.get("name")), form.get("action"), new BigDecimal(form.get("amount")));
		case "iMemberiBrandCardTopupHistory":
			return topUpHistory(user(form.get("name")), form);
		case "PostT2TSummary":
			return teaSummary(prepaidCard(form.get("cardno")));
		case "PostT2TGiftRecord":
		case "PostT2TCertRecord":
		case "PostT2TTVRecord":
		case "PostT2TViewTopupRecord":
			return teaRecords(prepaidCard(form.get("cardno")).t2t.getJSONArray(method), form.get("from"), form.get("to"));
		case "PostCardTopup":
			return teaTopUp(prepaidCard(form.get("cardno")), new BigDecimal(form.get("amount")));
		default:
			return null;
		}
	}

	// ---- accounts ----

	JSONObject login(Map<String, String> form) throws JSONException {
		User user = user(form.get("name"));
		boolean login = user != null && user.password.equals(form.get("password"));
		return new JSONObject().put("login", login)
				.put("cardNum", login && user.prepaidCard != null ? user.prepaidCard.cardNumber : "");
	}

	JSONObject registerWithPrepaidCard(Map<String, String> form) throws JSONException {
		PrepaidCard card = prepaidCards.get(form.get("cardno"));
		if (card == null)
			return unknownCard();
		if (!card.pin.equals(form.get("pin")))
			return failure("密码错误", "密碼錯誤", "The card PIN is wrong.");
		if (card.owner != null)
			return cardTaken();
		if (user(form.get("loginName")) != null)
			return loginNameTaken();
		User user = newUser(form.get("loginName"), form.get("loginPass"), form.get("name"), form.get("mobile"));
		user.docType = form.get("docType");
		user.docNum = form.get("docNum");
		user.email = form.get("email");
		user.mobileCode = form.get("mobileCode");
		take(user, card);
		return success();
	}

	JSONObject memberCardTypes() throws JSONException {
		JSONArray cards = new JSONArray();
		JSONArray types = seed.getJSONArray("cardTypes");
		for (int i = 0; i < types.length(); i++) {
			JSONObject type = types.getJSONObject(i);
			cards.put(names(new JSONObject().put("partnerId", type.getInt("partnerId")).put("cardId", type.getInt("cardId")),
					"name", type, "name"));
		}
		return new JSONObject().put("cards", cards);
	}

	JSONObject registerWithMemberCard(Map<String, String> form) throws JSONException {
		JSONObject type = cardType(Integer.parseInt(form.get("partnerId")), Integer.parseInt(form.get("cardId")));
		if (type == null)
			return failure("没有此会员卡", "沒有此會員卡", "There is no such member card.");
		for (User other : users.values())
			for (MemberCard card : other.memberCards)
				if (card.type == type && card.memberCardNum.equals(form.get("cardNum")))
					return cardTaken();
		if (user(form.get("login")) != null)
			return loginNameTaken();
		User user = newUser(form.get("login"), form.get("pass"), form.get("name"), form.get("mobile"));
		addMemberCard(user, type, form.get("cardNum"));
		return success();
	}

	JSONObject activateToken(Map<String, String> form) throws JSONException {
		User user = user(form.get("username"));
		boolean success = user != null && form.get("token") != null && !form.get("token").isEmpty();
		if (success)
			user.tokens.add(form.get("token"));
		return new JSONObject().put("success", success);
	}

	JSONObject deactivateToken(Map<String, String> form) throws JSONException {
		boolean success = false;
		for (User user : users.values())
			success |= user.tokens.remove(form.get("token"));
		return new JSONObject().put("success", success);
	}

	JSONObject updateLanguage(Map<String, String> form) throws JSONException {
		User user = user(form.get("name"));
		boolean known = user != null && user.tokens.contains(form.get("token"));
		if (known)
			user.lang = form.get("lang");
		return new JSONObject().put("result", known);
	}

	JSONObject updatePassword(Map<String, String> form) throws JSONException {
		User user = user(form.get("loginName"));
		if (user == null || !user.password.equals(form.get("oldPass"))
				|| (form.containsKey("cardno") && (user.prepaidCard == null || !user.prepaidCard.cardNumber.equals(form.get("cardno")))))
			return failure("旧密码错误", "舊密碼錯誤", "The old password is wrong.");
		String newPass = form.get("newPass");
		if (newPass == null || newPass.length() < 6 || newPass.length() > 20)
			return failure("新密码须有6至20个字符", "新密碼須有6至20個字元", "The new password must have 6 to 20 characters.");
		user.password = newPass;
		return success();
	}

	// ---- cards and agreements ----

	/** The prepaid card "mc" first, then the iPoint card "ic", then the member cards. */
	JSONObject cardSummary(User user) throws JSONException {
		JSONArray cards = new JSONArray();
		if (user != null) {
			if (user.prepaidCard != null)
				cards.put(ownCard(seed.getJSONObject("prepaidCard"), "", user.prepaidCard.cardNumber,
						user.prepaidCard.balance == null ? "" : user.prepaidCard.balance.toPlainString()));
			cards.put(ownCard(seed.getJSONObject("iPointCard"), "", "", String.valueOf(user.iPoints())));
			for (MemberCard card : user.memberCards) {
				JSONObject summary = new JSONObject().put("partnerId", card.type.getString("partnerId"))
						.put("cardId", card.type.getString("cardId")).put("memberNum", card.memberNum)
						.put("memberCardNum", card.memberCardNum).put("imageUrl", card.type.getString("imageUrl"));
				names(summary, "partnerName", partner(card.type.getInt("partnerId")), "name");
				names(summary, "cardName", card.type, "name");
				JSONArray points = new JSONArray();
				for (Map.Entry<Integer, Long> balance : card.balances.entrySet())
					points.put(names(new JSONObject().put("lpId", String.valueOf(balance.getKey())), "lpName", point(card.type, balance.getKey()), "name")
							.put("balance", String.valueOf(balance.getValue())));
				cards.put(summary.put("loyaltyPoints", points));
			}
		}
		return new JSONObject().put("cards", cards);
	}

	/** The prepaid or iPoint card, whose one point is its balance. */
	private static JSONObject ownCard(JSONObject type, String memberNum, String memberCardNum, String balance) throws JSONException {
		JSONObject card = new JSONObject().put("partnerId", type.getString("partnerId")).put("cardId", type.getString("cardId"))
				.put("memberNum", memberNum).put("memberCardNum", memberCardNum).put("imageUrl", type.getString("imageUrl"));
		names(card, "partnerName", type, "name");
		names(card, "cardName", type, "name");
		JSONObject point = names(new JSONObject().put("lpId", "0"), "lpName", type, "pointName").put("balance", balance);
		return card.put("loyaltyPoints", new JSONArray().put(point));
	}

	/** The agreements that the user's member cards take part in. */
	JSONObject agreementList(User user) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray agreements = seed.getJSONArray("agreements");
		for (int i = 0; i < agreements.length(); i++) {
			JSONObject agreement = agreement(agreements.getJSONObject(i), user);
			if (agreement.getJSONArray("cards").length() > 0)
				list.put(agreement);
		}
		return new JSONObject().put("agreement", list);
	}

	/** One agreement, with the user's cards and points that it takes. */
	JSONObject agreement(JSONObject seeded, User user) throws JSONException {
		JSONObject agreement = new JSONObject().put("code", seeded.getString("code")).put("imageUrl", seeded.getString("imageUrl"))
				.put("psPartnerId", seeded.getString("psPartnerId")).put("ptPartnerId", seeded.getString("ptPartnerId"))
				.put("startDate", seeded.getString("startDate")).put("endDate", seeded.getString("endDate"));
		names(agreement, "name", seeded, "name");
		names(agreement, "desc", seeded, "desc");
		names(agreement, "psPartnerName", partner(seeded.getInt("psPartnerId")), "name");
		names(agreement, "ptPartnerName", partner(seeded.getInt("ptPartnerId")), "name");
		JSONArray cards = new JSONArray();
		JSONArray points = seeded.getJSONArray("points");
		for (int i = 0; i < points.length(); i++)
			for (MemberCard card : user == null ? new ArrayList<MemberCard>() : user.memberCards)
				if (card.type.getInt("cardId") == points.getJSONArray(i).getInt(0)) {
					int lpId = points.getJSONArray(i).getInt(1);
					JSONObject entry = new JSONObject().put("cardId", card.type.getString("cardId"))
							.put("lpId", String.valueOf(lpId)).put("balance", card.balances.get(lpId));
					names(entry, "cardName", card.type, "name");
					cards.put(names(entry, "lpName", point(card.type, lpId), "name"));
				}
		return agreement.put("cards", cards);
	}

	JSONObject agreementProducts(String code) throws JSONException {
		JSONArray products = new JSONArray();
		JSONArray agreements = seed.getJSONArray("agreements");
		for (int i = 0; i < agreements.length(); i++) {
			if (!agreements.getJSONObject(i).getString("code").equals(code))
				continue;
			JSONArray seeded = agreements.getJSONObject(i).getJSONArray("products");
			for (int j = 0; j < seeded.length(); j++) {
				JSONObject p = seeded.getJSONObject(j);
				JSONObject product = new JSONObject().put("partnerId", agreements.getJSONObject(i).getString("psPartnerId"))
						.put("psId", p.getString("psId")).put("code", p.getString("code"))
						.put("price", p.getString("price")).put("currency", p.getString("currency"));
				names(product, "name", p, "name");
				names(product, "desc", p, "desc");
				JSONArray photos = new JSONArray();
				for (int k = 0; k < p.getJSONArray("photos").length(); k++)
					photos.put(new JSONObject().put("photoId", String.valueOf(k + 1)).put("imageUrl", p.getJSONArray("photos").getString(k)));
				JSONArray points = new JSONArray();
				for (int k = 0; k < p.getJSONArray("points").length(); k++) {
					JSONArray point = p.getJSONArray("points").getJSONArray(k);
					points.put(new JSONObject().put("cardId", point.getString(0)).put("lpId", point.getString(1)).put("value", point.getString(2)));
				}
				products.put(product.put("photos", photos).put("points", points));
			}
		}
		return new JSONObject().put("products", products);
	}

	// ---- member cards, points and exchanges ----

	/** The iPoint card first, then the member cards, each with its place in the list. */
	JSONObject partnerCardList(User user) throws JSONException {
		JSONArray records = new JSONArray();
		JSONObject iPointCard = seed.getJSONObject("iPointCard");
		records.put(names(new JSONObject().put("partnerId", iPointCard.getString("partnerId")).put("cardId", iPointCard.getString("cardId"))
				.put("imageUrl", iPointCard.getString("imageUrl")).put("order", 1), "cardName", iPointCard, "name"));
		for (MemberCard card : user.memberCards)
			records.put(names(new JSONObject().put("partnerId", card.type.getString("partnerId")).put("cardId", card.type.getString("cardId"))
					.put("imageUrl", card.type.getString("imageUrl")).put("order", records.length() + 1), "cardName", card.type, "name"));
		return new JSONObject().put("ipoint", String.valueOf(user.iPoints())).put("total", records.length()).put("records", records);
	}

	JSONObject cardDetail(User user, String partnerId, String cardId) throws JSONException {
		MemberCard card = user.memberCard(partnerId, cardId);
		JSONArray points = new JSONArray();
		for (Map.Entry<Integer, Long> balance : card.balances.entrySet()) {
			JSONObject type = point(card.type, balance.getKey());
			points.put(names(new JSONObject().put("lpId", String.valueOf(balance.getKey())), "lpName", type, "name")
					.put("exToiPoint", type.getDouble("toRatio") > 0).put("exFromiPoint", type.getDouble("fromRatio") > 0)
					.put("toRatio", type.getDouble("toRatio")).put("fromRatio", type.getDouble("fromRatio"))
					.put("balance", String.valueOf(balance.getValue())));
		}
		JSONArray agreements = new JSONArray();
		JSONArray seeded = seed.getJSONArray("agreements");
		for (int i = 0; i < seeded.length(); i++) {
			JSONArray cards = seeded.getJSONObject(i).getJSONArray("points");
			for (int j = 0; j < cards.length(); j++)
				if (cards.getJSONArray(j).getInt(0) == card.type.getInt("cardId")) {
					agreements.put(agreement(seeded.getJSONObject(i), user));
					break;
				}
		}
		return new JSONObject().put("memberNum", card.memberNum).put("memberCardNum", card.memberCardNum)
				.put("name", user.name).put("mobile", user.mobile).put("email", user.email)
				.put("registrationDate", user.registrationDate).put("loyaltyPoints", points).put("agreement", agreements);
	}

	/** A card's point records from the date "from" on, by date, newest first; lpId "0" means all its points. */
	JSONObject pointUsage(User user, Map<String, String> form) throws JSONException {
		MemberCard card = user.memberCard(form.get("partnerId"), form.get("cardId"));
		int lpId = Integer.parseInt(form.get("lpId"));
		Days days = new Days();
		for (int i = card.records.size() - 1; i >= 0; i--) {
			Record record = card.records.get(i);
			if ((lpId != 0 && record.lpId != lpId) || !record.within(form.get("from"), form.get("to")))
				continue;
			JSONObject entry = new JSONObject().put("lpId", String.valueOf(record.lpId)).put("time", record.time).put("value", signed(record.value));
			days.add(record.date, record.descriptions(names(entry, "lpName", point(card.type, record.lpId), "name")));
		}
		JSONArray sections = days.sections("records");
		for (int i = 0; i < sections.length(); i++) {
			long balance = 0;
			for (Integer point : card.balances.keySet())
				if (lpId == 0 || lpId == point)
					balance += card.balanceAt(point, sections.getJSONObject(i).getString("date"));
			sections.getJSONObject(i).put("balance", String.valueOf(balance));
		}
		return new JSONObject().put("sections", sections);
	}

	/**
	 * The points that can be exchanged: type 1, the card's points to iPoint; type 2, iPoint to
	 * the points of all the user's cards; type 3, the card's points that go to other points.
	 */
	JSONObject exchangeInfo(User user, String type, String partnerId, String cardId) throws JSONException {
		JSONArray cards = new JSONArray();
		for (MemberCard card : user.memberCards) {
			if (!type.equals("2") && card != user.memberCard(partnerId, cardId))
				continue;
			JSONArray points = new JSONArray();
			for (Map.Entry<Integer, Long> balance : card.balances.entrySet()) {
				double ratio = type.equals("1") ? point(card.type, balance.getKey()).getDouble("toRatio")
						: type.equals("2") ? point(card.type, balance.getKey()).getDouble("fromRatio")
						: targets(user, card, balance.getKey()).isEmpty() ? 0 : 1;
				if (ratio > 0)
					points.put(names(new JSONObject().put("lpId", String.valueOf(balance.getKey())), "lpName", point(card.type, balance.getKey()), "name")
							.put("balance", String.valueOf(balance.getValue())).put("ratio", ratio)
							.put("srcRate", "1").put("dstRate", rate(ratio)));
			}
			if (points.length() > 0)
				cards.put(card(card).put("loyaltyPoints", points));
		}
		return new JSONObject().put("iPointBalance", String.valueOf(user.iPoints())).put("cards", cards);
	}

	/** The points of the user's cards that a point can be exchanged to, with their rates. */
	JSONObject exchangeTargets(User user, String partnerId, String cardId, int lpId) throws JSONException {
		JSONArray cards = new JSONArray();
		Map<MemberCard, JSONArray> byCard = new LinkedHashMap<MemberCard, JSONArray>();
		MemberCard source = user.memberCard(partnerId, cardId);
		for (JSONObject pair : source == null ? new ArrayList<JSONObject>() : targets(user, source, lpId)) {
			MemberCard target = user.memberCard(pair.getJSONArray("to").getString(0), pair.getJSONArray("to").getString(1));
			int targetLp = pair.getJSONArray("to").getInt(2);
			if (!byCard.containsKey(target))
				byCard.put(target, new JSONArray());
			byCard.get(target).put(names(new JSONObject().put("lpId", String.valueOf(targetLp)), "lpName", point(target.type, targetLp), "name")
					.put("balance", String.valueOf(target.balances.get(targetLp))).put("ratio", pair.getDouble("ratio")));
		}
		for (Map.Entry<MemberCard, JSONArray> target : byCard.entrySet())
			cards.put(card(target.getKey()).put("loyaltyPoints", target.getValue()));
		return new JSONObject().put("cards", cards);
	}

	/** The exchanges from a point of a card to the points of the cards that the user holds. */
	List<JSONObject> targets(User user, MemberCard card, int lpId) throws JSONException {
		List<JSONObject> targets = new ArrayList<JSONObject>();
		JSONArray pairs = seed.getJSONArray("pointExchanges");
		for (int i = 0; i < pairs.length(); i++) {
			JSONArray from = pairs.getJSONObject(i).getJSONArray("from"), to = pairs.getJSONObject(i).getJSONArray("to");
			if (from.getInt(0) == card.type.getInt("partnerId") && from.getInt(1) == card.type.getInt("cardId") && from.getInt(2) == lpId
					&& user.memberCard(to.getString(0), to.getString(1)) != null)
				targets.add(pairs.getJSONObject(i));
		}
		return targets;
	}

	/**
	 * Quotes (action 0) or makes (action 1) an exchange: type 1 points to iPoint, which issues a
	 * voucher; type 2 iPoint to points, which spends the vouchers that expire first; type 3 points
	 * to points.
	 */
	JSONObject exchange(User user, Map<String, String> form) throws JSONException {
		String type = form.get("type");
		MemberCard source = user.memberCard(form.get("srcPartnerId"), form.get("srcCardId"));
		MemberCard target = user.memberCard(form.get("dstPartnerId"), form.get("dstCardId"));
		int sourceLp = Integer.parseInt(form.get("srcPointId")), targetLp = Integer.parseInt(form.get("dstPointId"));
		double ratio = 0;
		if (type.equals("1") && source != null && source.balances.containsKey(sourceLp))
			ratio = point(source.type, sourceLp).getDouble("toRatio");
		else if (type.equals("2") && target != null && target.balances.containsKey(targetLp))
			ratio = point(target.type, targetLp).getDouble("fromRatio");
		else if (type.equals("3") && source != null && target != null)
			for (JSONObject pair : targets(user, source, sourceLp))
				if (pair.getJSONArray("to").getInt(1) == target.type.getInt("cardId") && pair.getJSONArray("to").getInt(2) == targetLp)
					ratio = pair.getDouble("ratio");
		if (ratio <= 0)
			return failure("不提供此兑换", "不提供此兌換", "This exchange is not offered.");
		long amount = (long) Double.parseDouble(form.get("srcAmount"));
		long result = (long) Math.floor(amount * ratio);
		JSONObject reply = success().put("srcRate", "1").put("dstRate", rate(ratio)).put("ratio", ratio)
				.put("srcAmount", String.valueOf(amount)).put("dstAmount", String.valueOf(result));
		if (!"1".equals(form.get("action")))
			return reply;
		long balance = type.equals("2") ? user.iPoints() : source.balances.get(sourceLp);
		if (amount < 100)
			return failure("兑换数量最少为100", "兌換數量最少為100", "The amount must be at least 100.");
		if (amount > balance)
			return failure("余额不足", "餘額不足", "The amount is larger than the balance.");
		String sourceName = type.equals("2") ? "iPoint" : point(source.type, sourceLp).getString("name_en");
		String targetName = type.equals("1") ? "iPoint" : point(target.type, targetLp).getString("name_en");
		if (!type.equals("2"))
			source.change(sourceLp, -amount, "兑换至" + targetName, "兌換至" + targetName, "Exchanged to " + targetName);
		if (!type.equals("1"))
			target.change(targetLp, result, "由" + sourceName + "兑换", "由" + sourceName + "兌換", "Exchanged from " + sourceName);
		if (type.equals("1")) {
			Voucher voucher = new Voucher();
			voucher.voucherNum = String.format("IV9%07d", ++voucherSequence);
			voucher.issueDate = today();
			voucher.expiryDate = LocalDate.now().plusDays(seed.getJSONObject("iPointCard").getInt("voucherDays")).toString();
			voucher.change(result, true, "由" + sourceName + "兑换", "由" + sourceName + "兌換", "Exchanged from " + sourceName);
			user.vouchers.add(voucher);
			reply.put("iVoucherNum", voucher.voucherNum);
		} else if (type.equals("2")) {
			reply.put("iVoucherNum", spend(user, amount, true, "兑换至" + targetName, "兌換至" + targetName, "Exchanged to " + targetName));
		}
		return reply;
	}

	/** Spends iPoints from the vouchers that expire first; gives the numbers of the vouchers spent. */
	String spend(User user, long amount, boolean exchange, String cn, String zh, String en) {
		List<Voucher> vouchers = new ArrayList<Voucher>(user.vouchers);
		vouchers.sort((a, b) -> a.expiryDate.compareTo(b.expiryDate));
		List<String> spent = new ArrayList<String>();
		for (Voucher voucher : vouchers) {
			long part = Math.min(amount, voucher.balance);
			if (part <= 0)
				continue;
			voucher.change(-part, exchange, cn, zh, en);
			spent.add(voucher.voucherNum);
			amount -= part;
		}
		return String.join(", ", spent);
	}

	/** The iPoint records of all the vouchers from the date "from" on, by date; type 2, those of exchanges. */
	JSONObject iPointUsage(User user, Map<String, String> form) throws JSONException {
		List<Object[]> items = new ArrayList<Object[]>();
		for (Voucher voucher : user.vouchers)
			for (Record item : voucher.items)
				if (item.within(form.get("from"), form.get("to")) && (!"2".equals(form.get("type")) || item.exchange))
					items.add(new Object[] { voucher, item });
		items.sort((a, b) -> (((Record) b[1]).date + ((Record) b[1]).time).compareTo(((Record) a[1]).date + ((Record) a[1]).time));
		Days days = new Days();
		for (Object[] entry : items) {
			Record item = (Record) entry[1];
			days.add(item.date, item.descriptions(new JSONObject().put("voucherNum", ((Voucher) entry[0]).voucherNum)
					.put("time", item.time).put("value", signed(item.value))));
		}
		return new JSONObject().put("sections", days.sections("items"));
	}

	/** Every voucher with its balance, dates and history. */
	JSONObject voucherUsage(User user, Map<String, String> form) throws JSONException {
		JSONArray vouchers = new JSONArray();
		for (Voucher voucher : user.vouchers) {
			JSONArray items = new JSONArray();
			for (Record item : voucher.items)
				if (item.within(form.get("from"), form.get("to")))
					items.put(item.descriptions(new JSONObject().put("date", item.date).put("time", item.time).put("value", signed(item.value))));
			vouchers.put(new JSONObject().put("voucherNum", voucher.voucherNum).put("balance", String.valueOf(voucher.balance))
					.put("issueDate", voucher.issueDate).put("expiryDate", voucher.expiryDate).put("items", items));
		}
		return new JSONObject().put("vouchers", vouchers);
	}

	// ---- the prepaid card ----

	JSONObject customerInfo(PrepaidCard card) throws JSONException {
		if (card == null || card.owner == null)
			return unknownCard();
		User user = card.owner;
		return success().put("cardNumber", card.cardNumber).put("realName", user.name).put("email", user.email)
				.put("loginName", user.login).put("registrationDate", user.registrationDate).put("mobile", user.mobile)
				.put("idType", user.docType).put("idNum", user.docNum)
				.put("userStatus", "1").put("userStatusName", "正常").put("userStatusName_zh", "正常")
				.put("cardStatus", "1").put("cardStatusName", "有效").put("cardStatusName_zh", "有效").put("cardStatusName_en", "Active");
	}

	JSONObject balanceInfo(PrepaidCard card) throws JSONException {
		if (card == null)
			return unknownCard();
		return success().put("balance", money(card.balance));
	}

	/** The card's transactions from the date "from" on, by date, newest first. */
	JSONObject transactions(PrepaidCard card, String from, String to) throws JSONException {
		if (card == null)
			return unknownCard();
		Days days = new Days();
		for (int i = card.transactions.size() - 1; i >= 0; i--) {
			JSONObject t = card.transactions.get(i);
			String date = t.getString("date");
			if (within(date, from, to))
				days.add(date, new JSONObject().put("time", t.getString("time")).put("description", t.getString("description"))
					.put("amount", t.getString("amount")).put("postDate", date).put("code", t.getString("code"))
					.put("srcCurrency", "MOP").put("srcAmount", t.getString("amount")).put("billCurrency", "MOP").put("mid", t.getString("mid")));
		}
		return success().put("section", days.sections("records"));
	}

	/**
	 * Quotes (action 0) the iPoints that an amount needs, or (action 1) tops the prepaid card up
	 * with them: it spends the iPoints, credits the card and writes the transaction and the
	 * top-up record.
	 */
	JSONObject topUp(User user, String action, BigDecimal amount) throws JSONException {
		JSONObject prepaid = seed.getJSONObject("prepaidCard");
		long rate = prepaid.getLong("iPointsPerUnit");
		long required = amount.multiply(BigDecimal.valueOf(rate)).setScale(0, RoundingMode.CEILING).longValueExact();
		BigDecimal maxAmount = BigDecimal.valueOf(user.iPoints() / rate);
		JSONObject reply = success().put("ratioText", rate + " iPoints = 1.00").put("maxAmount", money(maxAmount)).put("reqValue", required);
		if (!"1".equals(action))
			return reply;
		if (user.prepaidCard == null)
			return unknownCard();
		if (amount.compareTo(BigDecimal.valueOf(prepaid.getLong("minTopup"))) < 0)
			return failure("充值金额最少为500", "充值金額最少為500", "The amount must be at least 500.");
		if (amount.compareTo(maxAmount) > 0 || required > user.iPoints())
			return failure("iPoint不足", "iPoint不足", "There are not enough iPoints for this amount.");
		JSONArray desc = prepaid.getJSONArray("topupDesc");
		spend(user, required, false, desc.getString(0), desc.getString(1), desc.getString(2));
		JSONObject transaction = user.prepaidCard.load(amount, desc.getString(2), "IW");
		user.topups.add(new JSONObject().put("date", transaction.getString("date")).put("time", transaction.getString("time"))
				.put("amount", money(amount)).put("status", "3"));
		return reply;
	}

	/** The top-ups from the date "from" on, by date, newest first, named in the language asked for. */
	JSONObject topUpHistory(User user, Map<String, String> form) throws JSONException {
		int language = "cn".equals(form.get("lang")) ? 0 : "zh".equals(form.get("lang")) ? 1 : 2;
		JSONObject prepaid = seed.getJSONObject("prepaidCard");
		Days days = new Days();
		for (int i = user.topups.size() - 1; i >= 0; i--) {
			JSONObject topup = user.topups.get(i);
			if (within(topup.getString("date"), form.get("from"), form.get("to")))
				days.add(topup.getString("date"), new JSONObject().put("time", topup.getString("time")).put("type", "2").put("status", topup.getString("status"))
					.put("statusName", prepaid.getJSONObject("statusNames").getJSONArray(topup.getString("status")).getString(language))
					.put("amount", topup.getString("amount")).put("desc", prepaid.getJSONArray("topupDesc").getString(language)));
		}
		return new JSONObject().put("sections", days.sections("records"));
	}

	// ---- the tea card on the prepaid card ----

	/** The tea-card member, his certificates and travel-voucher balance; memberNum "" when the card has none. */
	JSONObject teaSummary(PrepaidCard card) throws JSONException {
		JSONObject t2t = card == null ? null : card.t2t;
		User owner = card == null || card.owner == null ? new User() : card.owner;
		return new JSONObject().put("memberNum", t2t == null ? "" : t2t.getString("memberNum"))
				.put("name", String.valueOf(owner.name)).put("mobile", String.valueOf(owner.mobile)).put("email", String.valueOf(owner.email))
				.put("registrationDate", t2t == null ? "" : t2t.getString("registrationDate"))
				.put("cert", t2t == null ? "0" : t2t.getString("cert")).put("tv", t2t == null ? "0" : t2t.getString("tv"));
	}

	/** One of the tea card's record lists, from the date "from" on, by date, newest first. */
	static JSONObject teaRecords(JSONArray records, String from, String to) throws JSONException {
		Days days = new Days();
		for (int i = records.length() - 1; i >= 0; i--) {
			String date = records.getJSONObject(i).getString("date");
			if (within(date, from, to))
				days.add(date, new JSONObject().put("desc", records.getJSONObject(i).getString("desc")).put("value", records.getJSONObject(i).getString("value")));
		}
		return new JSONObject().put("sections", days.sections("records"));
	}

	/** Tops the prepaid card up from the travel-voucher balance, one for one, from the least top-up on. */
	JSONObject teaTopUp(PrepaidCard card, BigDecimal amount) throws JSONException {
		JSONObject t2t = card == null ? null : card.t2t;
		BigDecimal vouchers = t2t == null ? BigDecimal.ZERO : new BigDecimal(t2t.getString("tv"));
		if (t2t == null || amount.compareTo(BigDecimal.valueOf(seed.getJSONObject("prepaidCard").getLong("minTopup"))) < 0
				|| amount.compareTo(vouchers) > 0)
			return new JSONObject().put("success", false);
		String date = today();
		t2t.put("tv", money(vouchers.subtract(amount)));
		t2t.getJSONArray("PostT2TTVRecord").put(new JSONObject().put("date", date).put("desc", "Prepaid card top-up").put("value", money(amount.negate())));
		t2t.getJSONArray("PostT2TViewTopupRecord").put(new JSONObject().put("date", date).put("desc", "Top-up with travel vouchers").put("value", money(amount)));
		card.load(amount, "Top-up with travel vouchers", "T2T");
		return new JSONObject().put("success", true);
	}

	static String money(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static JSONObject unknownCard() throws JSONException {
		return failure("卡号不存在", "卡號不存在", "The card number is unknown.");
	}

	/** A member card's ids and names. */
	JSONObject card(MemberCard card) throws JSONException {
		JSONObject json = new JSONObject().put("partnerId", card.type.getString("partnerId")).put("cardId", card.type.getString("cardId"));
		names(json, "partnerName", partner(card.type.getInt("partnerId")), "name");
		return names(json, "cardName", card.type, "name");
	}

	static String signed(long value) {
		return value > 0 ? "+" + value : String.valueOf(value);
	}

	/** A rate as short decimal text: 2 for 2.0, 0.5 for 0.5. */
	static String rate(double ratio) {
		return BigDecimal.valueOf(ratio).stripTrailingZeros().toPlainString();
	}

	// ---- helpers ----

	/** Entries grouped by date in the order they come, as the sections of a log. */
	static class Days {
		private final Map<String, JSONArray> days = new LinkedHashMap<String, JSONArray>();

		void add(String date, JSONObject entry) {
			days.computeIfAbsent(date, key -> new JSONArray()).put(entry);
		}

		JSONArray sections(String entries) throws JSONException {
			JSONArray sections = new JSONArray();
			for (Map.Entry<String, JSONArray> day : days.entrySet())
				sections.put(new JSONObject().put("date", day.getKey()).put(entries, day.getValue()));
			return sections;
		}
	}

	/** Whether a date lies from "from" on and up to "to"; an absent or empty bound is open. */
	static boolean within(String date, String from, String to) {
		return (from == null || date.compareTo(from) >= 0) && (to == null || to.isEmpty() || date.compareTo(to) <= 0);
	}

	JSONObject partner(int partnerId) throws JSONException {
		JSONArray partners = seed.getJSONArray("partners");
		for (int i = 0; i < partners.length(); i++)
			if (partners.getJSONObject(i).getInt("partnerId") == partnerId)
				return partners.getJSONObject(i);
		return null;
	}

	static JSONObject point(JSONObject cardType, int lpId) throws JSONException {
		JSONArray points = cardType.getJSONArray("points");
		for (int i = 0; i < points.length(); i++)
			if (points.getJSONObject(i).getInt("lpId") == lpId)
				return points.getJSONObject(i);
		return null;
	}

	private User newUser(String login, String password, String name, String mobile) {
		User user = new User();
		user.login = login;
		user.password = password;
		user.name = name;
		user.mobile = mobile;
		user.email = "";
		user.registrationDate = today();
		users.put(login, user);
		return user;
	}

	private static void take(User user, PrepaidCard card) {
		user.prepaidCard = card;
		card.owner = user;
	}

	private MemberCard addMemberCard(User user, JSONObject type, String memberCardNum) throws JSONException {
		MemberCard card = new MemberCard();
		card.type = type;
		card.memberNum = String.format("M%07d", ++memberSequence);
		card.memberCardNum = memberCardNum;
		JSONArray points = type.getJSONArray("points");
		for (int i = 0; i < points.length(); i++)
			card.balances.put(points.getJSONObject(i).getInt("lpId"), 0L);
		user.memberCards.add(card);
		return card;
	}

	JSONObject cardType(int partnerId, int cardId) throws JSONException {
		JSONArray types = seed.getJSONArray("cardTypes");
		for (int i = 0; i < types.length(); i++)
			if (types.getJSONObject(i).getInt("partnerId") == partnerId && types.getJSONObject(i).getInt("cardId") == cardId)
				return types.getJSONObject(i);
		return null;
	}

	/** Copies a text in its three languages, from key, key_zh and key_en of source. */
	static JSONObject names(JSONObject target, String targetKey, JSONObject source, String key) throws JSONException {
		for (String language : LANGUAGES)
			target.put(targetKey + language, source.getString(key + language));
		return target;
	}

	static JSONObject success() throws JSONException {
		return new JSONObject().put("result", true);
	}

	static JSONObject failure(String cn, String zh, String en) throws JSONException {
		return new JSONObject().put("result", false).put("errorMsg", cn).put("errorMsg_zh", zh).put("errorMsg_en", en);
	}

	private static JSONObject cardTaken() throws JSONException {
		return failure("此卡已被注册", "此卡已被註冊", "This card is already registered.");
	}

	private static JSONObject loginNameTaken() throws JSONException {
		return failure("登录名已被使用", "登入名稱已被使用", "This login name is already in use.");
	}

	public static String today() {
		return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
	}
}

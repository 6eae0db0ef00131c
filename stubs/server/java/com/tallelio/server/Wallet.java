package com.tallelio.server;

import java.math.BigDecimal;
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
	private int memberSequence = 0;

	public static class User {
		public String login, password, name, email, mobileCode, mobile, docType, docNum, registrationDate;
		public String lang = "";
		public final Set<String> tokens = new LinkedHashSet<String>();
		public PrepaidCard prepaidCard;
		public final List<MemberCard> memberCards = new ArrayList<MemberCard>();
		/** The iPoint card's vouchers; the iPoint balance is the sum of their balances. */
		public final List<Voucher> vouchers = new ArrayList<Voucher>();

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
	}

	public static class PrepaidCard {
		public String cardNumber, pin;
		public BigDecimal balance;
		public User owner;
	}

	public static class MemberCard {
		public JSONObject type;
		public String memberNum, memberCardNum;
		/** Balance of each of the card's points, by lpId. */
		public final Map<Integer, Long> balances = new LinkedHashMap<Integer, Long>();
	}

	Wallet(JSONObject seed) throws JSONException {
		this.seed = seed;
		JSONArray cards = seed.getJSONArray("prepaidCards");
		for (int i = 0; i < cards.length(); i++) {
			PrepaidCard card = new PrepaidCard();
			card.cardNumber = cards.getJSONObject(i).getString("cardNumber");
			card.pin = cards.getJSONObject(i).getString("pin");
			card.balance = new BigDecimal(cards.getJSONObject(i).getString("balance"));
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
				for (Integer lpId : new ArrayList<Integer>(card.balances.keySet()))
					card.balances.put(lpId, balances.optLong(String.valueOf(lpId), 0));
			}
			JSONArray vouchers = u.getJSONArray("vouchers");
			for (int j = 0; j < vouchers.length(); j++) {
				JSONObject v = vouchers.getJSONObject(j);
				Voucher voucher = new Voucher();
				voucher.voucherNum = v.getString("voucherNum");
				voucher.balance = v.getLong("balance");
				voucher.issueDate = v.getString("issueDate");
				voucher.expiryDate = LocalDate.parse(voucher.issueDate).plusDays(seed.getJSONObject("iPointCard").getInt("voucherDays")).toString();
				user.vouchers.add(voucher);
			}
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
			return failure("卡号不存在", "卡號不存在", "The card number is unknown.");
		if (!card.pin.equals(form.get("pin")))
			return failure("密码错误", "密碼錯誤", "The card PIN is wrong.");
		if (card.owner != null)
			return failure("此卡已被注册", "此卡已被註冊", "This card is already registered.");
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
					return failure("此卡已被注册", "此卡已被註冊", "This card is already registered.");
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

	// ---- helpers ----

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

	private static JSONObject loginNameTaken() throws JSONException {
		return failure("登录名已被使用", "登入名稱已被使用", "This login name is already in use.");
	}

	static String today() {
		return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
	}
}

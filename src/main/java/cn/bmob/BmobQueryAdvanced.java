package cn.bmob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个更全的查询方法
 */
public class BmobQueryAdvanced {
	// 定义查询缓存的方式，默认是不缓存的
	public enum CachePolicy {
		IGNORE_CACHE,
		CACHE_THEN_NETWORK,
	};

	private CachePolicy cachePolicy; // 缓存方式
	private String className; // 查询的类明
	private int limit; // 查询结果的数量限制
	private int skip; // 跳过记录数
	private HashMap<String, Object> where; // 查询的条件
	private HashMap<String, Object> orders; // 排序
	/**
	 * This holds the last command built by a find or a get. Both methods and the background tasks
	 * write this one field, and the tasks set it back to null when they finish.
	 */
	BmobCommand command = null;

	/**
	 * This returns the live condition map, not a copy. BmobQueryWhereOr and BmobQueryWhereAnd read
	 * conditions through it.
	 */
	public HashMap<String, Object> getwhere() {
		return where;
	}

	/**
	 * BmobQueryWhereOr
	 */
	public void addWhere(BmobQueryWhereOr where) {
		// This replaces the condition map rather than merging into it, so conditions set before
		// are dropped.
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject or = new JSONObject();
		for (String keys : where.getWhere().keySet()) {
			try {
				or.put(keys, where.getWhere().get(keys));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		map.put("$or", or);
		this.where = map;
	}

	/**
	 * BmobQueryWhereAnd
	 */
	public void addWhere(BmobQueryWhereAnd and) {
		// The and-group's own map is adopted, so later changes to the group also change this
		// query.
		this.where = and.getWhere();
	}

	/**
	 * 设置查询的缓存方式，默认是CachePolicy.IGNORE_CACHE
	 * 
	 * @param newCachePolicy
	 *            缓存方式
	 */
	public void setCachePolicy(CachePolicy newCachePolicy) {
		cachePolicy = newCachePolicy;
	}

	/**
	 * 创建一个查询类的新方法
	 * 
	 * @param theClassName
	 *            将要查询的类名
	 */
	public BmobQueryAdvanced(String theClassName) {
		className = theClassName;
		limit = -1;
		skip = 0;
		where = new HashMap<String, Object>();
		orders = new HashMap<String, Object>();
		cachePolicy = CachePolicy.IGNORE_CACHE;
	}

	/**
	 * 返回一个User类的查询
	 */
	public static BmobQueryAdvanced getUserQuery() {
		// _User is the same class name that BmobUser passes to its superclass.
		return new BmobQueryAdvanced("_User");
	}

	/**
	 * 创建一个查询类，同时这个查询类符合给定的条件
	 * 
	 * @param queries
	 *            List of Parse.BmobQueryAdvanced objects representing sub query
	 * @return 新的查询对象
	 */
	public static BmobQueryAdvanced or(List<BmobQueryAdvanced> queries) {
		// Every sub query must name the same class, and the first one sets it. The check is
		// skipped for the first element because className is still null there.
		List<BmobQueryAdvanced> copy = new ArrayList<BmobQueryAdvanced>();
		String className = null;
		for (int i = 0; i < queries.size(); i++) {
			if (className != null) {
				if (queries.get(i).className.equals(className)) {
					// OK
				} else {
					throw new IllegalArgumentException(
							"All of the queries in an or query must be on the same class ");
				}
			}
			className = queries.get(i).className;
			copy.add(queries.get(i));
		}
		// An empty list leaves className null, so this check must run before a query is built from
		// it.
		if (copy.size() == 0) {
			throw new IllegalArgumentException(
					"Can't take an or of an empty list of queries");
		}
		BmobQueryAdvanced query = new BmobQueryAdvanced(className);
		return query.addOrQueries(copy);
	}

	private BmobCommand buildFindCommand() {
		// The wire keys are c for the class name, data for the encoded conditions, l for limit, p
		// for skip and o for sort order.
		BmobCommand command = new BmobCommand("find");
		command.initDefaults();
		command.put("c", className);
		try {
			JSONObject data = new JSONObject();
			for (String keys : where.keySet()) {
				Object object = where.get(keys);
				data.put(keys, Bmob.encodeValue(object));
			}
			command.putJson("data", data);
			// A limit of -1, or any negative limit, means no limit and is not sent. Skip is sent
			// only when above 0.
			if (limit >= 0) {
				command.put("l", limit);
			}
			if (skip > 0) {
				command.put("p", skip);
			}
			// orders is set in the constructor and never reassigned, so o is always sent, as an
			// empty object when no order was added.
			if (orders != null) {
				JSONObject json = new JSONObject();
				for (String key : orders.keySet()) {
					Object value = orders.get(key);
					json.put(key, value);
				}
				command.putJson("o", json);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		return command;
	}

	private ArrayList<BmobObject> parseResults(JSONObject response)
			throws JSONException {
		ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
		// A missing r key throws JSONException, which executeFind turns into a RuntimeException.
		JSONArray results = response.getJSONArray("r");
		if (results != null) {
			for (int i = 0; i < results.length(); ++i) {
				BmobObject result = BmobObject.createForClass(className);
				JSONObject json = results.getJSONObject(i);
				result.mergeJson(json, false);
				answer.add(result);
			}
			return answer;
		} else {
			return answer;
		}
	}

	private ArrayList<BmobObject> findWithPolicy(CachePolicy policy)
			throws BmobException {
		// Both policies run the same find. Whether the cache is used is decided in executeFind
		// from the field cachePolicy, not from this argument.
		switch (policy) {
		case IGNORE_CACHE:
			return executeFind();
		case CACHE_THEN_NETWORK:
			return executeFind();
		default:
			throw new RuntimeException("Unknown cache policy: " + cachePolicy);
		}
	}

	private ArrayList<BmobObject> executeFind() throws BmobException {
		command = buildFindCommand();
		ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
		if (command == null) {
			return answer;
		}
		boolean cache;
		// Any policy other than IGNORE_CACHE reads through the cache.
		if (cachePolicy == CachePolicy.IGNORE_CACHE) {
			cache = false;
		} else {
			cache = true;
		}
		JSONObject result = (JSONObject) command.executeWithCache(cache);
		try {
			return parseResults(result);
		} catch (JSONException e) {
			// The JSON error's own message is not carried into this exception.
			throw new RuntimeException("--------------报错信息-----------------");
		}
	}

	/**
	 * 通过给定的查询类获取到一系列的对象
	 * 
	 * @throws BmobException
	 */
	public ArrayList<BmobObject> find() throws BmobException {
		return findWithPolicy(cachePolicy);
	}

	/**
	 * 在后台执行一次查询
	 * 
	 * @param callback
	 *            查询完成后返回的的数组
	 */
	public void findInBackground(final FindCallback callback) {
		// With CACHE_THEN_NETWORK the callback is first called on the calling thread, before the
		// background task starts, and is called again once that task ends. A failure in the first
		// call does not stop the background run.
		CachePolicy currentPolicy = cachePolicy;
		if (cachePolicy == CachePolicy.CACHE_THEN_NETWORK) {
			// 首先从缓存读取
			try {
				List<BmobObject> results = findWithPolicy(CachePolicy.IGNORE_CACHE);
				callback.done(results, null);
			} catch (BmobException e) {
				callback.done(null, e);
			}
			currentPolicy = CachePolicy.CACHE_THEN_NETWORK;
		}
		// The policy is copied into a final local so the anonymous task can read it.
		final CachePolicy callbackCachePolicy = currentPolicy;
		AsyncTask.execute(new AsyncTask(callback) {
			@Override
			public Object run() throws BmobException {
				ArrayList<BmobObject> result = findWithPolicy(callbackCachePolicy);
				command = null;
				return result;
			}
		});
	}

	/**
	 * 通过一个objectId从parse中获取一个对象。 这个操作是阻塞的，如果这个objectid不存在则返回null
	 * 
	 * @param theObjectId
	 *            从parse中获取的数据ID
	 * 
	 * @return 如果找到的话拿回这条记录，否则返回null
	 */
	public BmobObject get(String theObjectId) throws BmobException {
		return get(theObjectId, true);
	}

	protected BmobObject get(String theObjectId, boolean cache)
			throws BmobException {
		BmobObject ret = BmobObject.createForClass(className);
		// A get is a find with data {_id: objectId}. Only the first returned row is used.
		command = new BmobCommand("find");
		command.initDefaults();
		command.put("c", className);
		JSONObject data = new JSONObject();
		try {
			data.put("_id", theObjectId);
		} catch (JSONException e1) {
			throw new RuntimeException(e1.getMessage());
		}
		command.putJson("data", data);
		JSONObject result = (JSONObject) command.execute();
		try {
			JSONArray jr = result.getJSONArray("r");
			// An empty result gives null, and a malformed reply error 999.
			if (jr.length() > 0) {
				JSONObject j = jr.getJSONObject(0);
				ret.mergeJson(j, false);
			} else {
				ret = null;
			}
		} catch (JSONException e) {
			throw new BmobException(999, "Bad response to find: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * 通过一个 objectId在后台获取一个记录
	 * 
	 * @param objectId
	 *            这个将要从parse中获取到的记录ID
	 * @param callback
	 *            获取到后返回的对象
	 */
	public void getInBackground(final String objectId,
			final GetCallback callback) {
		AsyncTask.execute(new AsyncTask(callback) {
			@Override
			public Object run() throws BmobException {
				BmobObject object = get(objectId, false);
				command = null;
				return object;
			}
		});
	}

	/**
	 * Conditions on one key merge into one JSON object, so whereGreaterThan("age", a) then
	 * whereLessThan("age", b) leaves age mapped to {$gt: a, $lt: b}. A plain value stored by
	 * whereEqualTo on that key is not a JSONObject and is replaced. The same operator given twice
	 * keeps the last value.
	 */
	private void addCondition(String key, String condition, Object value) {
		value = Bmob.encodeValue(value);
		JSONObject whereValue = null;
		if (where.containsKey(key)) {
			Object object = where.get(key);
			if (object instanceof JSONObject) {
				whereValue = (JSONObject) object;
			}
		}
		if (whereValue == null) {
			whereValue = new JSONObject();
		}
		try {
			whereValue.put(condition, value);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		where.put(key, whereValue);
	}

	/**
	 * 在查询结果中加入键值相等的值
	 * 
	 * @param key
	 *            the key to check
	 * @param value
	 *            the value that should be equaled
	 * @return the same query
	 */
	public BmobQueryAdvanced whereEqualTo(String key, Object value) {
		// whereEqualTo stores the raw value, so Dates are encoded here. Other values are encoded
		// when the find command is built.
		if (value instanceof Date) {
			value = Bmob.encodeDate((Date) value);
		}
		where.put(key, value);
		return this;
	}

	/**
	 * 在查询结果中增加这条数据
	 * 
	 * @param key
	 *            the key to check
	 * @param value
	 *            the value that should be equaled
	 * @return the same query
	 */
	public BmobQueryAdvanced whereOrEqualTo(String key, Object value) {
		// $or is a JSONArray of single-key objects. A condition already stored under key is moved
		// into it first, so whereEqualTo("a", x) then whereOrEqualTo("a", y) gives $or: [{a: x},
		// {a: y}]. Only Dates are encoded here.
		if (value instanceof Date) {
			value = Bmob.encodeDate((Date) value);
		}
		String or = "$or";
		JSONArray orData = null;
		if (where.containsKey(or)) {
			Object object = where.get(or);
			if (object instanceof JSONArray) {
				orData = (JSONArray) object;
			}
		}
		if (orData == null) {
			orData = new JSONArray();
		}
		if (where.containsKey(key)) {
			Object data = where.get(key);
			where.remove(key);
			try {
				orData.put(new JSONObject().put(key, data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			JSONObject keyData = new JSONObject();
			keyData.put(key, value);
			orData.put(keyData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		where.put(or, orData);
		return this;
	}

	/**
	 * 增加一个限制，如果一个键的值不等于 value，那么这条记录才会增到查询结果中
	 * 
	 * @param key
	 *            key要检查的键
	 * @param value
	 *            要进行比较的
	 * 
	 * @return the current query.
	 */
	public BmobQueryAdvanced whereNotEqualTo(String key, Object value) {
		addCondition(key, "$ne", value);
		return this;
	}

	/**
	 * 增加一个限制，只有在这一列中是大于给定值的情况下这条记录才会出现在结果中
	 * 
	 * @param key
	 *            要检查的键
	 * @param value
	 *            要比较的值
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereGreaterThan(String key, Object value) {
		addCondition(key, "$gt", value);
		return this;
	}

	/**
	 * 增加一个限制，只有在这一列中是大于等于给定值的情况下这条记录才会出现在结果中
	 * 
	 * @param key
	 *            要检查的键
	 * @param value
	 *            要比较的值
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereGreaterThanOrEqualTo(String key, Object value) {
		addCondition(key, "$gte", value);
		return this;
	}

	/**
	 * 在结果中增加一个限制，只有当这一列是小于给定值的情况下这条数据才会被显示在结果中
	 * 
	 * @param key
	 *            要检查的键
	 * @param value
	 *            要比较的值
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereLessThan(String key, Object value) {
		addCondition(key, "$lt", value);
		return this;
	}

	/**
	 * 增加一个限制，只有在这一列中是小于等于给定值的情况下这条记录才会出现在结果中
	 * 
	 * @param key
	 *            要检查的键
	 * @param value
	 *            要比较的值
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereLessThanOrEqualTo(String key, Object value) {
		addCondition(key, "$lte", value);
		return this;
	}

	/**
	 * Sub queries may carry only conditions. A limit of 0 or more, a skip above 0, or any order
	 * throws. Sub queries built through the constructor start with limit -1, so they pass.
	 */
	private BmobQueryAdvanced addOrQueries(List<BmobQueryAdvanced> queries) {
		JSONArray array = new JSONArray();
		for (BmobQueryAdvanced query : queries) {
			if (query.limit >= 0) {
				throw new IllegalArgumentException(
						"Cannot have limits in sub queries of an 'OR' query");
			}
			if (query.skip > 0) {
				throw new IllegalArgumentException(
						"Cannot have skips in sub queries of an 'OR' query");
			}
			if (query.orders != null && query.orders.size() > 0) {
				throw new IllegalArgumentException(
						"Cannot have an order in sub queries of an 'OR' query");
			}
			try {
				// All conditions of one sub query go into one element, so they hold together.
				JSONObject json = new JSONObject();
				for (String key : query.where.keySet()) {
					json.put(key, query.where.get(key));
				}
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		where.put("$or", array);
		return this;
	}

	/**
	 * 在结果中增加一个限制：只有给定key对应的列中的值是包含给定声明中的其中一个才会被显示出来
	 * 
	 * @param key
	 *            The key to be compared against.
	 * @param values
	 *            The values that will match.
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereContainedIn(String key,
			Collection<? extends Object> values) {
		// Each value is encoded separately. An empty collection gives $in: [].
		JSONArray array = new JSONArray();
		for (Object obj : values) {
			array.put(Bmob.encodeValue(obj));
		}
		addCondition(key, "$in", array);
		return this;
	}

	/**
	 * 增加一个正则表达式限制
	 * 
	 * @param key
	 *            The key to be compared against.
	 * @param regex
	 *            表达式.
	 * @return 当前对象.
	 */
	public BmobQueryAdvanced whereMatches(String key, String regex) {
		addCondition(key, "$regex", regex);
		return this;
	}

	/**
	 * 增加一个包含给定子字符串的查询
	 * 
	 * @param key
	 *            The key to be compared against.
	 * @param substring
	 *            要进行查找的子字符串
	 * @return 当前对象.
	 */
	public BmobQueryAdvanced whereContains(String key, String substring) {
		// Pattern.quote makes regex metacharacters in substring match literally.
		String regex = Pattern.quote(substring);
		whereMatches(key, regex);
		return this;
	}

	/**
	 * 增加一个包含给定子字符串的or查询 （主要是为了支持contains与或）
	 * 
	 * @param key
	 *            The key to be compared against.
	 * @param substring
	 *            要进行查找的子字符串
	 * @return 当前对象.
	 */
	public BmobQueryAdvanced whereOrContains(String key, String substring) {
		// Only an existing $regex condition on key is moved into $or. Other conditions on key stay
		// at the top level.
		String regex = Pattern.quote(substring);
		String regexkey = "$regex";
		String or = "$or";
		JSONArray orData = null;
		if (where.containsKey(or)) {
			Object object = where.get(or);
			if (object instanceof JSONArray) {
				orData = (JSONArray) object;
			}
		}
		if (orData == null) {
			orData = new JSONArray();
		}
		if (where.containsKey(key)) {
			Object data = where.get(key);
			if (data instanceof JSONObject
					&& ((JSONObject) data).has(regexkey)) {
				where.remove(key);
				try {
					orData.put(new JSONObject().put(key, data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			JSONObject keyData = new JSONObject();
			JSONObject regexData = new JSONObject();
			regexData.put(regexkey, regex);
			keyData.put(key, regexData);
			orData.put(keyData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 已有的 $and 条件移入 $or 数组中
		if (where.containsKey("$and")) {
			Object and = where.get("$and");
			where.remove("$and");
			try {
				if (and instanceof JSONArray) {
					JSONArray andData = (JSONArray) and;
					orData.put(new JSONObject().put("$and", andData));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		where.put(or, orData);
		return this;
	}

	/**
	 * 增加一个包含给定子字符串的and查询 （主要是为了支持contains与或）
	 * 
	 * @param key
	 *            The key to be compared against.
	 * @param substring
	 *            要进行查找的子字符串
	 * @return 当前对象.
	 */
	public BmobQueryAdvanced whereAndContains(String key, String substring) {
		String regex = Pattern.quote(substring);
		String regexkey = "$regex";
		String and = "$and";
		JSONArray andData = null;
		if (where.containsKey(and)) {
			Object object = where.get(and);
			if (object instanceof JSONArray) {
				andData = (JSONArray) object;
			}
		}
		if (andData == null) {
			andData = new JSONArray();
		}
		// Only an existing $regex condition on this key is moved into $and. Repeated calls keep
		// appending to the same array.
		if (where.containsKey(key)) {
			Object data = where.get(key);
			if (data instanceof JSONObject
					&& ((JSONObject) data).has(regexkey)) {
				where.remove(key);
				try {
					andData.put(new JSONObject().put(key, data));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			JSONObject keyData = new JSONObject();
			JSONObject regexData = new JSONObject();
			regexData.put(regexkey, regex);
			keyData.put(key, regexData);
			andData.put(keyData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		where.put(and, andData);
		return this;
	}

	/**
	 * 增加一个字符串为前缀的查询
	 * 
	 * @param key
	 *            the key that should be constrained.
	 * @param substring
	 *            要进行查找的前缀
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereStartsWith(String key, String substring) {
		// The ^ anchors the quoted text at the start of the value.
		String regex = "^" + Pattern.quote(substring);
		whereMatches(key, regex);
		return this;
	}

	/**
	 * 增加一个字符串为后缀的查询
	 * 
	 * @param key
	 *            the key that should be constrained.
	 * @param suffix
	 *            要进行查找的后缀
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereEndsWith(String key, String suffix) {
		// The $ anchors the quoted text at the end of the value.
		String regex = Pattern.quote(suffix) + "$";
		whereMatches(key, regex);
		return this;
	}

	/**
	 * 增加一个约束，要求比给定的geopoint 更靠近
	 * 
	 * @param key
	 *            The key to be constrained.
	 * @param point
	 *            The Parse.BmobGeoPoint that must be near this query.
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereNear(String key, BmobGeoPoint point) {
		addCondition(key, "$near", point);
		return this;
	}

	/**
	 * 增加一个约束，要求比给定的geopoint 更靠近并且在给定的英里范围以内
	 * 
	 * @param key
	 *            The key to be constrained.
	 * @param point
	 *            The Parse.BmobGeoPoint that must be near this query.
	 * @param maxDistance
	 *            最大距离，任何在这个范围之外的数值都不能被查询出来(只能为正数)
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereWithinMiles(String key, BmobGeoPoint point,
			double maxDistance) {
		// Miles are turned into radians by dividing by the earth radius. For example, 10 becomes
		// 10 / EARTH_MEAN_RADIUS_MILES.
		whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_MEAN_RADIUS_MILES);
		return this;
	}

	/**
	 * 增加一个约束，要求比给定的geopoint 更靠近并且在给定的千米数范围以内
	 * 
	 * @param key
	 *            The key to be constrained.
	 * @param point
	 *            The Parse.BmobGeoPoint that must be near this query.
	 * @param maxDistance
	 *            最大距离，任何在这个范围之外的数值都不能被查询出来(只能为正数)
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereWithinKilometers(String key,
			BmobGeoPoint point, double maxDistance) {
		// Kilometres are turned into radians the same way, as maxDistance / EARTH_MEAN_RADIUS_KM.
		whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_MEAN_RADIUS_KM);
		return this;
	}

	/**
	 * 增加一个约束，要求比给定的geopoint 更靠近并且在给定的弧度范围以内
	 * 
	 * @param key
	 *            The key to be constrained.
	 * @param point
	 *            The Parse.BmobGeoPoint that must be near this query.
	 * @param maxDistance
	 *            最大距离，任何在这个范围之外的数值都不能被查询出来(只能为正数)
	 * @return 当前对象
	 */
	public BmobQueryAdvanced whereWithinRadians(String key, BmobGeoPoint point,
			double maxDistance) {
		// Both conditions go into one object under key: {$near: point, $maxDistance: radians}. An
		// earlier whereNear on the same key is overwritten.
		addCondition(key, "$near", point);
		addCondition(key, "$maxDistance", maxDistance);
		return this;
	}

	/**
	 * 给查询结果设置一个限制
	 * 
	 * @param newLimit
	 *            设置查询最多能查询到多少数据（负数代表无限制）
	 */
	public void setLimit(int newLimit) {
		// No check is made here. Any negative value means no limit.
		limit = newLimit;
	}

	/**
	 * 获取到目前设置的查询限制
	 * 
	 * @return 查询限制（负数代表没有设置）
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * 查询跳过记录条数
	 * 
	 * @param newSkip
	 *            the number of results to skip. Must be greater than 0.
	 */
	public void setSkip(int newSkip) {
		// No check is made here. Values of 0 or less are not sent.
		skip = newSkip;
	}

	/**
	 * 获取到目前设置的 skip 值
	 * 
	 * @return 跳过的数量
	 */
	public int getSkip() {
		return skip;
	}

	/**
	 * 增加一个排序，根据这个字段进行升序排序
	 * 
	 * @param key
	 *            The key to order by.
	 * @return the same BmobQueryAdvanced, for chaining.
	 */
	public BmobQueryAdvanced orderByAscending(String key) {
		// The direction is 1 for ascending and -1 for descending, and a key set twice keeps the
		// last direction. HashMap does not keep insertion order, so with several keys the order
		// they are sent in is not the order they were added.
		orders.put(key, 1);
		return this;
	}

	/**
	 * 增加一个排序，根据这个字段进行降序排序
	 * 
	 * @param key
	 *            The key to order by.
	 * @return the same BmobQueryAdvanced, for chaining.
	 */
	public BmobQueryAdvanced orderByDescending(String key) {
		orders.put(key, -1);
		return this;
	}
}

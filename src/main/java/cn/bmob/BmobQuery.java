/*
 * Collects query conditions for one Bmob class into a map and turns them into a "find"
 * BmobCommand, sending the where object as data, the limit as l, the skip as p and the sort keys
 * as o. Each condition method changes the shared conditions or orders map and returns this for
 * chaining. find and findInBackground go through fetchResults to findFromServer, which builds the
 * command, runs it and turns each element of the response's r array into a BmobObject of the
 * query's class. get skips the built conditions and looks up a single _id. The request field is
 * shared by these calls, and background tasks set it back to null after they run.
 */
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
 * 封装了类似SQL语句中where的功能，使开发者能够通过较为灵活的方法设定查询条件以查找相关的BmobObject，及
 * 封装过的对象。
 * <p>
 * BmobQuery是基础查询：也就是从Bmob杂乱的数据中对指定的业务数据进行加载。
 * </p>
 */

@SuppressWarnings({"rawtypes", "unchecked"})
public class BmobQuery {

    // Sent as the c field of every command and passed to BmobObject.createForClass, so every
    // result object takes this class.
    private String className; // 要查询的表（Bmob的表）名称，即对应的对象名称

    // Keyed by field name; a value is a plain value for equality or a JSONObject of operators, and
    // the "$or" and "$and" keys hold a JSONArray of sub-condition objects.
    private HashMap<String, Object> conditions; // 查询的条件，即WHERE表达式
    // A value of -1 or below leaves l out of the command, while 0 or more is sent as it is.
    private int limit; // 限制查找的条目数量
    // Sent as p only when greater than 0.
    private int skip; // 指定跳过的条目数量，用于分页
    // Maps a field name to 1 for ascending or -1 for descending.
    private HashMap<String, Object> orders; // 查询指定时的排序规则
    // Chooses how fetchResults runs and whether executeWithCache is asked to cache.
    private CachePolicy cachePolicy; // 查询时使用缓存策略

    public BmobQuery(String theClassName) {
        className = theClassName;
        limit = -1;
        skip = 0;
        conditions = new HashMap<String, Object>();
        orders = new HashMap<String, Object>();
        cachePolicy = CachePolicy.IGNORE_CACHE;
    }

    /**
     * 返回用于用户查询的BmobQuery。
     * 等同于new BmobQuery(“_User”)。
     *
     * @return 用于查找用户信息对应的BmobUser的BmobQuery。
     * @see BmobQuery#BmobQuery(String)
     */
    public static BmobQuery getUserQuery() {
        return new BmobQuery("_User");
    }

    /**
     * 根据指定的BmobQuery列表构造一个OR条件的BmobQuery。
     *
     * @param queries 查询条件列表
     * @return BmobQuery OR条件查询对象
     */
    public static BmobQuery or(List<BmobQuery> queries) {
        // Every query must share the first one's class. For example, a "_User" query followed by a
        // "Post" query throws on the second. An empty list skips the loop and throws at the size
        // check instead.
        List<BmobQuery> localList = new ArrayList<BmobQuery>();
        String className = null;
        for (int i = 0; i < queries.size(); i++) {
            if (className != null && !queries.get(i).className.equals(className)) {
                throw new IllegalArgumentException("All of the queries in an or query must be on the same class ");
            } else {
                className = queries.get(i).className;
            }
            localList.add(queries.get(i));
        }
        if (localList.size() == 0) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }
        // The combined query starts with default limit, skip and order, so those can still be set
        // on the returned query.
        BmobQuery query = new BmobQuery(className);
        return query.addOrConditions(localList);
    }

    // Replaced by each find or get on this instance, and cleared by background tasks once they
    // finish.
    BmobCommand request = null; // 检索时使用的请求信息


    /**
     * 构造查询请求对象。
     */
    private BmobCommand buildFindCommand() {
        BmobCommand command = new BmobCommand("find");
        command.initDefaults();
        command.put("c", className);
        try {
            // 先设置where条件
            JSONObject whereData = new JSONObject();
            for (String key : conditions.keySet()) {
                Object value = conditions.get(key);
                // Every condition value passes through Bmob.encodeReference before it is sent.
                whereData.put(key, Bmob.encodeReference(value));
            }
            command.putJson("data", whereData);
            // With the default of -1 no l is sent; setLimit(0) sends "l":0.
            if (limit >= 0) {
                command.put("l", limit);
            }
            // For example, setSkip(20) sends "p":20, while 0 or a negative skip sends nothing.
            if (skip > 0) {
                command.put("p", skip);
            }
            if (orders == null) {
                return command;
            }
            // 设置查询排序，对应服务器接口中的o域
            JSONObject orderData = new JSONObject();
            for (String key : orders.keySet()) {
                Object value = orders.get(key);
                orderData.put(key, value);
            }
            // An o object is sent even when no order was set, and then it is empty. Because orders
            // is a HashMap, the keys in o may not follow the order of the orderBy calls.
            command.putJson("o", orderData);
            return command;
        } catch (JSONException e) {
            // Wraps JSON errors as unchecked exceptions, so callers of find see a RuntimeException
            // and not a BmobException.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 根据指定的JSON对象提取其中的对象实例。
     *
     * @param response JSON对象
     * @return ArrayList<BmobObject>
     * @throws JSONException
     */
    private ArrayList<BmobObject> parseResults(JSONObject response) throws JSONException {
        // Each element of r is merged into a new object of className. If r is missing or is not an
        // array, getJSONArray throws JSONException and findFromServer turns it into a
        // RuntimeException.
        ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
        JSONArray results;
        if ((results = response.getJSONArray("r")) != null) {
            for (int i = 0; i < results.length(); i++) {
                BmobObject object = BmobObject.createForClass(className);
                object.mergeJson(results.getJSONObject(i), false);
                answer.add(object);
            }
            return answer;
        }
        else {
            return answer;
        }
    }

    /*
     * 按指定的缓存策略同步检索对象列表。
     */
    private ArrayList<BmobObject> fetchResults(CachePolicy policy) throws BmobException {
        // Both policies reach the server with the same call. The policy only matters in
        // findFromServer, which reads the cachePolicy field, not this argument. A null policy
        // throws NullPointerException when the switch runs.
        switch (policy) {
            case IGNORE_CACHE:
                return findFromServer();
            case CACHE_THEN_NETWORK:
                return findFromServer();
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * 同步从服务器查找对象信息。
     *
     * @throws BmobException
     */
    private ArrayList<BmobObject> findFromServer() throws BmobException {
        request = this.buildFindCommand();
        ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
        if (request == null) {
            return answer;
        }
        // Taken from the field, so executeWithCache gets true whenever the query is set to
        // CACHE_THEN_NETWORK, even when fetchResults was called with IGNORE_CACHE.
        boolean isForCaching = false;
        if (cachePolicy != CachePolicy.IGNORE_CACHE) {
            isForCaching = true;
        }
        JSONObject result = (JSONObject) request.executeWithCache(isForCaching);
        try {
            return parseResults(result);
        } catch (JSONException e) {
            // The parse error is replaced by a RuntimeException with a fixed message.
            throw new RuntimeException("--------------报错信息-----------------");
        }
    }

    /**
     * 同步查询符合条件的对象，结果集的大小由BmobQuery.setLimit(int)指定。
     *
     * @throws BmobException 查询过程中可能出现的异常
     */
    public ArrayList<BmobObject> find() throws BmobException {
        // Runs on the calling thread under the query's current policy.
        return fetchResults(cachePolicy);
    }

    /**
     * 异步查询符合条件的对象列表，存于回调对象callback的List<BmobObject>中。
     *
     * @param callback 回调接口
     */
    public void findInBackground(FindCallback callback) {
        // Under CACHE_THEN_NETWORK the callback is called twice: once right away, on the calling
        // thread, with a synchronous fetch or its exception, and again through the background
        // task. Other policies only schedule the task.
        final CachePolicy callbackCachePolicy;
        if (cachePolicy == CachePolicy.CACHE_THEN_NETWORK) {
            try {
                List<BmobObject> cacheResults = this.fetchResults(CachePolicy.IGNORE_CACHE);
                callback.done(cacheResults, null);
            } catch (BmobException e) {
                callback.done(null, e);
            }
            callbackCachePolicy = CachePolicy.CACHE_THEN_NETWORK;

        } else {
            callbackCachePolicy = cachePolicy;
        }

        AsyncTask task = new AsyncTask(callback) {
            @Override
            public final Object run() throws BmobException {
                // Fetches with the policy captured before the task was built, so calling
                // setCachePolicy later does not change this run.
                ArrayList<BmobObject> temp = fetchResults(callbackCachePolicy);
                // Clears the shared field after the fetch. A find or get running at the same time
                // on this instance may see its command replaced or cleared.
                request = null;
                return temp;
            }
        };
        AsyncTask.execute(task);
    }

    /**
     * 同步根据objectId查询表（Bmob）中的唯一对象，并返回BmobObject对象；如未找到则返回null。
     *
     * @param theObjectId 要查询的对象的objectId
     * @return 符合条件的对象，如未找到则返回null。
     * @throws BmobException
     */
    public BmobObject get(String theObjectId) throws BmobException {
        // Passes true as the flag; the lookup is the same either way.
        return get(theObjectId, true);
    }

    // Builds its own find command with data {"_id": theObjectId} and ignores conditions, limit,
    // skip, orders and the cache policy. It uses execute instead of executeWithCache. Only the
    // first element of r is used: an r of two objects returns the first, and an empty r returns
    // null.
    protected BmobObject get(String theObjectId, boolean isMainThread) throws BmobException {
        BmobObject object = BmobObject.createForClass(className);
        request = new BmobCommand("find");
        request.initDefaults();
        request.put("c", className);
        JSONObject data = new JSONObject();
        try {
            data.put("_id", theObjectId);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
        request.putJson("data", data);
        JSONObject result = (JSONObject) request.execute();
        JSONArray jr;
        try {
            if ((jr = result.getJSONArray("r")).length() > 0) {
                JSONObject j = jr.getJSONObject(0);
                object.mergeJson(j, false);
            } else {
                object = null;
            }
        } catch (JSONException e) {
            // Bad response JSON is reported as a BmobException with code 999, unlike find, which
            // throws RuntimeException.
            throw new BmobException(999, "Bad response to find: " + e.getMessage());
        }
        return object;
    }

    /**
     * 异步根据objectId查询表（Bmob）中的唯一对象，查询结果存于回调对象callback的BmobObject中。
     *
     * @param theObjectId 要查询的对象的objectId
     * @param getCallback 回调接口
     */
    public void getInBackground(final String theObjectId, GetCallback getCallback) {
        // Runs the same lookup off the calling thread and clears request afterwards.
        AsyncTask asyncTask = new AsyncTask(getCallback) {
            @Override
            public final Object run() throws BmobException {
                BmobObject object = get(theObjectId, false);
                request = null;
                return object;
            }
        };
        AsyncTask.execute(asyncTask);
    }

    /**
     * 将条件condition及其值value加入key对应的条件对象中。
     *
     * @param key
     * @param condition 条件操作符，如$gt
     * @param value     条件对应的值
     */
    private void putCondition(String key, String condition, Object value) {
        // The value is encoded here when it is stored, and each condition value is encoded again
        // when the command is built.
        value = Bmob.encodeReference(value);

        JSONObject whereValue = null;
        // 如果条件集合中已存在存有条件值的对象（JSONObject），
        // 则在该对象上追加新条件，如whereGreaterThan(key1, 3)和whereLessThan(key1, 53)的组合
        // 为{"key1":{"$gt":3, "$lt": 53}}
        if (conditions.containsKey(key)) {
            Object temp = conditions.get(key);
            // Only an existing operator object is extended. A plain value set by whereEqualTo is
            // replaced, so whereEqualTo("a",1) then whereGreaterThan("a",3) leaves
            // {"a":{"$gt":3}}. Setting the same operator twice keeps only the last value.
            if (temp instanceof JSONObject)
                whereValue = (JSONObject) temp;
        }
        if (whereValue == null)
            whereValue = new JSONObject();
        try {
            whereValue.put(condition, value);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
        conditions.put(key, whereValue);
    }

    /**
     * 设置key对应的字段满足“等于value”的查询条件。
     *
     * @param key
     * @param value 想要查询条件对应的字段满足的数值
     * @return 查询对象，用于链式调用
     */
    public BmobQuery whereEqualTo(String key, Object value) {
        // Dates are encoded first. Any earlier condition on the key, operator objects included, is
        // replaced.
        if (value instanceof Date)
            value = Bmob.encodeDate((Date) value);
        conditions.put(key, value);
        return this;
    }

    /**
     * 设置key对应的字段满足“不等于value”的查询条件。（$ne）
     *
     * @param key
     * @param value
     * @return
     */
    public BmobQuery whereNotEqualTo(String key, Object value) {
        // Merged into the key's operator object, so it can combine with range operators.
        this.putCondition(key, "$ne", value);
        return this;
    }

    /**
     * 设置key对应的字段满足“大于theValue”的查询条件。（$gt）
     *
     * @param key
     * @param theValue 想要查询条件对应的字段满足的数值
     * @return 查询对象，用于链式调用
     */
    public BmobQuery whereGreaterThan(String key, Object theValue) {
        putCondition(key, "$gt", theValue);
        return this;
    }

    /**
     * 设置key对应的字段满足“大于等于theValue”的查询条件。（$gte）
     *
     * @param key
     * @param theValue 想要查询条件对应的字段满足的数值
     * @return 查询对象，用于链式调用
     */
    public BmobQuery whereGreaterThanOrEqualTo(String key, Object theValue) {
        this.putCondition(key, "$gte", theValue);
        return this;
    }

    /**
     * 设置key对应的字段满足“小于theValue”的查询条件。（$lt）
     *
     * @param key
     * @param theValue 想要查询条件对应的字段满足的数值
     * @return 查询对象，用于链式调用
     */
    public BmobQuery whereLessThan(String key, Object theValue) {
        this.putCondition(key, "$lt", theValue);
        return this;
    }

    /**
     * 设置key对应的字段满足“小于等于theValue”的查询条件。（$lte）
     *
     * @param key
     * @param theValue 想要查询条件对应的字段满足的数值
     * @return 查询对象，用于链式调用
     */
    public BmobQuery whereLessThanOrEqualTo(String key, Object theValue) {
        this.putCondition(key, "$lte", theValue);
        return this;
    }

    /**
     * 根据指定的BmobQuery列表构造一个OR条件。该条件仍然保存在当前(this）BmobQuery的条件列表中。
     *
     * @param queries BmobQuery列表
     * @return Query
     */
    private BmobQuery addOrConditions(List<BmobQuery> queries) {
        // An untouched sub query passes, because limit defaults to -1 and skip to 0. Any setLimit
        // of 0 or more, a positive skip or any orderBy call on a sub query makes this throw.
        JSONArray jsonArray = new JSONArray();
        for (BmobQuery query : queries) {
            if (query.limit >= 0)
                throw new IllegalArgumentException("Cannot have limits in sub queries of an 'OR' query");
            else if (query.skip > 0)
                throw new IllegalArgumentException("Cannot have skips in sub queries of an 'OR' query");
            else if (query.orders != null && query.orders.size() > 0)
                throw new IllegalArgumentException("Cannot have an order in sub queries of an 'OR' query");
            else {
                try {
                    // The conditions of one sub query go into one array element, so they are ANDed
                    // together and ORed with the other sub queries. For example, a sub query with
                    // a=1 and b=2 yields {"$or":[{"a":1,"b":2}]}.
                    JSONObject temp = new JSONObject();
                    for (String key : query.conditions.keySet()) { // 每个子查询的条件合为数组中的一个对象
                        temp.put(key, query.conditions.get(key));
                    }
                    jsonArray.put(temp);

                } catch (JSONException e) {
                    // A sub query whose copy fails is printed and left out of the array.
                    e.printStackTrace();
                }
            }
        }

        // Replaces any earlier $or on this query and leaves the other conditions in place, so they
        // are ANDed with it.
        conditions.put("$or", jsonArray);
        return this;
    }

    /**
     * 设置key对应的字段满足“在theValues中”的查询条件。（$in）
     *
     * @param key
     * @param theValues
     * @return
     */
    public BmobQuery whereContainedIn(String key, Collection<? extends Object> theValues) {
        // Duplicates are kept, and an empty collection sends an empty $in array.
        JSONArray array = new JSONArray();
        for (Object val : theValues) {
            val = Bmob.encodeReference(val);
            array.put(val);
        }
        this.putCondition(key, "$in", array);
        return this;
    }

    /**
     * 设置key对应的字段满足“不在theValues中”的查询条件。（$nin）
     *
     * @param key
     * @param theValues
     * @return
     */
    public BmobQuery whereNotContainedIn(String key, Collection<? extends Object> theValues) {
        // Built the same way as $in: each element is encoded, duplicates are kept and an empty
        // collection sends an empty array.
        JSONArray array = new JSONArray();
        for (Object val : theValues) {
            val = Bmob.encodeReference(val);
            array.put(val);
        }
        this.putCondition(key, "$nin", array);
        return this;
    }

    /**
     * 设置key对应的字段满足“使用正则表达式regex来匹配”的查询条件。
     *
     * @param key
     * @param regex
     * @return
     */
    public BmobQuery whereMatches(String key, String regex) {
        // The regex is stored as given. whereContains, whereStartsWith and whereEndsWith share
        // this $regex slot, so whereStartsWith("name","a") then whereEndsWith("name","z") keeps
        // only the second.
        this.putCondition(key, "$regex", regex);
        return this;
    }

    /**
     * 设置key对应的字段满足“包含content”的查询条件。（$regex）
     *
     * @param key
     * @param content 用于判断是否“包含”的字符串，不能为null
     * @return BmobQuery查询对象
     */
    public BmobQuery whereContains(String key, String content) {
        // Pattern.quote makes the text literal, so "a.b" becomes "\Qa.b\E". A null content throws
        // NullPointerException.
        String regex = Pattern.quote(content);
        this.whereMatches(key, regex);
        return this;
    }

    /**
     * 设置key对应的字段满足“包含content”的查询条件，并与已有条件以$and组合。（$regex）
     *
     * @param key
     * @param content 用于判断是否“包含”的字符串，不能为null
     * @return BmobQuery查询对象
     */
    public BmobQuery whereAndContains(String key, String content) {
        // 已生成，且类型为JSONArray（$and + {$regex} || $and + {key: {$regex}, ...}）
        // 新生成，且where中存在相同的key下的字段 && 是$regex的方式 || 新生成，且where中不存在相同的key下的字段
        String regex = Pattern.quote(content);
        // Lets several $regex conditions on one key coexist through $and. For example,
        // whereContains("name","ab") then whereAndContains("name","cd") removes name and leaves
        // $and:[{"name":{"$regex":"\Qab\E"}},{"name":{"$regex":"\Qcd\E"}}].
        String operator = "$regex";
        JSONArray array = null;
        Object temp = null;
        if (this.conditions.containsKey("$and")) {
            temp = this.conditions.get("$and");
            // An existing $and array is reused and appended to in place.
            if (temp instanceof JSONArray)
                array = (JSONArray) temp;
        }
        if (array == null) {
            array = new JSONArray();
        }
        if (this.conditions.containsKey(key)) {
            temp = this.conditions.get(key);
            if (temp instanceof JSONObject) { // 即具有多条件，且其中之一或多个有$regex，通过$and变换
                JSONObject json = (JSONObject) temp;
                // A plain value, or an operator object without $regex, stays as a separate
                // top-level condition and is ANDed with the $and array.
                if (json.has(operator)) { // 只针对已存在$regex条件时
                    this.conditions.remove(key);
                    try {
                        array.put(new JSONObject().put(key, temp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            array.put(new JSONObject().put(key, new JSONObject().put(operator, regex)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.conditions.put("$and", array);
        return this;
    }

    /**
     * 设置key对应的字段满足“以content为开头”的查询条件，content不能为null。
     *
     * @param key
     * @param content
     * @return
     */
    public BmobQuery whereStartsWith(String key, String content) {
        // For example, "ab" gives "^\Qab\E", anchored at the start.
        String regex = "^" + Pattern.quote(content);
        this.whereMatches(key, regex);
        return this;
    }

    /**
     * 加入key对应的字段满足“以content为结束”的查询条件，content不能为null。
     *
     * @param key
     * @param content
     * @return
     */
    public BmobQuery whereEndsWith(String key, String content) {
        // For example, "ab" gives "\Qab\E$", anchored at the end.
        String regex = Pattern.quote(content) + "$";
        this.whereMatches(key, regex);
        return this;
    }

    /**
     * 设置key对应的字段满足“靠近geoPoint”的查询条件。（$near）
     *
     * @param key
     * @param geoPoint
     * @return
     */
    public BmobQuery whereNear(String key, BmobGeoPoint geoPoint) {
        // The point is encoded by putCondition and sits next to any other operators already on the
        // key.
        this.putCondition(key, "$near", geoPoint);
        return this;
    }

    /**
     * 设置key对应的字段满足“距离geoPoint在maxMile英里范围内”的查询条件。
     *
     * @param key
     * @param geoPoint
     * @param maxMile  最大距离（英里，Mile）
     * @return
     */
    public BmobQuery whereWithinMiles(String key, BmobGeoPoint geoPoint, double maxMile) {
        // Dividing a distance by the Earth's mean radius in the same unit gives the angle in
        // radians, so d miles becomes d / EARTH_MEAN_RADIUS_MILES.
        this.whereWithinRadians(key, geoPoint, maxMile / BmobGeoPoint.EARTH_MEAN_RADIUS_MILES);
        return this;
    }

    /**
     * 设置key对应的字段满足“距离geoPoint在maxKilometer千米范围内”的查询条件。
     *
     * @param key
     * @param geoPoint
     * @param maxKilometer 最大距离（千米）
     * @return
     */
    public BmobQuery whereWithinKilometers(String key, BmobGeoPoint geoPoint, double maxKilometer) {
        // Same conversion in kilometres: d / EARTH_MEAN_RADIUS_KM radians.
        this.whereWithinRadians(key, geoPoint, maxKilometer / BmobGeoPoint.EARTH_MEAN_RADIUS_KM);
        return this;
    }

    /**
     * 设置key对应的字段满足“距离geoPoint在maxRadian弧度范围内”的查询条件。
     *
     * @param key
     * @param geoPoint
     * @param maxRadian 最大距离（弧度）
     * @return
     */
    public BmobQuery whereWithinRadians(String key, BmobGeoPoint geoPoint, double maxRadian) {
        // Both operators go into one object, {"$near":point,"$maxDistance":r}. A later whereNear
        // on the key replaces $near but keeps $maxDistance.
        this.putCondition(key, "$near", geoPoint);
        this.putCondition(key, "$maxDistance", maxRadian);
        return this;
    }

    /**
     * 设置返回的结果集的包含的对象条目数上限，即对应服务器上的limit参数；
     * 默认值为数值-1，即无上限。
     *
     * @param newLimit 对象条目数上限
     */
    public void setLimit(int newLimit) {
        // Not checked. A negative value leaves l out, and any value of 0 or more blocks this query
        // as a sub query of or.
        limit = newLimit;
    }

    /**
     * 获得返回的对象数上限，默认为-1，即“无限制”。
     *
     * @return 结果集上限
     */
    public int getLimit() {
        // Returns the stored value unchanged, so the default is -1.
        return limit;
    }

    /**
     * 设置结果集中跳过的对象数量，默认值为0.
     *
     * @param newSkip 指定要跳过的对象数量
     */
    public void setSkip(int newSkip) {
        // Not checked. Values of 0 or less are left out of the command, and a positive value
        // blocks this query as a sub query of or.
        skip = newSkip;
    }

    /**
     * 获得结果集中需要跳过的对象条目数。
     *
     * @return 结果集中需要跳过的对象数量
     */
    public int getSkip() {
        // Returns the stored value, 0 by default.
        return skip;
    }

    /**
     * 指定某项（key）为排序标准，并按照升序进行排列。
     *
     * @param key
     * @return BmobQuery 对象
     */
    public BmobQuery orderByAscending(String key) {
        // A later orderByDescending on the same key overwrites this. Different keys are all sent
        // together.
        orders.put(key, 1);
        return this;
    }

    /**
     * 指定某项（key）为排序标准，并按照降序进行排列。
     *
     * @param key
     * @return BmobQuery 对象
     */
    public BmobQuery orderByDescending(String key) {
        // Stored as -1 in the same map, so it replaces an ascending order on the key.
        orders.put(key, -1);
        return this;
    }

    /**
     * 设置查询时使用的缓存策略，默认为CachePolicy.IGNORE_CACHE。
     *
     * @param newCachePolicy 缓存策略
     */
    public void setCachePolicy(CachePolicy newCachePolicy) {
        // The policy is read when find or findInBackground runs. A null policy makes fetchResults
        // throw NullPointerException.
        cachePolicy = newCachePolicy;
    }

    /**
     * 指定查询时的缓存策略。
     */
    public enum CachePolicy {
        /**
         * 忽略缓存。
         */
        IGNORE_CACHE,
        /**
         * 先查询缓存数据，再查询最新数据。
         */
        CACHE_THEN_NETWORK
    }

}

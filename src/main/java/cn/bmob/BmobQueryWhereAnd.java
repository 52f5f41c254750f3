/*
 * Collects query conditions into one map, which addWhere(BmobQueryWhereAnd) then uses as the
 * query's own where map. Adding a query copies its entries in, and a later key replaces an earlier
 * one.
 */
package cn.bmob;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BmobQueryWhereAnd {

	private HashMap<String, Object> conditions;
	
	public BmobQueryWhereAnd(){
		conditions = new HashMap<String, Object>();
	}

	
	/**
	 * 添加BmobQueryAdvanced类对象
	 * 
	 * @param query
	 *            BmobQueryAdvanced类对象
	 */
	public void add(BmobQueryAdvanced query) {
		HashMap<String, Object> map = query.getwhere();
		for (String key : map.keySet()) {
			conditions.put(key, map.get(key));
		}
	}
	
	/**
	 * 添加BmobQueryWhereOr类对象
	 * 
	 * @param query
	 *            BmobQueryWhereOr类对象
	 */
	public void add(BmobQueryWhereOr query) {
		JSONObject or = new JSONObject();
		for (String key : query.getWhere().keySet()) {
			try {
				or.put(key, query.getWhere().get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 此处应该开始拼装and
		JSONObject json = new JSONObject();
		try {
			json.put("$or", or);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (conditions.size() > 0) {
			for (String key : conditions.keySet()) {
				try {
					json.put(key, conditions.get(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// After the clear, "$and" is the only key: the or-group and every earlier condition sit
		// inside it, and later adds go beside it.
		conditions.clear();
		conditions.put("$and", json);
	}

	public  HashMap<String, Object> getWhere() {
		return conditions;
	}
}

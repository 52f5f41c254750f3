/*
 * Merges the where maps of the added queries into one map, which the or-forms of addWhere and add
 * wrap under "$or". A key repeated across queries keeps the later value.
 */
package cn.bmob;

import java.util.HashMap;

public class BmobQueryWhereOr {

	private HashMap<String, Object> conditions;

	public BmobQueryWhereOr() {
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

	public HashMap<String, Object> getWhere() {
		return conditions;
	}
}

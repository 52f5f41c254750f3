/*
 * Field operation whose encoded form asks the server to drop the field.
 */
package cn.bmob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除字段的操作，发送为 {"__op":"Delete"}
 */
class DeleteOperation implements Operation {

	@Override
	public JSONObject encode() throws JSONException {
		return new JSONObject().put("__op", "Delete");
	}
}

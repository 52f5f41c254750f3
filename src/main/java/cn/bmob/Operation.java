/*
 * Contract for pending field changes; each implementation supplies its JSON.
 */
package cn.bmob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个尚未保存的字段操作，保存时以其JSON形式发送
 */
interface Operation {

	JSONObject encode() throws JSONException;
}

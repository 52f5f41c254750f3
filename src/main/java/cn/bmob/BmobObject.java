/*
 * Keeps a local copy of one row in a Bmob data table and moves it between memory, the server and a
 * JSON file. put and remove edit three maps: field values, unresolved pointers and pending
 * operations. buildSaveCommand and toJson turn those maps into a create or update command; save
 * and its background variants run it and copy the returned id and creation time back. mergeJson
 * goes the other way and rebuilds fields from server or file JSON, which loadFromFile uses to
 * restore an object that saveToFile wrote. Related objects stay as pointers until get fetches them
 * with a query.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.BmobInit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Bmob的数据操作类
 */
public class BmobObject{
	
	static {
        // Runs once, when the class is loaded, so it comes before any object is built or any date
        // value is put.
        BmobInit.createGmtDateFormat();
	}

    /**
     * 检查字段名的规则
     * @param name 字段名
     * @param minLength 首字母之后的最小字符数
     * @param maxLength 首字母之后的最大字符数
     * @return 检查结果
     */
    private boolean isValidName(String name, int minLength, int maxLength) {
        //字段名必須以英文字母開頭，其後為minLength~maxLength個英文字母、數字或下劃線，不能含空格

        String regex = "^[a-zA-Z]\\w{" + minLength + "," + maxLength + "}$";
        // For minLength 1 and maxLength 17 the pattern is ^[a-zA-Z]\w{1,17}$, so a valid name is 2
        // to 18 characters long. "a" fails, "a1" passes, "_a" fails and "my name" fails on the
        // space. matches() tests the whole string, not a part of it.
        return Pattern.compile(regex).matcher(name).matches();
    }

    /**
     * Table name. It is sent as "c" in every command and checked against the name rule in
     * buildSaveCommand; the value "_User" makes createForClass build a BmobUser.
     */
    private String className;

    // Map storing field values
    private HashMap<String, Object> fields;

    // Map of BmobPointers, analogous to the fields map
    private HashMap<String, BmobPointer> pointers;

    // Map of non-saved changes for this object
    private HashMap<String, Operation> operations;

    // Bmob ID of the object on the server (null if not yet saved)
    private String objectId;

    /**
     * Server timestamps are kept as the strings the server sends. This one is set only by
     * mergeJson.
     */
    private String updatedAt;

    /**
     * Filled from the response "createdAt" in save and also by mergeJson; it is null on a new
     * object.
     */
    private String createdAt;

    /**
     * 构造函数
     * @param theClassName 数据表名
     */
    public BmobObject(String theClassName) {
        // All three maps start empty and objectId stays null, so the first save of a new object
        // builds a "create" command.
        className = theClassName;
        operations = new HashMap<String, Operation>();
        fields = new HashMap<String, Object>();
        pointers = new HashMap<String, BmobPointer>();
    }

    /**
     * 根据数据表名创建对象
     * @param theClassName 数据表名
     */
    static BmobObject createForClass(String theClassName) {
        // Only the exact name "_User" gets the BmobUser subclass. loadFromFile passes the stored
        // "c" value here, so a saved "_User" record comes back as a BmobUser.
        if (theClassName.equals("_User")) {
            return new BmobUser();
        } else {
            return new BmobObject(theClassName);
        }
    }

    final BmobPointer toPointer() {
        // An unsaved object has no id to point at, so callers get null instead of a pointer.
        if (objectId == null) {
            return null;
        }
        return new BmobPointer(className, this.objectId);
    }

    /**
     * The date and time this object was last modified, as seen by the server.
     */
    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The date and time this object was created, as seen by the server.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the Bmob ID for this object.
     * @return  The Bmob ID for this object.
     */
    public String getObjectId() {
        return this.objectId;
    }

    /**
     * Sets the objectId field.
     */
    public void setObjectId(String newObjectId) {
        this.objectId = newObjectId;
    }


    /**
     * The method names "create" and "user_signup" mark a newly created record, so mergeJson also
     * copies its createdAt into updatedAt. The operations map is replaced afterwards, which drops
     * every pending operation once the result is merged.
     */
    protected void handleSaveResult(String method, JSONObject json) {
        boolean createdKey = method.equals("create") || method.equals("user_signup");
        mergeJson(json, createdKey);
        operations = new HashMap<String, Operation>();
    }

    /**
     * 同步保存对象
     */
    public void save() throws BmobException {
        // Blocks the caller until the command returns. The background variant uses the same path
        // with false.
        save(true);
    }

    protected void save(boolean authSync) throws BmobException {
        // buildSaveCommand first saves any related object that has no id yet, so those saves
        // finish before this one is sent.
        BmobCommand command = buildSaveCommand();
        if (command == null) {
            // This save was a no-op.
            return;
        }

        // The response must hold a "data" object with "_id" and "createdAt". A missing key stops
        // at that point and the stack trace is printed: objectId can be set while createdAt is
        // not.
        JSONObject jsonResponse = (JSONObject) command.execute();
        try {
            JSONObject jsonData = jsonResponse.getJSONObject("data");
            // Setting objectId here is what turns the next save of this object into an update.
            objectId = jsonData.getString("_id");
            createdAt = jsonData.getString("createdAt");

            // After updating the current user's "_User" record, the local copy in the
            // "currentUser" file is rewritten with the current state.
            if ("update".equals(command.method) && "_User".equals(command.json.getString("c"))
                    && this == BmobUser.getCurrentUser()) {
                // toJson now includes "_id" because objectId is set, so loadFromFile can restore
                // the id from this file.
                saveToFile(Bmob.applicationContext, "currentUser");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 异步保存
     * 
     */
    public void saveInBackground(final SaveCallback callback){
    	// run performs the whole save, including saves of unsaved related objects, and returns
    	// null because save has no result. Any BmobException it throws goes to AsyncTask, which
    	// holds the callback.
    	AsyncTask task = new AsyncTask(callback) {

            @Override
            public final Object run() throws BmobException {
                save(false);
                return null;
            }
        };
        AsyncTask.execute(task);
    }
    
    /**
     * 异步保存的方法
     */
    public void saveInBackground(){
    	saveInBackground(null);
    }

    /**
     * Synchronized on the class, like readFromFile, so a write and a read in this process never
     * interleave. The file in Bmob.getBmobDir() is truncated and refilled with UTF-8 JSON text.
     */
    private static synchronized void writeToFile(String fileName, JSONObject json) {
        File file = new File(Bmob.getBmobDir(), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes("UTF-8"));
                // Encoding and I/O failures are ignored, so a failed write leaves the previous
                // file contents or none; the stream is closed either way.
            } finally {
                out.close();
            }

        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
    }

    /**
     * 删除Bmob对象
     */
    public void delete() throws BmobException {
        // Throws BmobException when the object has never been saved, because without objectId
        // there is no row to name.
        delete(true);
    }

    protected void delete(boolean authSync) throws BmobException {
        if (objectId != null){
        	BmobCommand command = buildDeleteCommand();
        	command.execute();
        }else{
        	// Code 999 is the same code this class uses for its other local checks.
        	throw new BmobException(999, "Delete the target _id is empty.");
        }
    }
    
    /**
     * 异步删除Bmob对象
     */
    public void deleteInBackground(final DeleteCallback callback){
    	// Same pattern as saveInBackground. The 999 error of an unsaved object is thrown inside
    	// run, not by deleteInBackground itself.
    	AsyncTask task = new AsyncTask(callback) {
            @Override
            public final Object run() throws BmobException {
                delete(false);
                return null;
            }
        };
        AsyncTask.execute(task);
    }
    
    /**
     * 异步删除的方法
     */
    public void deleteInBackground(){
    	deleteInBackground(null);
    }

    /**
     * Only the table name and the id are sent; no field values go with a delete.
     */
    private BmobCommand buildDeleteCommand() throws BmobException {
        BmobCommand command = new BmobCommand("delete");
        command.initDefaults();
        command.put("c", className);

        JSONObject data = new JSONObject();
        try {
            // The key is a non-null literal, so the checked JSONException is rethrown unchecked
            // rather than declared.
            data.put("_id", objectId);
        } catch (JSONException e) {
            // This should not happen
            throw new RuntimeException(e.getMessage());
        }
        command.putJson("data", data);

        return command;
    }

    /**
     * Chooses create or update from objectId, checks the table name and puts the "data" part of
     * toJson into the command.
     */
    BmobCommand buildSaveCommand() throws BmobException {
        // Iterate over the object to see if we need to save other objects it depends on: those
        // not saved yet have no id for their pointer.
        for (Object valObj : fields.values()) {
            // Only direct field values are checked. Each unsaved related object is saved
            // synchronously here, and its own buildSaveCommand does the same for its fields first.
            if (valObj instanceof BmobObject) {
                BmobObject valObject = (BmobObject) valObj;
                if (valObject.getObjectId() == null) {
                    valObject.save();
                }
            }
            }

        // toJson runs after the related saves, so those objects already have ids when they are
        // encoded as references.
        JSONObject json = toJson();
        // A new object with objectId null gives "create". After save has set objectId, the same
        // object gives "update".
        String method = objectId == null ? "create" : "update";
        BmobCommand command = new BmobCommand(method);
        command.initDefaults();
        // "Game" passes, while "G" and "1Game" fail. "_User" is accepted by name because its
        // leading underscore fails the rule. The check runs after related objects have already
        // been saved.
        if (isValidName(className, 1, 17) || "_User".equals(className)){
        	command.put("c", className);
        }else{
        	throw new BmobException(999, "BmobObject Object names(database table name) format is not correct.");
        }
        
        try {
            // The "c" key of toJson is not used, because the command already holds the checked
            // name.
            command.putJson("data", json.getJSONObject("data"));
        } catch (JSONException e) {
            throw new RuntimeException("could not decode data");
        }
        return command;
    }

    /**
     * Stores the same {"c", "data"} JSON that toJson builds for a save, which is the shape
     * loadFromFile and mergeJson read back.
     */
    final void saveToFile(Context context, String fileName) {
        JSONObject json = toJson();
        writeToFile(fileName, json);
    }

    /**
     * Reads the top-level "_id", "createdAt", "updatedAt" and "pointers", then each key of "data".
     * Any JSONException ends the merge at that point and keeps whatever was already copied.
     */
    final void mergeJson(JSONObject json, boolean createdKey) {
        try {
            // A top-level "_id" only fills an empty objectId, while an "_id" inside "data" below
            // always overwrites it.
            if (json.has("_id") && objectId == null) {
                objectId = json.getString("_id");
            }

            String theCreatedAt = null;
            if (json.has("createdAt") && (theCreatedAt = json.getString("createdAt")) != null) {
                    createdAt = theCreatedAt;
            }

            String theUpdatedAt = null;
            if (json.has("updatedAt") && (theUpdatedAt = json.getString("updatedAt")) != null) {
                    updatedAt = theUpdatedAt;
            }

            // Each key listed under "pointers" loses its plain field value. get returns a field
            // before it looks at pointers, so a kept value would be returned instead of the
            // pointed-to object.
            if (json.has("pointers")) {
                JSONObject pointerFields = json.getJSONObject("pointers");
                Iterator<String> fieldIter = pointerFields.keys();
                while (fieldIter.hasNext()) {
                    String key = fieldIter.next();
                    fields.remove(key);
                }
            }

            if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                Iterator<String> fieldIter = data.keys();
                while (fieldIter.hasNext()) {
                    String key = fieldIter.next();
                    if (key.equals("_id")) {
                        objectId = data.getString(key);
                    } else if (key.equals("createdAt")) {
                        createdAt = data.getString(key);
                        // A create result with createdAt "X" and createdKey true sets both
                        // timestamps to "X". If data also has "updatedAt", the key the iterator
                        // reaches last wins.
                        if (createdKey) {
                            updatedAt = createdAt;
                        }
                    } else if (key.equals("updatedAt")) {
                        updatedAt = data.getString(key);
                    } else if (key.equals("__type") || key.equals("className")) {
                        // ignore
                    } else {
                        // The old value is dropped first. A JSONObject with an unknown "__type"
                        // therefore leaves no field at all, and one without "__type" throws at
                        // getString, which ends the whole merge.
                        fields.remove(key);
                        Object value = data.get(key);
                        if(value instanceof JSONObject){
                        	JSONObject jsonObject = (JSONObject) value;
        						String type = jsonObject.getString("__type");
        						if("GeoPoint".equals(type)){
        							// Typed values become local types. GeoPoint and File become
        							// objects, Date keeps only its "iso" string, and Objects and
        							// Arrays are unwrapped to their "obj" and "arr" contents.
        							BmobGeoPoint geoPoint = new BmobGeoPoint(jsonObject.getDouble("latitude"), jsonObject.getDouble("longitude"));
        							fields.put(key, geoPoint);
        						}else if("File".equals(type)){
        							BmobFile file = new BmobFile();
									file.setName(jsonObject.getString("filename"));
									file.setGroup(jsonObject.getString("group"));
									file.setRemotePath(jsonObject.getString("url"));
        							fields.put(key, file);
        						}else if("Date".equals(type)){
        							fields.put(key, jsonObject.getString("iso"));
        						}else if("Objects".equals(type)){
        							fields.put(key, jsonObject.getJSONObject("obj"));
        						}else if("Arrays".equals(type)){
        							fields.put(key, jsonObject.getJSONArray("arr"));
								}else if("Pointer".equals(type)){
									// get() resolves the related object from its pointer.
									pointers.put(key, (BmobPointer) Bmob.decodeValue(jsonObject));
								}
							
						}
                        else{
                        	// A BmobPointer result is dropped, a null result stores the raw value,
                        	// and any other result stores the decoded value.
                        	Object decoded = Bmob.decodeValue(value);
            				if(decoded != null){
            					if(!(decoded instanceof BmobPointer)){
                    				fields.put(key, decoded);
                    			}
            				}else{
            					fields.put(key, value);
            				}
                        	
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null for a missing file, a read failure, or text that is not a JSON object, so
     * callers need only a null check.
     */
    private static synchronized JSONObject readFromFile(String fileName) {
        File file = new File(Bmob.getBmobDir(), fileName);
        if (!file.exists()) {
            return null;
        }

        String contents;
        try {
            RandomAccessFile rf = new RandomAccessFile(file, "r");
            try {
                // Reads the whole file into one buffer sized from its current length, then decodes
                // it as UTF-8 to match writeToFile.
                byte[] buffer = new byte[(int) rf.length()];
                rf.readFully(buffer);
                contents = new String(buffer, "UTF-8");
            } finally {
                rf.close();
            }
        } catch (IOException e) {
            return null;
        }

        JSONTokener tokener = new JSONTokener(contents);
        try {
            // A top-level value that is not an object throws JSONException here, and null is
            // returned.
            return new JSONObject(tokener);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Builds the object through createForClass from the stored "c" and fills it with createdKey
     * false, so a stored createdAt does not overwrite updatedAt. A file without "c" gives null.
     */
    static BmobObject loadFromFile(Context context, String fileName) {
        JSONObject json = readFromFile(fileName);
        if (json == null) {
            return null;
        }

        try {
            BmobObject current = BmobObject.createForClass(json.getString("c"));
            current.mergeJson(json, false);
            return current;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Checks the key and value, clears a pending delete for the key, then stores the value in the
     * form toJson will send.
     */
    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException(" The field name can not be empty.");
        }else if(!isValidName(key, 1, 17)){
        	throw new IllegalArgumentException(key + " The field name format is incorrect.");
        }
        // JSONObject.NULL is not Java null, so it passes this check and the last branch stores it
        // as it is.
        if (value == null) {
            throw new IllegalArgumentException(" The field value can not be empty.");
        }

        else if (!(value instanceof JSONObject)
                    && !(value instanceof JSONArray)
                    && !(value instanceof String)
                    && !(value instanceof Number)
                    && !(value instanceof Boolean)
                    && !(value == JSONObject.NULL) 
                    && !(value instanceof BmobObject) 
                    && !(value instanceof BmobGeoPoint)
                    && !(value instanceof BmobFile)
                    && !(value instanceof Date)
                    && !(value instanceof byte[])) {
            throw new IllegalArgumentException(" Invalid value type: "
                    + value.getClass().toString());
        }

        // toJson writes operations after fields, so a kept delete would overwrite the new value
        // under the same key. Other kinds of operation stay.
        if (operations.containsKey(key)) {
            Operation operation = operations.get(key);
            if (operation instanceof DeleteOperation) {
                operations.remove(key);
            }
        }
        if(value instanceof String){
			fields.put(key, value);
		}
		else if(value instanceof BmobGeoPoint){
			BmobGeoPoint geoPoint = (BmobGeoPoint)value;
			JSONObject type = new JSONObject();
			try {
				type.put("__type", "GeoPoint");
				type.put("latitude", geoPoint.getLatitude());
				type.put("longitude", geoPoint.getLongitude());
				// A BmobGeoPoint, the form mergeJson stores, is changed in place; any other value
				// is replaced by the JSONObject wrapper.
				if(fields.get(key) instanceof BmobGeoPoint){
					((BmobGeoPoint)fields.get(key)).setLatitude(geoPoint.getLatitude());
					((BmobGeoPoint)fields.get(key)).setLongitude(geoPoint.getLongitude());
				}else{
					fields.put(key, type);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}else if(value instanceof BmobFile){
            BmobFile bmobFile = (BmobFile) value;
            String filename = bmobFile.getName();
            String group = bmobFile.getGroup();
            String fileurl = bmobFile.getRemotePath();
            if(filename != null && group != null && fileurl != null){
                JSONObject type = new JSONObject();
                try {
                    type.put("__type", "File");
                    type.put("filename", filename);
                    type.put("group", group);
                    type.put("url", fileurl);
                    // As with GeoPoint, a BmobFile stored by mergeJson is updated in place, so a
                    // caller holding it from getBmobFile sees the change.
                    if(fields.get(key) instanceof BmobFile){
                        ((BmobFile)fields.get(key)).setName(filename);
                        ((BmobFile)fields.get(key)).setGroup(group);
                        ((BmobFile)fields.get(key)).setRemotePath(fileurl);
                    }else{
                        fields.put(key, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                throw new IllegalArgumentException(" Invalid file type: Bmobfilename is null ");
            }
        }else if(value instanceof Date){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("__type", "Date");
				// The date becomes its "iso" string right away, so later changes to the Date
				// object do not reach the stored field.
				jsonObject.put("iso", Bmob.formatDate(((Date)value)));
				// Only a Date wrapper stored by an earlier put gets a new "iso". A plain iso
				// string left by mergeJson is replaced by a wrapper, and getString then returns
				// null for that key.
				if(isWrapper(fields.get(key), "Date")){
					((JSONObject)fields.get(key)).put("iso", Bmob.formatDate(((Date)value)));
				}else{
					fields.put(key, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(value instanceof JSONObject){
			// The value is held by reference inside the wrapper, so later edits to it show up in
			// the next save. An unwrapped object from mergeJson is replaced by the wrapper, which
			// getJSONObject then returns.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("__type", "Objects");
				jsonObject.put("obj", value);
				if(isWrapper(fields.get(key), "Objects")){
					((JSONObject)fields.get(key)).put("obj", value);
				}else{
					fields.put(key, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(value instanceof JSONArray){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("__type", "Arrays");
				jsonObject.put("arr", value);
				// A bare array that mergeJson stored is replaced by the bare array; any other
				// value by the "Arrays" wrapper.
				if(fields.get(key) instanceof JSONArray){
					fields.put(key, value);
				}else{
					fields.put(key, jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}else if(value instanceof BmobObject){
			// The object itself is stored: buildSaveCommand saves it first and toJson sends its
			// pointer.
			fields.put(key, value);
		}else{
			// Number, Boolean, byte[] and JSONObject.NULL are stored unchanged.
			fields.put(key, value);
		}
    }

    /**
     * Whether value is the "__type" wrapper of the given type that put stores.
     */
    private static boolean isWrapper(Object value, String type) {
        // A JSONObject without "__type" matches no type name passed here.
        return value instanceof JSONObject && type.equals(((JSONObject) value).optString("__type"));
    }

    /**
     * GeoPoint, File, Date, JSONObject and JSONArray values get a "__type" wrapper. Any other
     * value, such as String, Number, Boolean, byte[], JSONObject.NULL or a JSONObject that put
     * already wrapped, is returned unchanged.
     */
    private static Object encodeValue(Object object){
		JSONObject jsonObject = new JSONObject();
		if(object instanceof BmobGeoPoint){
			BmobGeoPoint geoPoint = (BmobGeoPoint)object;
			try {
				jsonObject.put("__type", "GeoPoint");
				jsonObject.put("latitude", geoPoint.getLatitude());
				jsonObject.put("longitude", geoPoint.getLongitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(object instanceof BmobFile){
            BmobFile bmobFile = (BmobFile) object;
            String filename = bmobFile.getName();
            String group = bmobFile.getGroup();
            String fileurl = bmobFile.getRemotePath();
            // Same rule as put: a file without a name, group or remote path throws
            // IllegalArgumentException, here during toJson and so during a save.
            if(filename != null && group != null && fileurl != null){
                try {
                    jsonObject.put("__type", "File");
                    jsonObject.put("filename", filename);
                    jsonObject.put("group", group);
                    jsonObject.put("url", fileurl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                throw new IllegalArgumentException(" Invalid file type: Bmobfilename is null ");
            }
		}else if(object instanceof Date){
			try {
				jsonObject.put("__type", "Date");
				jsonObject.put("iso", Bmob.formatDate(((Date)object)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(object instanceof JSONObject && !((JSONObject) object).has("__type")){
			try {
				jsonObject.put("__type", "Objects");
				jsonObject.put("obj", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(object instanceof JSONArray){
			try {
				jsonObject.put("__type", "Arrays");
				jsonObject.put("arr", object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			return object;
		}
		return jsonObject;
	}
    /**
     * Builds {"c": className, "data": {...}} from fields, then pending operations, then "_id". For
     * an object with id "a1" and field score 5, data is {"score":5, "_id":"a1"}.
     */
    private JSONObject toJson() {
        JSONObject object = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            for (String key : fields.keySet()) {
                Object value = fields.get(key);
                // A related object goes as its pointer. New objects send the other values as put
                // stored them; once an objectId exists, each value goes through encodeValue first
                // and "_id" is added below.
                if (value instanceof BmobObject) {
                    value = Bmob.encodeReference(value);
                }
                if (objectId != null) {
                    data.put(key, encodeValue(value));
                } else {
                    data.put(key, value);
                }
            }
            // Operations are encoded by Bmob.encodeValue, not by this class's encodeValue. Because
            // they come after fields, a key in both maps is sent as the operation.
            for (String key : operations.keySet()) {
                Operation operation = operations.get(key);
                data.put(key, Bmob.encodeValue(operation));
            }

            // Only existing objects carry "_id", which tells the update command which row to
            // change.
            if (objectId != null) {
                data.put("_id", objectId);
            }
            object.put("data", data);
            object.put("c", className);
        } catch (JSONException e) {
            // A NaN or infinite number stored by put is rejected by JSONObject.put and ends up as
            // this RuntimeException.
            throw new RuntimeException("could not serialize object to JSON");
        }
        return object;
    }

    /**
     * 删除该对象的字段值
     * @param key 字段名
     */
    public void remove(String key) {
        // A delete is recorded only when the key has a value or a pointer, so removing an unknown
        // key does nothing. Fields are checked before pointers, in the same order as get.
        Object object = fields.get(key);
        BmobPointer pointer = pointers.get(key);

        if (object != null || pointer != null) {
            operations.put(key, new DeleteOperation());
        }

        if (object != null) {
            fields.remove(key);
        } else if (pointer != null) {
            pointers.remove(key);
        }
    }

    /**
     * 获取相应字段的值
     * @param key 字段名
     * @throws BmobException
     */
    public Object get(String key) throws BmobException {
        // A key with a plain value returns it, even JSONObject.NULL. Otherwise a stored pointer is
        // resolved by a query for its id, and the result replaces the pointer so later calls do
        // not query again.
        if (!(fields.containsKey(key))) {
            try {
                BmobPointer pointer = pointers.get(key);

                if (pointer == null) {
                    return null;
                }

                BmobQuery query = new BmobQuery(pointer.className);
                // This is a synchronous query made from a getter, so getBmobObject and the other
                // typed getters that go through get can block on it.
                BmobObject relatedObject = query.get(pointer.objectId);

                fields.put(key, relatedObject);
                pointers.remove(key);

                return relatedObject;
            }catch(NullPointerException e){
            	throw new BmobException(999, " No specified data columns: " + key);
            }
        }        
        return fields.get(key);
    }

    /**
     * 通过字段名获取Number类型的值
     * @param key 字段名
     * @return Number类型的值
     */
    public Number getNumber(String key) {
        // Returns null both when the key is missing and when the value is another type, such as
        // the string "5".
        if (!fields.containsKey(key)) {
            return null;
        }
        Object number = fields.get(key);
        if (!(number instanceof Number)) {
            return null;
        }
        return (Number)number;
    }    

    /**
     * 通过字段名获取int类型的值
     * @param key 字段名
     * @return int类型的值，没有时返回0
     */
    public int getInt(String key) {
        // Missing or non-number values give 0, and intValue narrows: 3.9 gives 3, and a long above
        // Integer.MAX_VALUE wraps.
        Number number = getNumber(key);
        if (number == null) {
            return 0;
        }
        return number.intValue();
    }

    /**
     * 通过字段名获取String类型的值
     * @param key 字段名
     * @return String类型的值
     */
    public String getString(String key) {
        // Reads only the local map and never resolves pointers. A Date merged from the server is
        // an iso string and comes back here; a Date set by put is a wrapper and gives null.
        if (!fields.containsKey(key)) {
            return null;
        }
        Object string = fields.get(key);
        if (!(string instanceof String)) {
            return null;
        }
        return (String)string;
    }

    /**
     * 通过字段名获取Boolean类型的值
     * @param key 字段名
     * @return Boolean类型的值
     */
    public boolean getBoolean(String key) {
        // Missing or non-Boolean values, such as the string "true", give false, so false cannot
        // tell an unset field from a stored false.
        if (!fields.containsKey(key)) {
            return false;
        }
        Object bool = fields.get(key);
        if (!(bool instanceof Boolean)) {
            return false;
        }
        return (Boolean)bool;
    }

    /**
     * 通过字段名获取BmobObject类型的值
     * @param key 字段名
     * @return BmobObject类型的值
     */
    public BmobObject getBmobObject(String key) throws BmobException {
        // Goes through get, so a pointer field is fetched from the server on its first read. Any
        // other type gives null.
        Object bObject = get(key);
        if (!(bObject instanceof BmobObject)) {
            return null;
        }
        
        return (BmobObject)bObject;
    }

    /**
     * 通过字段名获取BmobGeoPoint类型的值
     * @param key 字段名
     * @return BmobGeoPoint类型的值
     */
    public BmobGeoPoint getBmobGeoPoint(String key) throws BmobException {
        // A BmobGeoPoint is held only after mergeJson stored one. A point that put stores for a
        // new key is a JSONObject wrapper, for which this returns null.
        Object bObject = get(key);
        if (!(bObject instanceof BmobGeoPoint)) {
            return null;
        }
        
        return (BmobGeoPoint)bObject;
    }

    /**
     * 通过字段名获取JSONArray类型的值
     * @param key 字段名
     * @return JSONArray类型的值
     */
    public JSONArray getJSONArray(String key) throws BmobException {
        // Arrays merged from the server are stored bare and returned here. An array that put
        // stores for a new key sits in its "Arrays" wrapper, which getJSONObject returns instead.
        Object array = get(key);
        if (!(array instanceof JSONArray)) {
            return null;
        }
        return (JSONArray)array;
    }

    /**
     * 通过字段名获取JSONObject类型的值
     * @param key 字段名
     * @return JSONObject类型的值
     */
    public JSONObject getJSONObject(String key) throws BmobException {
        // Returns any JSONObject held, including the "__type" wrappers that put stores for dates,
        // points, files, objects and arrays, so callers may get a wrapper rather than the value.
        Object object = get(key);
        if (!(object instanceof JSONObject)) {
            return null;
        }
        return (JSONObject)object;
    }

    /**
     * 通过字段名获取BmobFile类型的值
     * @param key 字段名
     * @return BmobFile类型的值
     */
    public BmobFile  getBmobFile(String key) throws BmobException {
        // Only a BmobFile built by mergeJson, or one updated in place by put, is returned. The
        // "File" wrapper that put stores for a new key gives null.
        Object object = get(key);
        if (!(object instanceof BmobFile)) {
            return null;
        }
        return (BmobFile)object;
    }

}

/*
 * Holds the SDK-wide static state that initialize sets: the application id, the application
 * context and the size limits. It converts values to and from JSON objects tagged by "__type".
 * Dates, pointers, geo points and operations are encoded on the way out, and dates, pointers and
 * whole objects are decoded on the way in. It also keeps a small key/value file cache that evicts
 * its oldest files once a count or byte limit is passed. initialize must run first, because
 * getBmobDir and the cache read applicationContext.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.BmobInit;
import cn.bmob.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** Initializes the SDK and provides value encoding, decoding and caching utilities.
 */
public class Bmob {

	/**
	 * Every use in this class goes through the synchronized parseDate and formatDate, so this
	 * single formatter instance is never used by two threads at once.
	 */
	private static final DateFormat dateFormat = BmobInit.createGmtDateFormat();
	
	/**
	 * The ApplicationId used to enable Bmob.
	 */
	public static String applicationId;

	/**
	 * 客户端签名认证
	 */
	public static String appautograph;
	/**
	 * 设置文件大小的限制（默认大小：10M）
	 */
	static int maxFileSize=10*1024*1024;

	/**
	 * 最大缓存数据的字节数(默认是2M)
	 */
	private static int maxCacheBytes = 2 * 1024 * 1024;

	/**
	 * 最大缓存文件的数量(默认是1000)
	 */
	private static int maxCacheFiles = 1000;
	/**
	 * Null until initialize gets a non-null context; getBmobDir and getKeyValueCacheDir both read
	 * it.
	 */
	static Context applicationContext;

	/**
	 * 初始化sdk
	 * 
	 * @param applicationContext 应用的Context
	 * @param applicationId 应用的Application Id
	 */
	public static void initialize(Context applicationContext, String applicationId) {
		// The id is stored even when the context is null, while a null context leaves any earlier
		// applicationContext untouched.
		Bmob.applicationId = applicationId;
		PrefsStore.saveAppKey(applicationContext, applicationId);
		if(applicationContext!=null){
			Bmob.applicationContext=applicationContext.getApplicationContext();
		}
		
		BmobInit.initSdk(applicationContext);
	}

	/**
	 * Throws when initialize never ran or was given a null id.
	 */
	static void checkApplicationId() {
		if (applicationId == null) {
			throw new RuntimeException("applicationId is null.");
		}
	}

	/**
	 * Tries the shared format first; on failure it retries with a local-time pattern, and if that
	 * also fails it prints the trace and returns null.
	 */
	private static synchronized Date parseDate(String dateStr) {
		Date date = null;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException pe) {
			// 继续处理
			try {
				return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	static synchronized String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/** Encodes an object, replacing a BmobObject by its pointer. */
	static Object encodeReference(Object object) {
		// A BmobObject becomes its pointer, and a null pointer is rejected; encodeValue then turns
		// that pointer into a "Pointer" JSON object.
		if (object instanceof BmobObject) {
			object = ((BmobObject) object).toPointer();
			if (object == null) {
				throw new RuntimeException("bad reference encountered");
			}
		}
		return encodeValue(object);
	}

	static synchronized File getBmobDir() {
		return applicationContext.getDir("Bmob", Context.MODE_PRIVATE);
	}

	/**
	 * Produces {"__type":"Date","iso":<formatted>}, the shape that decodeValue's "Date" branch
	 * reads back; JSON errors are rethrown unchecked.
	 */
	static JSONObject encodeDate(Date date) {
		JSONObject o = new JSONObject();
		String dateStr = formatDate(date);
		try {
			o.put("__type", "Date");
			o.put("iso", dateStr);
			return o;
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Encodes a non-tree value into JSON. */
	static Object encodeValue(Object object) {
		JSONObject output = null;

		if (object instanceof Date) {
			output = encodeDate((Date) object);
		} else if (object instanceof BmobPointer) {
			output = encodePointer((BmobPointer) object);
		} else if (object instanceof BmobGeoPoint) {
			output = encodeGeoPoint((BmobGeoPoint) object);
		} else if (object instanceof Operation) {
			try {
				output = ((Operation) object).encode();
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		// Values other than Date, BmobPointer, BmobGeoPoint and Operation, including null, pass
		// through unchanged.
		return (output == null ? object : output);
	}

	

	/**
	 * Produces the "Pointer" shape that decodeValue turns back into a BmobPointer.
	 */
	private static JSONObject encodePointer(BmobPointer bp) {
		JSONObject output = new JSONObject();
		try {
			output.put("__type", "Pointer");
			output.put("className", bp.className);
			output.put("objectId", bp.objectId);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		return output;
	}

	private static JSONObject encodeGeoPoint(BmobGeoPoint bgp) {
		JSONObject output = new JSONObject();
		try {
			output.put("__type", "GeoPoint");
			output.put("longitude", bgp.getLongitude());
			output.put("latitude", bgp.getLatitude());
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		return output;
	}
	
	/** Decodes a non-tree value from JSON. */
	static Object decodeValue(Object object) {
		// Unlike encodeValue, anything that is not a JSONObject, including null, yields null
		// rather than passing through.
		if (!(object instanceof JSONObject)) {
			return null;
		}
		JSONObject json = (JSONObject) object;

		// An absent "__type" comes back as an empty string, which matches no branch below, so the
		// method returns null.
		String typeString = json.optString("__type");
		if (typeString == null) {
			return null;
		}

		if (typeString.equals("Date")) {
			String iso = json.optString("iso");
			return parseDate(iso);
		} else if (typeString.equals("Pointer")) {
			String className = json.optString("className");
			String objectId = json.optString("objectId");
			return new BmobPointer(className, objectId);
		} else if (typeString.equals("Object")) {
			String className = json.optString("className");
			BmobObject result = BmobObject.createForClass(className);

			// The whole object is wrapped under a "data" key before mergeJson receives it.
			JSONObject obj = new JSONObject();
			try {
				obj.put("data", json);
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}
			result.mergeJson(obj, false);
			return result;
		}
		return null;
	}

	/**
	 * Creates the cache directory on first use and throws if the context is missing or the
	 * directory cannot be made.
	 */
	private static synchronized File getKeyValueCacheDir() {
		if (applicationContext == null) {
			throw new RuntimeException(
					"applicationContext is null. You must call Parse.initialize(context, applicationId) "
							+ "before using the Parse library.");
		}

		File f = new File(applicationContext.getCacheDir(), "ParseKeyValueCache");

		if (!f.isDirectory() && !f.mkdir()) {
			throw new RuntimeException("could not create Parse cache directory");
		}

		return f;
	}

	/**
	 * Overwrites the file named by key with the UTF-8 bytes of value, then trims the whole
	 * directory. Example: 1001 files totalling 1 MB exceed maxCacheFiles, so only the single
	 * oldest file is deleted, and 1000 files remain.
	 */
	static void saveKeyValue(String key, String value) {
		File dir = getKeyValueCacheDir();
		File cacheFile = new File(dir, key);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(cacheFile);
			// A failed write is ignored, and the eviction below still runs; the stream is closed
			// either way.
			try {
				out.write(value.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (UnsupportedEncodingException e) {
			// Nothing to do, UTF-8 *must* be supported
		} catch (IOException e) {
		}

		// 清理旧的缓存
		int cacheSize = 0;
		int fileNum = 0;
		File[] cacheFiles = dir.listFiles();
		fileNum = cacheFiles.length;
		for (File file : cacheFiles) {
			cacheSize += file.length();
		}
		if (fileNum > maxCacheFiles || cacheSize > maxCacheBytes) {
			// Ascending lastModified puts the oldest files first, so the file just written is
			// deleted last.
			Arrays.sort(cacheFiles, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});
			for (File file : cacheFiles) {
				fileNum--;
				cacheSize -= file.length();
				file.delete();
				// Deletion stops as soon as both the count and the byte total are within their
				// limits.
				if (fileNum <= maxCacheFiles && cacheSize <= maxCacheBytes) {
					break;
				}
			}
		}

	}
}

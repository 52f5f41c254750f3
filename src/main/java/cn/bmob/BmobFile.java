/*
 * Wraps a local file to be uploaded for a named table and, after a successful upload, keeps the
 * name, group and remote path the server returns. The constructor validates the table name and the
 * file. save calls upload, which posts the file and parses the reply, and save throws
 * BmobException when upload reports failure.
 */
package cn.bmob;

import cn.bmob.util.BmobInit;
import cn.bmob.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件管理类，暂时只支持文件上传
 *  
 *
 */
public class BmobFile {

	private File file;
	private String className = null;
	private String name=null;
	private String group=null;
	private String remotePath = null;//文件的远程地址，缺省为null

	public BmobFile() {

	}
	/**
	 * @param className 要操作的数据表的名称
	 * @param file 要操作的文件
	 */
	public BmobFile(String className, File file) throws BmobException {
		// For a missing file, length() returns 0, so the size check passes and the existence check
		// then rejects it. An existing file of 10485761 bytes fails the size check against the
		// default 10 MB limit.
		if (className == null || "".equals(className)) {

			throw new BmobException(999, " The operation data table name can't for empty.");
		}
		if (file.length() > Bmob.maxFileSize) {
			throw new BmobException(999, " BmobFile File size must be less than 10M.");
		}
		if (!file.exists()) {
			throw new BmobException(999, " BmobFile File does not exist.");
		}
		this.className = className;
		this.file = file;
	}

	final void setName(String fileName) {
		this.name=fileName;
	}

	final void setGroup(String group) {
		this.group=group;
	}

	final void setRemotePath(String fileNameUrl) {
		this.remotePath = fileNameUrl;
	}


	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}
	/**
	 * 获取文件地址
	 * @return 文件地址
	 */
	public String getFileNameUrl() {
		// Before a successful upload remotePath is null, so the result ends in "/null".
		return BmobInit.sdkToken+"/"+remotePath;
	}

	final String getRemotePath() {
		return remotePath;
	}
	/**
	 * 上传文件
	 * @return true:上传成功  false:上传失败
	 */
	private boolean upload() {
		boolean result = false;
		Map<String, String> textparams = new HashMap<String, String>();
		textparams.put("c", className);
		Map<String, File> fileparams = new HashMap<String, File>();
		fileparams.put(file.getName(), file);
		try {
			String resultstring = HttpUtil.postMultipart(BmobInit.baseUrl+"/"+BmobInit.apiVersion+"/"+"upload", textparams, fileparams);
			JSONObject object=null;
			if(resultstring != null){
						try {
							object = new JSONObject(resultstring);
							JSONObject response = object.getJSONObject("r");
							if(response.has("filename")){
								String filename = response.getString("filename");
								String fileurl =response.getString("url");
								String group =response.getString("group");
								this.setName(filename);
								this.setGroup(group);
								this.setRemotePath(fileurl);
								result = true;
							}else{
								// A missing inner "r" throws JSONException, which the fallback
								// below handles.
								result=response.getBoolean("r");
							}
						} catch (JSONException e) {
							try {
								// When "r" is not an object, it is read as a top-level boolean and
								// the name is reset; a reply that is no JSON leaves result false.
								if(object != null){
									result=object.getBoolean("r");
									this.setName(null);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * 保存一个BmobFile管理的一个文件
	 * @throws BmobException
	 */
	public void save() throws BmobException {
		// Any false result from upload, whether from the network, an unparsed reply or a false
		// flag, becomes the same BmobException.
		if(!upload()){
			throw new BmobException(999, " Save file fail.");
		}
	}


}

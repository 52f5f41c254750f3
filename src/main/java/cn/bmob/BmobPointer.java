/*
 * Plain holder naming a table and one row id in it.
 */
package cn.bmob;

/**
 * 指向某个数据表中一条记录的引用
 */
class BmobPointer {

	String className;
	String objectId;

	BmobPointer(String className, String objectId) {
		this.className = className;
		this.objectId = objectId;
	}
}

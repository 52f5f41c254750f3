package cn.bmob.core;

/**
 * 跟踪记录的写入方
 */
public interface TraceWriter {
}

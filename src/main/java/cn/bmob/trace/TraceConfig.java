/*
 * Holds the settings for a trace writer: directory, file prefix and suffix, file count, size limit
 * and a header buffer obtained from TraceBase.
 */
package cn.bmob.trace;

import cn.bmob.core.TraceWriter;

public class TraceConfig extends TraceBase implements TraceWriter {
	private String directory = ".";
	private String filePrefix = "mqe";
	private String fileSuffix = ".trc";
	private int maxFiles = 1;
	private long maxFileSize = -1L;
	private int index = 0;
	private long size = 0L;
	private byte[] header;

	/**
	 * A null directory, prefix or extension falls back to ".", "mqe" or ".trc". The count and size
	 * fields are fixed at 1 and -1 whatever the last two arguments are.
	 */
	private TraceConfig(String directory, String prefix, String extension, int maxFileCount, long maxSize)
	  {
	    if (directory == null) directory = ".";
	    this.directory = directory;
	    if (prefix == null) prefix = "mqe";
	    this.filePrefix = prefix;
	    if (extension == null) extension = ".trc";
	    this.fileSuffix = extension;
	    this.maxFiles = 1;
	    this.maxFileSize = -1L;
	    this.index = 0;

	    this.header = super.allocateBuffer((short)-24001);
	  }
	
	public TraceConfig()
	 {
	    this(".", "mqe", ".trc", 1, -1L);
	  }
	
}

/*
 * Contract for an offline direction's data: version, direction code, source and target, and
 * internal and online flags, plus an EFileType enum of file kinds.
 */
package com.talsafen.content.engine;

public interface IOfflineDirection {
	public static enum EFileType
	{
		UNKNOWN,
		GENERAL,
		LIBRARY,
		DICTIONARY,
		TOPIC,
		MEMORY
	}
	
	public String		getVersion();
	public void			setVersion(String version);
	
	public String		getDirCode();
	public void			setDirCode(String dirCode);
	
	public String		getSource();
	public String		getTarget();
	
	boolean		isInternal();
	public void			setInternal(boolean val);

	boolean		isOnline();
	public void			setOnline(boolean val);
}

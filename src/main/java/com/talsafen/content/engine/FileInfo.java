package com.talsafen.content.engine;

/**
 * One File entry of a config.xml: its type, its name, its unpacked size as the config gives it
 * (megabytes) and its zipped size in bytes. Sizes arrive as the element text and are parsed when
 * set.
 */
public class FileInfo
{
	private String fileType;
	private String fileName;
	private float fileSize = 0;
	private long zipFileSize = 0;

	public FileInfo()
	{
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public float getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(String fileSize)
	{
		this.fileSize = Float.parseFloat(fileSize);
	}

	public long getZipFileSize()
	{
		return zipFileSize;
	}

	public void setZipFileSize(String zipFileSize)
	{
		this.zipFileSize = Long.parseLong(zipFileSize);
	}

	/**
	 * The archive of this file lies next to the config it was listed in: base URL + "/" + name +
	 * ".zip". The installer saves it under the same name plus ".zip" and unpacks it in place.
	 */
	public String getFileUrl(String baseUrl)
	{
		return baseUrl.concat("/").concat(fileName).concat(Const.ARCHIVE_EXT);
	}
}

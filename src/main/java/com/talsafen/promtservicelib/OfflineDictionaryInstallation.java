/*
 * Describes an offline dictionary package: its metadata, its language directions with install
 * state, and which files to add or remove for given directions.
 */
package com.talsafen.promtservicelib;

import java.util.ArrayList;

public interface OfflineDictionaryInstallation
{
	public static class FileInfo
	{
		public String fileName = "";
		public int size = 0;
		public int zippedSize = 0;

		/**
		 * Package-private, so entries are only built by code in this package; callers just read
		 * the public fields.
		 */
		FileInfo(String _fileName, int _size, int _zippedSize)
		{
			this.fileName = _fileName;
			this.size = _size;
			this.zippedSize = _zippedSize;
		}
	}

	public void close();

	public boolean isEmpty() throws Exception;

	public boolean isValid();

	public String getURL() throws Exception;

	public String getVersion() throws Exception;

	public String getDate() throws Exception;

	public long getSize() throws Exception;

	public ArrayList<FileInfo> getFilesToInstall(ArrayList<PMTUtils.Direction> directions) throws Exception;

	public ArrayList<FileInfo> getFilesToDelete(PMTUtils.Direction direction) throws Exception;

	public static class DirectionInfo extends PMTUtils.Direction
	{
		/**
		 * Whether this source-target pair is already installed, on top of the language ids
		 * inherited from PMTUtils.Direction.
		 */
		public boolean installed;

		DirectionInfo(int srcLid, int tgtLid, boolean _installed)
		{
			super(srcLid, tgtLid);
			this.installed = _installed;
		}
	}

	public ArrayList<DirectionInfo> getDirections() throws Exception;

	public boolean hasAllDirectionsInstalled() throws Exception;
}

package com.talsafen.content.engine;

import android.text.TextUtils;

/**
 * Version and base URL of one catalogue entry (dictionary, topics localization, description file).
 */
public class VersionAndURL
{
	private String version;
	private String url;

	public VersionAndURL()
	{
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * An entry without a URL gives nothing to download.
	 */
	public boolean isEmpty()
	{
		return TextUtils.isEmpty(url);
	}
}

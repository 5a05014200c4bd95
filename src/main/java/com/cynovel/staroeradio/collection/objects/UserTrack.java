/*
 * Read-only value with the same shape as CollectionTrack: identifier, duration, name and a
 * meta-info flag, set once by the constructor.
 */
package com.cynovel.staroeradio.collection.objects;

public class UserTrack {
	private int m_identifier;
	private int m_duration;
	private String m_name;
	private boolean m_existMetaInfo;
	
	public UserTrack(int identifier, int duration, String name, boolean existMetaInfo)
	{
		m_identifier = identifier;
		m_duration = duration;
		m_name = name;
		m_existMetaInfo = existMetaInfo;
	}
	
	public int identifier()
	{
		return m_identifier;
	}
	public int duration()
	{
		return m_duration;
	}
	public String name()
	{
		return m_name;
	}
	public boolean existMetaInfo()
	{
		return m_existMetaInfo;
	}
}

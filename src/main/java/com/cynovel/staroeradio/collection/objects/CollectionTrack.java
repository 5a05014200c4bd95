/*
 * Read-only value holding a track identifier, a duration, a name and a flag for whether meta info
 * exists. All four are set by the constructor and read through accessors of the same names.
 */
package com.cynovel.staroeradio.collection.objects;

public class CollectionTrack {
	private int m_identifier;
	private int m_duration;
	private String m_name;
	private boolean m_existMetaInfo;
	
	public CollectionTrack(int identifier, int duration, String name, boolean existMetaInfo)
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

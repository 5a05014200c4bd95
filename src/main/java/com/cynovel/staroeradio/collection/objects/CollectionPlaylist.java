/*
 * Holds a playlist's integer identifier and name, both fixed in the constructor and exposed only
 * through getters.
 */
package com.cynovel.staroeradio.collection.objects;

public class CollectionPlaylist {
	private int m_identifier;
	private String m_name;
	
	public CollectionPlaylist(int identifier, String name)
	{
		m_identifier = identifier;
		m_name = name;
	}
	
	public int getIdentifier()
	{
		return m_identifier;
	}
	public String getName()
	{
		return m_name;
	}
}

package com.cynovel.staroeradio.collection.objects;

/**
 * A playlist of the local database: its identifier (playlist.identifier, which playlist_track
 * links name), name and flags. Filled through setters by UserPlaylistsManager.
 */
public class UserPlaylist {
	private int m_id;
	private int m_identifier;
	private String m_name;
	private boolean m_isSystem;
	private boolean m_isFavorite;
	
	public int id()
	{
		return m_id;
	}
	public void setId(int id)
	{
		m_id = id;
	}
	public int identifier()
	{
		return m_identifier;
	}
	public void setIdentifier(int identifier)
	{
		m_identifier = identifier;
	}
	public String name()
	{
		return m_name;
	}
	public void setName(String name)
	{
		m_name = name;
	}
	public boolean isSystem()
	{
		return m_isSystem;
	}
	public void setIsSystem(boolean isSystem)
	{
		m_isSystem = isSystem;
	}
	public boolean isFavorite()
	{
		return m_isFavorite;
	}
	public void setIsFavorite(boolean isFavorite)
	{
		m_isFavorite = isFavorite;
	}
}

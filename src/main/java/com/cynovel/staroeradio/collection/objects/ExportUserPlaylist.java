package com.cynovel.staroeradio.collection.objects;

import java.util.List;

/**
 * A user playlist carried through a database update: the playlist and the identifiers of its
 * tracks in insertion order.
 */
public class ExportUserPlaylist extends UserPlaylist {
	private List<Integer> m_trackIds;
	
	public List<Integer> trackIds()
	{
		return m_trackIds;
	}
	public void setTrackIds(List<Integer> trackIds)
	{
		m_trackIds = trackIds;
	}
}

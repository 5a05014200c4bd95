package com.cynovel.staroeradio.collection.managers;

import android.util.Log;

import com.cynovel.staroeradio.collection.commands.GetTracksCommand;
import com.cynovel.staroeradio.collection.managers.listeners.CollectionTracksManagerListener;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one track list accumulated from paged GetTracksCommand results and notifies listeners
 * after each success or failure.
 */
public class CollectionTracksManager
{
	private static CollectionTracksManager s_sharedCollectionTracksManager = null;
	private static final int DEFAULT_COUNT_RECEIVED_TRACKS = 20;

    /**
     *
     * @return Синглтон.
     */
    public static CollectionTracksManager sharedManager() {
		// Created on first call; the null check has no locking.
		if (s_sharedCollectionTracksManager == null)
			s_sharedCollectionTracksManager = new CollectionTracksManager();

		return s_sharedCollectionTracksManager;
	}

    private List<CollectionTrack> m_tracks;
    private List<CollectionTracksManagerListener> m_listeners = new ArrayList<CollectionTracksManagerListener>();
	private boolean m_canLoadMoreTracks;

    /**
     * Обновление списка треков с учетом поиска и подборки, по умолчанию загружается 20 треков.
     * @param offset Отступ.
     * @param searchString Поиск.
     * @param playlistId Подборка.
     */
	public void update(int offset, String searchString, int playlistId)
	{
		final CommandManager commandManager = CommandManager.sharedManager();
		final GetTracksCommand command = new GetTracksCommand(offset, DEFAULT_COUNT_RECEIVED_TRACKS, searchString, playlistId);
		command.setCallback(new CommandCallback() {

            @Override
            public void commandSucceded(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks succeded");

                // обновляем или добавляем полученные треки
                GetTracksCommand newCommand = (GetTracksCommand) sentCommand;
                // An offset of 0 starts a new list, so a new search or playlist replaces earlier
                // results instead of appending to them.
                if (newCommand.offset() == 0)
                    m_tracks = null;

                if (m_tracks == null)
                    m_tracks = new ArrayList<CollectionTrack>();

                List<CollectionTrack> receivedTracks = newCommand.receivedTracks();

                // A full page means more may remain; for example 20 received allows another
                // request, 13 does not.
                m_canLoadMoreTracks = receivedTracks.size() >= DEFAULT_COUNT_RECEIVED_TRACKS;

                // объединяем все запрошенные треки в один массив
                for (int i = 0; i < receivedTracks.size(); i++) {
                    CollectionTrack collectionTrack = receivedTracks.get(i);

                    // Tracks already in the list, as judged by CollectionTrack.equals, are
                    // skipped, so overlapping pages do not add them twice.
                    if (!m_tracks.contains(collectionTrack))
                        m_tracks.add(collectionTrack);
                }

                updateSucceded();
            }

            @Override
            public void commandFailed(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks failed");
                // Loading more stays off after a failure until a later request succeeds.
                m_canLoadMoreTracks = false;

                GetTracksCommand tracksCommand = (GetTracksCommand) sentCommand;
                // A failed first page clears the list; a failed later page keeps the pages already
                // loaded.
                if (tracksCommand.offset() == 0) {
                    // при нулевом отступе
					// очищаем список треков
                    m_tracks = null;
                }

                updateFailed();
            }

            @Override
            public void commandCancelled(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks cancelled");
            }
		});

		// The list changes only inside the callback, not by the time this method returns.
		commandManager.sendCommand(command, true);
        // todo пробрасывать ошибку для менеджеров слушателей для последующего отображения
    }

    /**
     * Позволяет вручную задать количество загружаемых треков.
     * @param offset    Отступ.
     * @param limit    Количество загружаемых треков.
     * @param searchString     Поиск.
     * @param playlistId      Подборка.
     */
    public void update(int offset, int limit, String searchString, int playlistId)
    {
        final CommandManager commandManager = CommandManager.sharedManager();
        final GetTracksCommand command = new GetTracksCommand(offset, limit, searchString, playlistId);
        command.setCallback(new CommandCallback() {

            @Override
            public void commandSucceded(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks succeded");

                // обновляем или добавляем полученные треки
                GetTracksCommand newCommand = (GetTracksCommand) sentCommand;
                if (newCommand.offset() == 0)
                    m_tracks = null;

                if (m_tracks == null)
                    m_tracks = new ArrayList<CollectionTrack>();

                List<CollectionTrack> receivedTracks = newCommand.receivedTracks();

                // Load-more is judged against limit, and never below the page size of 20: a shorter
                // limit only reloads a list whose one page was short; for example limit 50 with 30
                // received allows no more.
                m_canLoadMoreTracks = receivedTracks.size() >= Math.max(limit, DEFAULT_COUNT_RECEIVED_TRACKS);

                // объединяем все запрошенные треки в один массив
                for (int i = 0; i < receivedTracks.size(); i++) {
                    CollectionTrack collectionTrack = receivedTracks.get(i);

                    if (!m_tracks.contains(collectionTrack))
                        m_tracks.add(collectionTrack);
                }

                updateSucceded();
            }

            @Override
            public void commandFailed(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks failed");
                m_canLoadMoreTracks = false;

                GetTracksCommand tracksCommand = (GetTracksCommand) sentCommand;
                if (tracksCommand.offset() == 0) {
                    // при нулевом отступе
					// очищаем список треков
                    m_tracks = null;
                }

                updateFailed();
            }

            @Override
            public void commandCancelled(CommandBase sentCommand) {
                Log.w("SR", "CollectionTracksManager>>> updateTracks cancelled");
            }
        });

        commandManager.sendCommand(command, true);
    }

	public boolean canLoadMoreTracks() {
		return m_canLoadMoreTracks;
	}

    /**
     *
     * @return Список треков.
     */
    public List<CollectionTrack> receivedTracks()
    {
        // Returns the live list, which later updates modify; null before the first success and
        // after a failed request at offset 0.
        return m_tracks;
    }

    /**
     *
     * @param listener Добавляет слушателя.
     */
    public void addListener(CollectionTracksManagerListener listener) {
        // Adding the same listener twice notifies it twice.
        m_listeners.add(listener);
    }

    /**
     *
     * @param listener Удаляет слушателя.
     */
    public void removeListener(CollectionTracksManagerListener listener)
    {
        if (m_listeners.contains(listener))
            m_listeners.remove(listener);
    }

    /**
     * Метод для уведомления слушателей.
     */
    protected void updateSucceded()
    {
        // Listeners are notified in the order they were added.
        for (int i = 0; i < m_listeners.size(); i++) {
            CollectionTracksManagerListener listener = m_listeners.get(i);
            listener.updateSucceded();
        }
    }

    /**
     * Метод для уведомления слушателей.
     */
    protected void updateFailed()
    {
        for (int i = 0; i < m_listeners.size(); i++) {
            CollectionTracksManagerListener listener = m_listeners.get(i);
            listener.updateFailed();
        }
    }
}

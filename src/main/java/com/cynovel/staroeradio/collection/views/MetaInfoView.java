/*
 * Shows a track's descriptive text and a swipeable image pager inside a scroll view, and switches
 * between progress, no-connection, request-error and content panels. A caller picks a track with
 * prepareToShow and then setTrackId. update either keeps the cached metadata or starts
 * GetTrackMetaInfoCommand through the shared CommandManager, whose callback fills m_metainfo and
 * builds the pager. m_trackId and m_metainfo are the shared state: a new id clears the cache, and
 * replies for an earlier id are ignored. The scroll view and pager listeners split touch handling,
 * so an image that can still scroll keeps the gesture before the pager turns.
 */
package com.cynovel.staroeradio.collection.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.cells.TrackMetainfoImageCell;
import com.cynovel.staroeradio.collection.commands.GetTrackMetaInfoCommand;
import com.cynovel.staroeradio.collection.support.PreviewPager;
import com.cynovel.staroeradio.collection.support.SmartScrollView;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.util.Reachibility;
import com.viewpagerindicator.CirclePageIndicator;

public class MetaInfoView extends FrameLayout {

	private PreviewPager m_imagesViewPager;
	private CirclePageIndicator m_imagesViewPagerIndicator;
	private SmartScrollView m_scrollView;
	private LinearLayout m_contentView;
	private TextView m_textView;
	private FrameLayout m_progressView;
	private FrameLayout m_internetStatusView;
	private LinearLayout m_internetRequestErrorView;
	
	/**
	 * Id of the track whose metadata is shown or being loaded; it is 0 until setTrackId is first
	 * called.
	 */
	private int m_trackId;
	/**
	 * Loaded metadata for m_trackId. It is null while loading, after a failure, or after the track
	 * changes, and null makes setTrackId and update fetch again.
	 */
	private GetTrackMetaInfoCommand.TrackMetainfo m_metainfo;
	
	public MetaInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		m_scrollView = (SmartScrollView)findViewById(R.id.metainfoScrollView);
		m_contentView = (LinearLayout)findViewById(R.id.metainfoContentLayout);
		m_textView = (TextView)findViewById(R.id.metainfoTextView);		
		m_imagesViewPager = (PreviewPager)findViewById(R.id.metainfoImagesPager);
		m_imagesViewPagerIndicator = (CirclePageIndicator)findViewById(R.id.metainfoPageIndicator);
		
		m_progressView = (FrameLayout) findViewById(R.id.progressView);
		m_internetStatusView = (FrameLayout) findViewById(R.id.internetStatusView);
		m_internetRequestErrorView = (LinearLayout) findViewById(R.id.internetRequestView);
		
		// The scroll view gives up touches while the image pager reports itself active, so
		// horizontal swipes reach the pager.
		m_scrollView.setListener(new SmartScrollView.SmartScrollListener() {

			@Override
			public boolean canHandleTouch() {
				return !m_imagesViewPager.isActive();
			}
			
		});
		
		// The shared error panel is reused with this view's message and its retry button is
		// hidden, so a retry comes only from another setTrackId or update call.
		TextView txtRequestError = (TextView) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorTextView);
		txtRequestError.setText(R.string.track_metainfo_view_request_error_text);
		Button refresh = (Button) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorButton);
		refresh.setVisibility(View.GONE);
		
		// Decides whether the pager may turn the page. It first stops the scroll view's parent
		// from intercepting, then lets the page turn only when the current image cannot scroll
		// itself.
		m_imagesViewPager.setListener(new PreviewPager.PreviewPagerListener() {
			
			@Override
			public boolean canScrollPage() {
				m_scrollView.getParent().requestDisallowInterceptTouchEvent(true);
				int imageIndex = m_imagesViewPager.getCurrentItem();
				String sourceUrl = m_metainfo.imageURLS().get(imageIndex);
				// Pages are added at child index 0, so child order does not follow page order; the
				// current page's cell is found by matching its image URL. If no child matches,
				// paging is refused.
				for (int i=0; i<m_imagesViewPager.getChildCount(); i++) {
					TrackMetainfoImageCell child = (TrackMetainfoImageCell)m_imagesViewPager.getChildAt(i); 
					if (child.getImageSourceURL().equals(sourceUrl)) {
						return !child.getImageView().canScroll();
					}
				}
				return false;
			}
			
		});
	}
	
	/**
	 * A new id clears the cached metadata, scrolls back to the top and reloads. The same id
	 * reloads only when nothing is cached, as after a failed request.
	 */
	public void setTrackId(int trackId) {
		if (m_trackId != trackId) {
			m_trackId = trackId;
			m_metainfo = null;
			m_scrollView.smoothScrollTo(0, 0);
			update();
		} else if (m_metainfo == null) {
			update();
		}
	}
	
	public int getTrackId() {
		return m_trackId;
	}
	
	/**
	 * Must run before setTrackId for the same id, since it compares against the old m_trackId. For
	 * a different track it leaves only the progress panel showing, so stale content is not seen
	 * while loading.
	 */
	public void prepareToShow(int trackId) {
		if (m_trackId != trackId) {
			m_scrollView.setVisibility(View.GONE);
			m_progressView.setVisibility(View.VISIBLE);
			m_internetRequestErrorView.setVisibility(View.GONE);
			m_internetStatusView.setVisibility(View.GONE);
		}
	}
	
	public void update() {
		// When online, this hides both status panels, and the scroll view too while nothing is
		// cached, which is then fetched. When offline, only the status panel stays visible.
		if (Reachibility.isInternetConnectionAvailable()) {
			m_scrollView.setVisibility(m_metainfo == null ? View.GONE : View.VISIBLE);
			m_internetRequestErrorView.setVisibility(View.GONE);
			m_internetStatusView.setVisibility(View.GONE);
			if (m_metainfo == null) {
				updateContentData();
			}
		} else {
			m_scrollView.setVisibility(View.GONE);
			m_progressView.setVisibility(View.GONE);
			m_internetRequestErrorView.setVisibility(View.GONE);
			m_internetStatusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs m_metainfo to be non-null. The text is hidden when it is null, the pager shows only
	 * for a non-empty URL list, and the dot indicator only with two or more images; for example,
	 * one URL gives a pager without dots.
	 */
	private void updateContent() {
		m_progressView.setVisibility(View.GONE);
		m_scrollView.setVisibility(View.VISIBLE);

		m_imagesViewPagerIndicator.setPageColor(Color.LTGRAY);
		m_imagesViewPagerIndicator.setFillColor(Color.GRAY);
		if (m_metainfo.text() != null) {
			m_textView.setVisibility(View.VISIBLE);
			m_textView.setText(m_metainfo.text());
		} else {
			m_textView.setVisibility(View.GONE);
		}
		if (m_metainfo.imageURLS()!= null && m_metainfo.imageURLS().size() > 0) {
			m_imagesViewPagerIndicator.setVisibility(View.VISIBLE);
			m_imagesViewPager.setVisibility(View.VISIBLE);
			
			// The adapter reads m_metainfo on each call rather than keeping a copy, so its count
			// and URLs follow whatever metadata is current.
			m_imagesViewPager.setAdapter(new PagerAdapter() {

				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view.equals(object);
				}

				@Override
				public int getCount() {
					return m_metainfo.imageURLS().size();
				}

				@Override
				public Object instantiateItem(View container, int position) {
					// Each page is a new cell that serves as its own page object, which is why
					// isViewFromObject compares the view with the object.
					TrackMetainfoImageCell cell = new TrackMetainfoImageCell(getContext());
					cell.setImageSource(m_metainfo.imageURLS().get(position));
					((ViewPager)container).addView(cell, 0);
					return cell;
				}

				@Override
				public void destroyItem(View container, int position, Object object) {
					((ViewPager) container).removeView((View)object);
				}
			});
			
			if (m_metainfo.imageURLS().size() > 1) {
				m_imagesViewPagerIndicator.setViewPager(m_imagesViewPager);
			} else {
				m_imagesViewPagerIndicator.setVisibility(View.GONE);
			}
		} else {
			m_imagesViewPagerIndicator.setVisibility(View.GONE);
			m_imagesViewPager.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the progress panel and sends a metadata request. trackId is captured so the callback
	 * can tell whether the view has since moved to another track; callbacks arrive through
	 * CommandsHandler messages.
	 */
	private void updateContentData() {
		m_progressView.setVisibility(View.VISIBLE);
		CommandManager commandManager = CommandManager.sharedManager();
		final int trackId = m_trackId;
		GetTrackMetaInfoCommand command = new GetTrackMetaInfoCommand(m_trackId);
		command.setCallback(new CommandCallback() {
			
			// A reply for a track that is no longer shown is dropped.
			@Override
			public void commandSucceded(CommandBase command) {
				if (trackId != m_trackId) {
					return;
				}
				GetTrackMetaInfoCommand info = (GetTrackMetaInfoCommand)command;
				m_metainfo = info.metainfo();
				updateContent();
				Log.w("SR", "Prepared metainfo for composition: " + m_trackId + " images: " + (m_metainfo.imageURLS() == null ? 0 : m_metainfo.imageURLS().size()));
			}
			
			@Override
			public void commandFailed(CommandBase command) {
				if (trackId != m_trackId) {
					return;
				}
				// Shows the error panel and keeps m_metainfo null, so a later update or setTrackId
				// with the same id starts a new request.
				m_scrollView.setVisibility(View.GONE);
				m_progressView.setVisibility(View.GONE);
				m_internetRequestErrorView.setVisibility(View.VISIBLE);
				m_metainfo = null;
			}
			
			// A cancelled request leaves the panels as they are.
			@Override
			public void commandCancelled(CommandBase command) {
			}
		});
		// Queued on the shared executor; if an equal command is already active, that command takes
		// over this callback instead of a second request being sent.
		commandManager.sendCommand(command, true);
	}
	
}

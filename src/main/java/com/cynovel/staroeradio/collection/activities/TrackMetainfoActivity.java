/*
 * Loads and shows metainfo for one track: a text and a pager of images, for the track ID passed as
 * the "trackID" intent extra. onResume checks connectivity. Offline, it shows a status view and
 * hides the content; online, updateContentData shows a progress dialog and sends a
 * GetTrackMetaInfoCommand through the shared CommandManager. On success the callback stores the
 * result in m_metainfo and updateContent fills the views. On failure an error view appears whose
 * button repeats the same request, and onDestroy cancels a pending command and detaches its
 * callback.
 */
package com.cynovel.staroeradio.collection.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class TrackMetainfoActivity extends BasePlaylistActivity
{
	private GetTrackMetaInfoCommand.TrackMetainfo m_metainfo;
	private int m_trackID;
	
	private FrameLayout m_internetStatusView;
	private LinearLayout m_internetRequestErrorView;
	private ProgressDialog m_activityView;
	private GetTrackMetaInfoCommand m_command;
	
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.track_metainfo_activity);
		
        
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
        {
        	// Without the extra, m_trackID keeps its default of 0 and that ID is requested.
        	m_trackID = intent.getExtras().getInt("trackID");
        }
        
        // The pager may turn the page only when the image view of the current page reports that it
        // cannot scroll itself, so that view gets the gesture first.
        getImagesPager().setListener(new PreviewPager.PreviewPagerListener() {
			
			@Override
			public boolean canScrollPage() 
			{
				PreviewPager pager = getImagesPager();
				
				int currentPage = pager.getCurrentItem();
				// The current child is found by URL rather than by index because instantiateItem
				// inserts each cell at child index 0, so child order does not follow page order.
				String imageURL = m_metainfo.imageURLS().get(currentPage);
				
				for (int i = 0; i < pager.getChildCount(); i++)
				{
					TrackMetainfoImageCell view = (TrackMetainfoImageCell) pager.getChildAt(i);
					if (view.getImageSourceURL().equals(imageURL))
					{
						return !view.getImageView().canScroll();
					}
				}
				
				// With no cell matching the current URL, page scrolling is refused.
				return false;
			}
		});
    
        Log.w("SR", "Prepare metainfo for composition: " + m_trackID);
	}
	
	public void onResume()
	{
		SmartScrollView scrollView = getScrollView();
		
		if (Reachibility.isInternetConnectionAvailable()) 
		{
			hideInternetRequestError();
			hideInternetStatusView();
			
			scrollView.setVisibility(View.VISIBLE);
			updateContentData();
		}
		else
		{
			showInternetStatusView();
			// The request error view is removed in both branches, so a fresh resume never shows a
			// stale failure.
			hideInternetRequestError();
			
			// INVISIBLE rather than GONE keeps the scroll view's space in the layout while the
			// status view covers it.
			scrollView.setVisibility(View.INVISIBLE);
		}
		
		super.onResume();
	}
	
	protected void onDestroy()
	{
		// A reply that comes after the screen is gone is dropped with its command.
		if (m_command != null)
		{
			CommandManager.sharedManager().cancelCommand(m_command);
			m_command.setCallback(null);
		}
		super.onDestroy();
	}
	
	private FrameLayout getBackgroundLayout()
	{
		return (FrameLayout)findViewById(R.id.metaBackgroundLayout);
	}
	
	private SmartScrollView getScrollView()
	{
		return (SmartScrollView) findViewById(R.id.metaScrollView);
	}
	
	private LinearLayout getContentLayout()
	{
		return (LinearLayout)findViewById(R.id.metaContentLayout);
	}
	
	private TextView getTextView()
	{
		return (TextView)findViewById(R.id.metaTextView);
	}
	
	private PreviewPager getImagesPager()
	{
		return (PreviewPager)findViewById(R.id.metainfoImagesPager);
	}
	
	private CirclePageIndicator getImagesPageIndicator()
	{
		return (CirclePageIndicator)findViewById(R.id.metainfoPageIndicator);
	}
	
	private void showInternetStatusView()
	{
		FrameLayout layout = getBackgroundLayout();
		
		// Each overlay view is inflated once and reused on every later show.
		if (m_internetStatusView == null)
		{
			m_internetStatusView = (FrameLayout)getLayoutInflater().inflate(R.layout.internet_status_view, null, false);
		}
		
		// The lookup by ID keeps the view from being added twice; adding a view that already has a
		// parent throws.
		if (layout.findViewById(R.id.internetStatusView) == null)
		{
			layout.addView(m_internetStatusView);
		}
	}

	private void hideInternetStatusView()
	{
		FrameLayout layout = getBackgroundLayout();
		
		// Removal happens only when the view exists and is currently attached to the background
		// layout.
		if (m_internetStatusView != null && layout.findViewById(R.id.internetStatusView) != null)
		{
			layout.removeView(m_internetStatusView);
		}
	}
	
	private void showInternetRequestError()
	{
		FrameLayout layout = getBackgroundLayout();
		
		if (m_internetRequestErrorView == null)
		{
			// The retry button sends a new command for the same m_trackID through
			// updateContentData.
			m_internetRequestErrorView = (LinearLayout)getLayoutInflater().inflate(R.layout.internet_request_error_view, null, false);
			((TextView)m_internetRequestErrorView.findViewById(R.id.internetRequestErrorTextView)).setText(R.string.track_metainfo_activity_request_error_text);
			((Button)m_internetRequestErrorView.findViewById(R.id.internetRequestErrorButton)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					updateContentData();
				}
			});
		}
		
		if (layout.findViewById(R.id.internetRequestErrorView) == null)
		{
			layout.addView(m_internetRequestErrorView);
		}
	}

	private void hideInternetRequestError()
	{
		FrameLayout layout = getBackgroundLayout();
		
		if (m_internetRequestErrorView != null && layout.findViewById(R.id.internetRequestErrorView) != null)
		{
			layout.removeView(m_internetRequestErrorView);
		}
	}
	
	private void updateContentData()
	{
		// This indeterminate dialog is dismissed either in updateContent on success or in
		// commandFailed; one left from an earlier request is dismissed first.
		if (m_activityView != null)
		{
			m_activityView.dismiss();
		}
		// Passing true makes the dialog indeterminate, as no progress amount is reported.
		m_activityView = ProgressDialog.show(this, getString(R.string.fix_please_wait_), getString(R.string.fix_obtaining_information_about_track_), true);
		
		CommandManager manager = CommandManager.sharedManager();
		GetTrackMetaInfoCommand command = new GetTrackMetaInfoCommand(m_trackID);
		// The command is kept so onDestroy can cancel it and clear its callback.
		m_command = command;
		
		command.setCallback(new CommandCallback() {
			
			@Override
			public void commandSucceded(CommandBase cmd) 
			{
				GetTrackMetaInfoCommand metainfoCommand = (GetTrackMetaInfoCommand)cmd;
				m_metainfo = metainfoCommand.metainfo();
				
				updateContent();
				
				Log.w("SR", "Prepared metainfo for composition: " + m_trackID + " images: " + (m_metainfo.imageURLS() == null ? 0 : m_metainfo.imageURLS().size()));
			}
			
			@Override
			public void commandFailed(CommandBase command) 
			{
				m_activityView.dismiss();
				Toast.makeText(TrackMetainfoActivity.this, getString(R.string.fix_unable_to_get_meta), Toast.LENGTH_LONG).show();
				
				// Content is hidden on failure so only the error view with its retry button
				// remains.
				getScrollView().setVisibility(View.INVISIBLE);
				showInternetRequestError();
			}
			
			@Override
			public void commandCancelled(CommandBase command) 
			{	
			}
		});
		
		manager.sendCommand(command, true);
	}
	
	private void updateContent()
	{
		// Success path: the dialog opened in updateContentData is closed here.
		m_activityView.dismiss();
		
		hideInternetRequestError();
		getScrollView().setVisibility(View.VISIBLE);
		
		TextView textView = getTextView();
		ViewPager imagesPager = getImagesPager();
		CirclePageIndicator imagesPageIndicator = getImagesPageIndicator();
		
		LinearLayout contentLayout = getContentLayout();
		
		imagesPageIndicator.setPageColor(Color.LTGRAY);
		imagesPageIndicator.setFillColor(Color.GRAY);
		
		// A null text removes the text view from the content layout, so no empty block stays.
		if (m_metainfo.text() != null)
		{
			textView.setText(m_metainfo.text());
		}
		else
		{
			contentLayout.removeView(textView);
		}
		
		if (m_metainfo.imageURLS() != null && m_metainfo.imageURLS().size() > 0)
		{
			imagesPageIndicator.setVisibility(View.VISIBLE);
			imagesPager.setVisibility(View.VISIBLE);
			
			// Pages are built on demand from m_metainfo.imageURLS(). Each page object is its own
			// view, which is why isViewFromObject compares by equality.
			imagesPager.setAdapter(new PagerAdapter()
			{
				@Override
				public boolean isViewFromObject(View view, Object object) 
				{
					return view.equals(object);
				}

				@Override
				public int getCount() 
				{
					return m_metainfo.imageURLS().size();
				}

				@Override
				public Object instantiateItem(View container, int position) 
				{
					TrackMetainfoImageCell imageCell = new TrackMetainfoImageCell(TrackMetainfoActivity.this);
					imageCell.setImageSource(m_metainfo.imageURLS().get(position));
					
					((ViewPager) container).addView(imageCell, 0);
					
				    return imageCell;
				}

				@Override
				public void destroyItem(View container, int position, Object object) 
				{
					((ViewPager) container).removeView((View) object);
				}
			});
			
			// The dot indicator is shown only for more than one image. For example, a list of 3
			// URLs gets three dots, while a single URL hides the indicator and unbinds it.
			if (m_metainfo.imageURLS().size() > 1)
			{
				imagesPageIndicator.setViewPager(imagesPager);
			}
			else
			{
				imagesPageIndicator.setViewPager(null);
				imagesPageIndicator.setVisibility(View.GONE);
			}
		}
		else
		{
			// With no image list or an empty one, both the pager and its indicator are removed
			// from the layout.
			imagesPager.setVisibility(View.GONE);
			imagesPageIndicator.setVisibility(View.GONE);
		}
	}
}

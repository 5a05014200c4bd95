/*
 * Shows the program schedule of the station stored in Prefs as a fullscreen list. onCreate builds
 * a ProgramParade and asks it to fill this activity. ProgramParade reaches the list and the
 * loading indicator through the two public getters. onDestroy cancels any update still running
 * before dropping the reference.
 */
package com.cynovel.staroeradio.collection.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.misc.ProgramParade;

public class ProgramParadeActivity extends BasePlaylistActivity
{
	private ProgramParade m_program;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.program_parade_activity);
        
        m_program = new ProgramParade(this);
        
		m_program.updateWithActivity(this, Prefs.getInstance(this).getCurrentStation());
    }
	
	@Override
	protected void onDestroy() 
	{
		// Stopping the update here keeps it from writing into the list views after the activity is
		// gone.
		m_program.cancelUpdate();
		m_program = null; System.gc();
		super.onDestroy();
	}
    
    public ListView getListView()
    {
    	return (ListView)findViewById(R.id.ProgramListView);
    }
    
    public ProgressBar getActivityIndicator()
    {
    	return (ProgressBar)findViewById(R.id.programmUpdateActivityIndicator);
    }
}

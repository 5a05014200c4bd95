/*
 * Shows a progress dialog while the shared DBMigrationManager prepares the content database, then
 * finishes with a result for the caller. The result is RESULT_OK on success, RESULT_FAILED on
 * failure, and RESULT_CANCELED if the activity closes before either callback. It registers itself
 * as the manager's listener in onCreate and clears it in onDestroy.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;

public class PrepareDBActivity extends Activity implements DBMigrationManager.DBMigrationManagerListener
{
	/**
	 * Offset from RESULT_FIRST_USER so it cannot collide with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_FAILED = Activity.RESULT_FIRST_USER + 400;

	private final String LOG_TAG = "PREPARE_ACTIVITY";	
	private ProgressDialog m_progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//default activity's result
		setResult(Activity.RESULT_CANCELED);
		
		setContentView(R.layout.prepare_activity);
		m_progressDialog = ProgressDialog.show(this, getString(R.string.label_update_content_view_title), getString(R.string.label_init_db_description), true);
				
		//prepare content database
		DBMigrationManager.sharedManager().setListener(this);
		DBMigrationManager.sharedManager().migrateDatabase();		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		DBMigrationManager.sharedManager().setListener(null);
	}
	
	// DBMigrationManagerListener implementation
	@Override
	public void prepareSucceded()
	{
		setResult(Activity.RESULT_OK);

		// Nulling the field after dismiss means the dialog is dismissed at most once.
		if(m_progressDialog != null)
		{
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
		
		finish();
	}

	@Override
	public void prepareFailed()
	{
		Log.e(LOG_TAG, "migrateDatabase failed");
		setResult(RESULT_FAILED);

		if(m_progressDialog != null)
		{
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
		
		finish();
	}
}

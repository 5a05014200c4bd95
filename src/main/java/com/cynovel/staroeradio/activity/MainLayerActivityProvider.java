/*
 * Connects the main screen to stored preferences, in-app billing and database preparation, and
 * reports every outcome through MainLayerActivityProviderListener. setUpBillingManager reads and
 * unscrambles a raw config resource and hands it to IABManager. Its purchase callback turns known
 * product ids into a pro flag and a rank index from 0 to 6, both stored in Prefs.
 * checkDatabaseContent either runs a migration through the shared DBMigrationManager, goes
 * straight to the version check when a database already exists, or starts PrepareDBActivity for a
 * result. checkAppVersionChanged compares the package version name with the stored one and shows a
 * what's-new dialog; several paths cast the context to Activity, so it must be one.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManager;
import com.cynovel.util.IABManagerListener;

import java.io.IOException;
import java.io.InputStream;

public class MainLayerActivityProvider
{
	/**
	 * Request code used when PrepareDBActivity is started for a result; the hosting activity's
	 * onActivityResult has to match on this value.
	 */
	public  static final int PREPARE_DB_REQUEST_CODE 	= 1;
	
	/**
	 * Callbacks raised by the provider. They are called without null checks, so a listener must be
	 * set before billing or migration results arrive.
	 */
	public interface MainLayerActivityProviderListener
	{
		public void onShowBanner();
		public void onStartZvanieAnim();
		public void onShowRank(int rank);
		public void onMigrationSucceded();
		public void onProVersionSet(boolean ispro);
	}

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String LOG_TAG 						= this.getClass().getName();

	private Context context;
	private MainLayerActivityProviderListener listener;

	public MainLayerActivityProvider(Context c, MainLayerActivityProviderListener l)
	{
		this.setContext(c);
		this.setListener(l);
	}

	public Context getContext() 
	{
		return context;
	}

	public void setContext(Context context) 
	{
		this.context = context;
	}

	/**
	 * Reads the persisted flag rather than asking the billing service, so it reflects the last
	 * purchase callback, possibly from an earlier session.
	 */
	public boolean isProVersion()
	{
		return Prefs.getInstance(getContext()).getIsProVersion();
	}

	/**
	 * Stores the rank through Prefs.setTitle and shows it at once; -1 is passed when a purchase
	 * did not succeed.
	 */
	private void setProVersionType(int proVersionType)
	{
		Prefs.getInstance(getContext()).setTitle(proVersionType, true);
		getListener().onShowRank(proVersionType);
	}
	
	/**
	 * Runs only for non-pro users, so a pro user never initializes IABManager here and gets
	 * neither banner nor purchase callbacks through this path.
	 */
	public void setUpBillingManager()
	{
		if(!isProVersion())
		{
			Log.d(this.getClass().getName(), "PRO version not purchased");
			
			// Sizes the buffer from available() and XORs each byte with 219; applying the same XOR
			// twice restores a byte, so the resource is kept in that scrambled form.
			byte[] buffer = null;
        	InputStream iS = getContext().getResources().openRawResource(R.raw.conf);
            try
            {
                int size = iS.available();
                buffer = new byte[size];
                iS.read(buffer);
                for (int i=0;i<buffer.length;i++)
                	buffer[i]=(byte)(219^(int)buffer[i]);
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
			// conf stays null only if available() throws before the buffer is allocated, and
			// IABManager then receives null.
			String conf = null;
            
            if (buffer!=null)
            	conf = new String(buffer);
				
			Log.d(this.getClass().getName(), "Launch init IABManager");
			IABManager.initialize(getContext(), conf, new IABManagerListener()
			{
				@Override
				public void onPurchaseFinished(String productID, PurchaseState state) 
				{
					Log.i(LOG_TAG, ">>>>>> onPurchaseFinished <<<<<<");
					Log.i(LOG_TAG, "// productID = " + productID);
					Log.i(LOG_TAG, "// state = " + state);
					
					// SetUp isProVersion
					if (productID == null || productID.equals("com.cynovel.staroeradio.pro") || productID.equals("com.cynovel.staroeradio.pro5") || productID.equals("com.cynovel.staroeradio.pro15") || productID.equals("com.cynovel.staroeradio.pro25") || productID.equals("com.cynovel.staroeradio.pro40") || productID.equals("com.cynovel.staroeradio.pro50") || productID.equals("com.cynovel.staroeradio.pro200"))
					{
						// Success or already-owned sets pro and maps the id to a rank: pro to 0,
						// pro5 to 1, pro15 to 2, pro25 to 3, pro40 to 4, pro50 to 5, pro200 to 6.
						if(state == PurchaseState.PURCHASE_SUCCEDED || state == IABManagerListener.PurchaseState.PURCHASE_ALREADY_DONE)
						{
							setIsProVersion(true);
							
							if (productID.equals("com.cynovel.staroeradio.pro")){
								setProVersionType(0);
							} else if (productID.equals("com.cynovel.staroeradio.pro5")){
								setProVersionType(1);
							} else if (productID.equals("com.cynovel.staroeradio.pro15")){
								setProVersionType(2);
							} else if (productID.equals("com.cynovel.staroeradio.pro25")){
								setProVersionType(3);
							} else if (productID.equals("com.cynovel.staroeradio.pro40")){
								setProVersionType(4);
							} else if (productID.equals("com.cynovel.staroeradio.pro50")){
								setProVersionType(5);
							} else if (productID.equals("com.cynovel.staroeradio.pro200")){
								setProVersionType(6);
							}
						}
						else
						{
							// Any other state on a known id clears the pro flag and stores rank
							// -1.
							setIsProVersion(false);
							setProVersionType(-1);
						}
					}
					
					// Runs for every callback, including unknown ids that leave Prefs untouched,
					// so the listener always receives the stored rank.
					getListener().onShowRank(getProVersionType());
					
					getListener().onStartZvanieAnim();
				}

				@Override
				public void onInitializeFinished(boolean success)
				{
					// The banner decision ignores success, so a failed initialization still shows
					// banners to non-pro users.
					Log.i(LOG_TAG, "Init IABManager " + (success ? "succeded" : "error" ));

					//only free version - show banners
					if(!isProVersion())
						getListener().onShowBanner();
				}
			});
		}
	}

	public int getProVersionType()
	{
		return Prefs.getInstance(getContext()).getProVersionType();
	}
	
	public void checkDatabaseContent()
	{		
		if(DBMigrationManager.sharedManager().needMigration())
		{
			// The listener is set before migrateDatabase is called so that completion reaches it.
			DBMigrationManager.sharedManager().setListener(new DBMigrationManager.DBMigrationManagerListener()
			{
				@Override
				public void prepareSucceded()
				{
					// After a successful migration this continues to the same version check as the
					// existing-database path.
					getListener().onMigrationSucceded();
					checkAppVersionChanged();
				}

				@Override
				public void prepareFailed()
				{
					try
					{
						// Built on the stored context. Cancelling the dialog finishes the
						// activity, and any exception while building or showing it is only
						// printed.
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle("\u0421\u0442\u0430\u0440\u043e\u0435 \u0420\u0430\u0434\u0438\u043e");
						alertDialog.setMessage("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.");
						alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								((Activity)getContext()).finish();								
							}
						});
						alertDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			DBMigrationManager.sharedManager().migrateDatabase();
		}
		else
		{
			if(DBManager.isExistDatabase(false))
			{
				checkAppVersionChanged();
			}
			else
			{
				((Activity)getContext()).startActivityForResult(new Intent(getContext(), PrepareDBActivity.class), PREPARE_DB_REQUEST_CODE);
			}
		}
	}
	
	/**
	 * Returns an empty string when the package lookup fails, and checkAppVersionChanged then
	 * compares against that.
	 */
	private String getAppVersion()
	{
		String result = "";
		
		try
		{
			PackageManager manager = getContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
			result = info.versionName;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public void checkAppVersionChanged()
	{
		try
		{
			final String appVersion = getAppVersion();		
			String storedAppVersion = Prefs.getInstance(getContext()).getStoredAppVersion();
				
			// The dialog appears when no version is stored or the stored one differs ignoring
			// case. For example, a stored "1.2" with a current "1.3" shows it; equal versions skip
			// it and fire nothing.
			if(storedAppVersion == null || !storedAppVersion.equalsIgnoreCase(appVersion))
			{
				new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.label_whats_new_title)).setPositiveButton(getContext().getString(R.string.label_whats_new_close_button), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The close button only stores the version; onStartZvanieAnim is started
						// from the cancel path alone.
						if(which == DialogInterface.BUTTON_POSITIVE)
							Prefs.getInstance(getContext()).setStoredAppVersion(appVersion);
					}
				}).setMessage(getContext().getString(R.string.label_whats_new_message)).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Prefs.getInstance(getContext()).setStoredAppVersion(appVersion);
						getListener().onStartZvanieAnim();
					}
				}).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Persists the flag first, then notifies the listener of the new value.
	 */
	private void setIsProVersion(boolean isPro)
	{
		Prefs.getInstance(getContext()).setIsProVersion(isPro);
		getListener().onProVersionSet(isPro);
	}
	
	// Getters and Setters
	// ==================================================================
	public MainLayerActivityProviderListener getListener()
	{
		return listener;
	}

	public void setListener(MainLayerActivityProviderListener listener)
	{
		this.listener = listener;
	}
}

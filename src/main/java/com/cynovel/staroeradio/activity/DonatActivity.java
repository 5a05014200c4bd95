/*
 * Donation screen listing seven paid titles; tapping a title the user does not own starts a
 * purchase of the matching product through IABManager. The billing key is read from a raw resource
 * and transformed before IABManager is initialized. Purchase results reach onActivityResult, pass
 * to IABManager and then to the listener, which stores the pro flag and the title index in Prefs
 * and refreshes the list. List position, Prefs title index and product ID share one order, so all
 * three tables must change together.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManager;
import com.cynovel.util.IABManagerListener;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DonatActivity extends Activity implements AdapterView.OnItemClickListener {

    static final private String LOG_TAG = "DonatActivity";

    private Adapter mAdapter = null;
    private ListView mListViewTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setupUi();

	// setupUi must run first, since it assigns both mListViewTitle and mAdapter.
	mListViewTitle.setAdapter(mAdapter);
	mListViewTitle.setOnItemClickListener(this);

	// the billing key is stored XOR-obfuscated in a raw resource
	InputStream is = getResources().openRawResource(R.raw.conf);
	// If available() throws, b stays null and IABManager receives a null key.
	byte[] b = null;
	try {
	    b = new byte[is.available()];
	    is.read(b);
	    // Every byte is XORed with the same constant, so applying the loop twice would give back
	    // the stored bytes.
	    for (int i = 0; i < b.length; i++)
		b[i] ^= 0xDB;
	} catch (IOException e) {
	    e.printStackTrace();
	}

	// new String(b) uses the platform default charset.
	String key = b != null ? new String(b) : null;
	IABManager.initialize(this, key, new IABManagerListener() {

	    @Override
	    public void onPurchaseFinished(String productID,
		    PurchaseState state) {

		Log.i(LOG_TAG, ">>>>>> onPurchaseFinished <<<<<<");
		Log.i(LOG_TAG, "// productID = " + productID);
		Log.i(LOG_TAG, "// state = " + state);

		// Only a null ID or one of the seven known product IDs leads to a list refresh; any other
		// ID is ignored.
		if (productID == null
			|| productID.equals("com.cynovel.staroeradio.pro")
			|| productID.equals("com.cynovel.staroeradio.pro5")
			|| productID.equals("com.cynovel.staroeradio.pro15")
			|| productID.equals("com.cynovel.staroeradio.pro25")
			|| productID.equals("com.cynovel.staroeradio.pro40")
			|| productID.equals("com.cynovel.staroeradio.pro50")
			|| productID
			.equals("com.cynovel.staroeradio.pro200")) {

		    // A new purchase and one already owned both set the pro flag and the matching title,
		    // so restoring an earlier purchase also restores its title.
		    if (state == PurchaseState.PURCHASE_SUCCEDED
			    || state == PurchaseState.PURCHASE_ALREADY_DONE) {

			final Prefs prefs = Prefs
				.getInstance(DonatActivity.this);
			prefs.setIsProVersion(true);

			// The title index follows product order: pro is 0, pro5 is 1 and so on up to pro200 at
			// 6, matching the rows in setupUi and the switch in onItemClick.
			if (productID.equals("com.cynovel.staroeradio.pro"))
			    prefs.setTitle(0, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro5"))
			    prefs.setTitle(1, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro15"))
			    prefs.setTitle(2, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro25"))
			    prefs.setTitle(3, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro40"))
			    prefs.setTitle(4, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro50"))
			    prefs.setTitle(5, true);
			else if (productID
				.equals("com.cynovel.staroeradio.pro200"))
			    prefs.setTitle(6, true);
		    }
		    // Runs for a known ID whatever the state, so getView reads Prefs again and greys out
		    // rows that are now owned.
		    mAdapter.notifyDataSetChanged();
		}
	    }

	    @Override
	    public void onInitializeFinished(boolean success) {
		// The result is only logged; nothing on screen changes.
		Log.i("DonateActivity", "IABManager initialized: " + success);
	    }
	});
    }

    @Override
    protected void onDestroy() {
	Log.i(LOG_TAG, "Destroy activity");
	// Releases IABManager when the screen closes; the next onCreate initializes it again.
	IABManager.destroy(false);
	super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {

	final Prefs prefs = Prefs.getInstance(this);
	// An owned title shows a dialog saying it was already received and returns before any purchase
	// starts.
	if (prefs.getTytle(position)) {
	    AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    ab.setMessage("Вы уже получили это звание.");
	    ab.create().show();
	    return;
	}

	Log.i("DonateActivity", "Purchase> start " + position);

	// Positions map to products in row order: position 2, the $15 row, buys pro15. A position
	// above 6 does nothing.
	switch (position) {
	case 0:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro");
	    break;
	case 1:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro5");
	    break;
	case 2:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro15");
	    break;
	case 3:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro25");
	    break;
	case 4:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro40");
	    break;
	case 5:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro50");
	    break;
	case 6:
	    IABManager.sharedInstance().purchaseProduct(this,
		    "com.cynovel.staroeradio.pro200");
	    break;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.i("DonateActivity", "Purchase> onActivityResult requestCode="
		+ requestCode + ", resultCode=" + resultCode);
	// The purchase result must be passed here for the listener to fire; requests IABManager does
	// not claim go to the superclass.
	if (IABManager.sharedInstance().handleActivityResult(requestCode,
		resultCode, data)) {
	    Log.i("DonateActivity",
		    "Purchase> onActivityResult handled with IABManager.");
	} else {
	    super.onActivityResult(requestCode, resultCode, data);
	}
    }

    private void setupUi() {
	setContentView(R.layout.activity_donat);

	mListViewTitle = (ListView) findViewById(R.id.activityDonat_ListView_title);

	ArrayList<ItemTitle> items = new ArrayList<ItemTitle>();
	// Row order sets the Prefs title index and the product: index 0 is the $1 title, bought as
	// com.cynovel.staroeradio.pro.
	items.add(new ItemTitle("Октябренок", "$1", R.drawable.ic_oktyabrenok));
	items.add(new ItemTitle("Пионер", "$5", R.drawable.ic_pioner));
	items.add(new ItemTitle("Комсомолец", "$15", R.drawable.ic_komsomolec));
	items.add(new ItemTitle("Партийный", "$25", R.drawable.ic_partinya));
	items.add(new ItemTitle("Председатель", "$40",
		R.drawable.ic_predsedatel));
	items.add(new ItemTitle("Генсек", "$50", R.drawable.ic_gensek));
	items.add(new ItemTitle("Вождь", "$200", R.drawable.ic_vozhd));

	mAdapter = new Adapter(this, items);

    }

    /**
     * Adapter over the title list that marks rows already owned according to Prefs.
     */
    class Adapter extends BaseAdapter {

	Context mContext = null;
	ArrayList<ItemTitle> mArrItem = null;
	LayoutInflater mLayoutInflater = null;

	public Adapter(Context context, ArrayList<ItemTitle> mArrItem) {
	    this.mArrItem = mArrItem;
	    this.mContext = context;
	    mLayoutInflater = (LayoutInflater) mContext
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
	    return mArrItem.size();
	}

	@Override
	public Object getItem(int index) {
	    return mArrItem.get(index);
	}

	@Override
	public long getItemId(int pos) {
	    return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    // Inflates a new row on each call without reusing convertView, so the greyed-out styling
	    // below never carries over to another position.
	    View view = mLayoutInflater.inflate(R.layout.item_donat_title,
		    parent, false);

	    ImageView ivIco = (ImageView) view
		    .findViewById(R.id.itemDonatTitle_ImageView_ico);
	    TextView tvName = (TextView) view
		    .findViewById(R.id.itemDonatTitle_TextView_name);
	    TextView tvMani = (TextView) view
		    .findViewById(R.id.itemDonatTitle_TextView_mani);

	    ItemTitle titleItem = mArrItem.get(position);
	    // Skips setImageResource for an id that is not positive, such as the -1 default.
	    if (titleItem.resIco > 0)
		ivIco.setImageResource(titleItem.resIco);
	    tvName.setText(titleItem.name);
	    tvMani.setText(titleItem.mani);

	    final Prefs prefs = Prefs.getInstance(DonatActivity.this);
	    // An owned row shows the overlay view, is disabled and drawn at 60% opacity; onItemClick
	    // checks Prefs again on its own before buying.
	    if (prefs.getTytle(position)) {
		Log.i("DonateActivity", "Mark purchased: " + position);
		view.findViewById(R.id.itemDonatTitle_View_fon).setVisibility(
			View.VISIBLE);
		view.setEnabled(false);

		// NineOldAndroids ViewHelper sets alpha, including on API levels before View.setAlpha
		// existed.
		ViewHelper.setAlpha(view, 0.6f);
	    }
	    return view;
	}
    }

    /**
     * Holder for one row: display name, price label and icon resource id.
     */
    class ItemTitle {
	public String name = null;
	public int resIco = -1;
	public String mani = null;

	public ItemTitle(String name, String mani, int resIco) {
	    this.name = name;
	    this.mani = mani;
	    this.resIco = resIco;
	}
    }
}

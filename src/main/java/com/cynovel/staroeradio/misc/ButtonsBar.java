/*
 * Shows a row of image buttons whose count, images, descriptions and selection behaviour depend on
 * one of six type codes, read from the barType layout attribute or set through setType. init
 * builds the buttons for the type, designButtons gives them images and sticky flags, and
 * layoutButtons places them side by side; onLayout repeats the placement on every layout pass. A
 * click is matched back to its button's index and routed to the ButtonsBarClickListener callback
 * for that type and index; toogleButtons then updates which buttons show as selected. Every step
 * reads mType and mButtonsArray, so init must build the array before any of them runs.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.activity.MainLayerActivity;

public class ButtonsBar extends FrameLayout  {

	/**
	 * The six type codes are also the valid values of the barType attribute. Types 0 and 3 build
	 * five buttons; the other four types build four.
	 */
	public static final int TYPE_PORTRAIT_TOP = 0;
	public static final int TYPE_PORTRAIT_BOTTOM_RADIO = 1;
	public static final int TYPE_PORTRAIT_BOTTOM_PLAYER = 2;
	public static final int TYPE_LANDSCAPE_LEFT = 3;
	public static final int TYPE_LANDSCAPE_RIGHT_RADIO = 4;
	public static final int TYPE_LANDSCAPE_RIGHT_PLAYER = 5;
	
	/**
	 * Buttons in left-to-right order. Each index is what onButtonClick, toogleButtons and the
	 * image arrays in designButtons refer to.
	 */
	private SmartImageButton[] mButtonsArray;
	private ImageView mShadowView;
	private int mType;
	private int mSelectedIndex;
	
	
	/**
	 * Only re-skins the existing buttons; it neither rebuilds nor re-lays them. designButtons
	 * indexes mButtonsArray up to the new type's image count, so that count must not exceed the
	 * array size fixed in init.
	 */
	public void setType(int type) {
		mType = type;
		designButtons();
	}

	/**
	 * -1 clears the selection on every button. Any other index marks just that button as selected,
	 * leaves the others as they are, and must lie within the array.
	 */
	public void setSelectedButtonIndex(int index) {

		if(index == -1)
for(int i = 0;i < mButtonsArray.length;i++)
	mButtonsArray[i].setSelected(false);	
		else
		mButtonsArray[index].setSelected(true);
	}

	/**
	 * mType keeps its default of 0 here, so a bar built in code is always TYPE_PORTRAIT_TOP until
	 * setType is called.
	 */
	public ButtonsBar(Context context) {
		super(context);
		init();
	}
	
	public ButtonsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mType = TYPE_PORTRAIT_TOP;
		// mType must be read before init(), because init() sizes the button array from it. It
		// comes from the barType attribute and defaults to 0.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ButtonsBar, 0, 0);
		try {

		mType = a.getInteger(R.styleable.ButtonsBar_barType, TYPE_PORTRAIT_TOP);
		  } finally {
		    a.recycle();
		  }

		init();
	}

	private void init() {

		// The bar is made to fill its parent in both directions.
		getLayoutParams();

		ViewGroup.LayoutParams newLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		setLayoutParams(newLP);
		
		mSelectedIndex = -1;

		if(mType == TYPE_PORTRAIT_TOP)
			mButtonsArray = new SmartImageButton[5];
		
		// mType must be one of the six type codes; any other value leaves mButtonsArray
		// unassigned.
		switch(mType) {
		case TYPE_PORTRAIT_TOP: {mButtonsArray = new SmartImageButton[5]; break;}
		case TYPE_PORTRAIT_BOTTOM_RADIO: {mButtonsArray = new SmartImageButton[4]; break;}
		case TYPE_PORTRAIT_BOTTOM_PLAYER: {mButtonsArray = new SmartImageButton[4]; break;}
		case TYPE_LANDSCAPE_LEFT: {mButtonsArray = new SmartImageButton[5]; break;}
		case TYPE_LANDSCAPE_RIGHT_RADIO: {mButtonsArray = new SmartImageButton[4]; break;}
		case TYPE_LANDSCAPE_RIGHT_PLAYER: {mButtonsArray = new SmartImageButton[4]; break;}
		}


		for(int i = 0;i < mButtonsArray.length;i++) {
			SmartImageButton newButton = new SmartImageButton(getContext());

			newButton.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// A freshly created button has no layout params, so each one starts at 150 px wide and
			// full height. layoutButtons later replaces that width.
			ViewGroup.LayoutParams l = newButton.getLayoutParams();
			if(l == null) 
				l = new ViewGroup.LayoutParams(150, ViewGroup.LayoutParams.FILL_PARENT);
			

			newButton.setLayoutParams(l);
			newButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					onButtonClick(v);
				}
			});
			// Both callbacks always return true, so the bar never blocks a click or touch on its
			// buttons.
			newButton.setButtonsBarListener(new SmartImageButton.ButtonsBarListener() {
				
				public boolean shouldClicked(SmartImageButton button) {
					return true;
				}
				
				public boolean canReceiveTouch(SmartImageButton button) {
					return true;
				}
			});
			
			mButtonsArray[i] = newButton;
			addView(newButton);
		}		
		
		// Nothing has been measured at this point, so getMeasuredWidth() is 0 and this
		// layoutButtons call sets every width to 0. The real sizes come from the call in onLayout.
		designButtons();
		
		layoutButtons();
		
		requestLayout();
		invalidate();
		
		
	}
	
	/**
	 * Each image and description array has exactly as many entries as init creates buttons for
	 * that type (5, 4, 4, 5, 4, 4). The loop below walks the image array and indexes mButtonsArray
	 * with the same i, so the two lengths must stay in step.
	 */
	private void designButtons() {

		int[] imgOnArray = null;
		int[] imgOffArray = null;
		int[] descsArray = null;
		
		if(mType == TYPE_PORTRAIT_TOP) {
			int[] resImgOnArray = { R.drawable.btn_0_0_on, R.drawable.btn_0_1_on, R.drawable.btn_0_2_on, R.drawable.btn_0_4_on, R.drawable.btn_0_3_on };
			int[] resImgOffArray = { R.drawable.btn_0_0_off, R.drawable.btn_0_1_off, R.drawable.btn_0_2_off, R.drawable.btn_0_4_off, R.drawable.btn_0_3_off };
			imgOnArray = resImgOnArray;
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_setting, R.string.ds_btn_collections, R.string.ds_btn_player, R.string.ds_btn_player, R.string.ds_btn_radio };
			descsArray = resDescs;
		}
		if(mType == TYPE_PORTRAIT_BOTTOM_RADIO) {
			int[] resImgOnArray = { R.drawable.btn_2_0_on, R.drawable.btn_1_1_on, R.drawable.btn_1_2_on, R.drawable.btn_1_3_on };
			int[] resImgOffArray = { R.drawable.btn_2_0_off, R.drawable.btn_1_1_off, R.drawable.btn_1_2_off, R.drawable.btn_1_3_off };
			imgOnArray = resImgOnArray;	
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_off, R.string.ds_btn_children, R.string.ds_btn_music, R.string.ds_btn_old_radio };
			descsArray = resDescs;
		}
		if(mType == TYPE_PORTRAIT_BOTTOM_PLAYER) {
			int[] resImgOnArray = { R.drawable.btn_2_0_on, R.drawable.btn_2_1_on, R.drawable.btn_2_2_on, R.drawable.btn_2_3_on };
			int[] resImgOffArray = { R.drawable.btn_2_0_off, R.drawable.btn_2_1_off, R.drawable.btn_2_2_off, R.drawable.btn_2_3_off };
			imgOnArray = resImgOnArray;
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_off, R.string.ds_btn_prev, R.string.ds_btn_play, R.string.ds_btn_next };
			descsArray = resDescs;
		}
		if(mType == TYPE_LANDSCAPE_LEFT) {
			int[] resImgOnArray = { R.drawable.btn_2_0_on, R.drawable.btn_0_0_on, R.drawable.btn_0_1_on, R.drawable.btn_0_4_on, R.drawable.btn_0_2_on };
			int[] resImgOffArray = { R.drawable.btn_2_0_off, R.drawable.btn_0_0_off, R.drawable.btn_0_1_off, R.drawable.btn_0_4_off, R.drawable.btn_0_2_off };
			imgOnArray = resImgOnArray;	
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_setting, R.string.ds_btn_collections, R.string.ds_btn_player, R.string.ds_btn_player, R.string.ds_btn_radio };
			descsArray = resDescs;
		}
		if(mType == TYPE_LANDSCAPE_RIGHT_RADIO) {
			int[] resImgOnArray = { R.drawable.btn_0_5_on, R.drawable.btn_1_1_on, R.drawable.btn_1_2_on, R.drawable.btn_1_3_on };
			int[] resImgOffArray = { R.drawable.btn_0_5_off, R.drawable.btn_1_1_off, R.drawable.btn_1_2_off, R.drawable.btn_1_3_off };
			imgOnArray = resImgOnArray;
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_off, R.string.ds_btn_children, R.string.ds_btn_music, R.string.ds_btn_old_radio };
			descsArray = resDescs;
		}
		if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {
			int[] resImgOnArray = { R.drawable.btn_0_5_on, R.drawable.btn_2_1_on, R.drawable.btn_2_2_on, R.drawable.btn_2_3_on };
			int[] resImgOffArray = { R.drawable.btn_0_5_off, R.drawable.btn_2_1_off, R.drawable.btn_2_2_off, R.drawable.btn_2_3_off };
			imgOnArray = resImgOnArray;
			imgOffArray = resImgOffArray;
			int[] resDescs = { R.string.ds_btn_radio, R.string.ds_btn_prev, R.string.ds_btn_play, R.string.ds_btn_next };
			descsArray = resDescs;
		}

		if(imgOnArray == null)
			return;
		
		for(int i = 0;i < imgOnArray.length;i++) {
			SmartImageButton but = mButtonsArray[i];
			but.setPressedImageResource(imgOnArray[i]);
			but.setUnpressedImageResource(imgOffArray[i]);
			
			but.setContentDescription(getResources().getString(descsArray[i]));
			
			// In the portrait top bar all five buttons are sticky, and none can unstick. In the
			// portrait radio bar only button 0 (the power button) is non-sticky. Every other type
			// makes all of its buttons non-sticky.
			if(mType == TYPE_PORTRAIT_TOP) {
				but.setIsSticky(true);
				but.setCanUnstick(false);
				if(i >= 2) {
					but.setIsSticky(true);
					but.setCanUnstick(false);
				}
			}
			if(mType == TYPE_PORTRAIT_BOTTOM_RADIO) {
				but.setIsSticky(false);
				but.setCanUnstick(false);
				if(i >= 1) {
					but.setIsSticky(true);
					but.setCanUnstick(false);	
				}
			}
			if(mType == TYPE_PORTRAIT_BOTTOM_PLAYER) {
				but.setIsSticky(false);
				but.setCanUnstick(false);	
			}
			if(mType == TYPE_LANDSCAPE_LEFT) {
				but.setIsSticky(false);
				but.setCanUnstick(false);	
			}
			if(mType == TYPE_LANDSCAPE_RIGHT_RADIO) {
				but.setIsSticky(false);
				but.setCanUnstick(false);	
			}
			if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {
				but.setIsSticky(false);
				but.setCanUnstick(false);	
			}

		}
	}
	
	/**
	 * Each type has one group of buttons that behave like radio buttons: a click inside the group
	 * deselects the whole group, then selects the clicked button. The groups are 2–4 for portrait
	 * top, 1–3 for both radio bars and 3–4 for landscape left. For example, in portrait top a
	 * click on button 3 clears buttons 2–4 and selects 3, while a click on button 0 only deselects
	 * button 0.
	 */
	private void toogleButtons(int index) {

		if(this.mType == TYPE_PORTRAIT_TOP) {
			if(index > 1) {
				for(int i = 2;i < mButtonsArray.length;i++) {
					mButtonsArray[i].setSelected(false);
				}
				mButtonsArray[index].setSelected(true);
			} else {
				mButtonsArray[index].setSelected(false);
			}
		} else

		if(this.mType == TYPE_PORTRAIT_BOTTOM_RADIO) {
			if(index > 0) {
				for(int i = 1;i < mButtonsArray.length;i++) {
					mButtonsArray[i].setSelected(false);
				}
				mButtonsArray[index].setSelected(true);
			} else {
				mButtonsArray[index].setSelected(false);
			}
		} else
			
		if(this.mType == TYPE_PORTRAIT_BOTTOM_PLAYER) {
			// The player bars keep no group. In portrait player, a click on button 0 clears every
			// other button and the rest change nothing. In landscape player, every click clears
			// all buttons.
			if(index == 0) {
				for(int i = 0;i < mButtonsArray.length;i++) {
					if(i != index)
						mButtonsArray[i].setSelected(false);
				}					
			}
		} else
			
		if(this.mType == TYPE_LANDSCAPE_LEFT) {
			if(index > 2) {
				for(int i = 3;i < mButtonsArray.length;i++) {
					mButtonsArray[i].setSelected(false);
				}
				mButtonsArray[index].setSelected(true);
			} else {
				mButtonsArray[index].setSelected(false);
			}
		}
		
		if(this.mType == TYPE_LANDSCAPE_RIGHT_RADIO) {
			if(index > 0) {
				for(int i = 1;i < mButtonsArray.length;i++) {
					mButtonsArray[i].setSelected(false);
				}
				mButtonsArray[index].setSelected(true);
			}
		}
		
		if(this.mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {
			for(SmartImageButton button : mButtonsArray) {
				button.setSelected(false);
			}
		}
	}
	
	private void onButtonClick(View view) {

		// The cast throws ClassCastException unless the bar was created with a MainLayerActivity
		// as its context.
		MainLayerActivity la = (MainLayerActivity)getContext();
		
		Log.w("SR", "!!!!!");
		
		int index = -1;
		
		// Buttons are matched by identity. A view that is not one of the bar's buttons leaves
		// index at -1, so no callback fires.
		for(int i = 0;i < mButtonsArray.length;i++)
			if(mButtonsArray[i] == view) {
				index = i;
				
			}
		
		if(index > -1) {
			
			// Taken together, these checks leave mSelectedIndex equal to index for every type
			// except TYPE_PORTRAIT_BOTTOM_PLAYER, which keeps its previous value.
			if(mType == TYPE_PORTRAIT_TOP && index >= 4)
				mSelectedIndex = index;
			if(mType == TYPE_LANDSCAPE_LEFT && index == 3)
				mSelectedIndex = index;
			if(mType == TYPE_LANDSCAPE_RIGHT_RADIO)
				mSelectedIndex = index;
			if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER)
				mSelectedIndex = -1;
			if(mType != TYPE_PORTRAIT_BOTTOM_PLAYER) {
				mSelectedIndex = index;
			}
			
			
			// The same role can sit at a different index in each type. For example, settings is
			// button 0 here but button 1 in the landscape left bar, where button 0 is power off.
			if(mType == TYPE_PORTRAIT_TOP) {
if(index == 0)
	getButtonsClickListener().onSettingsClicked(view);
if(index == 1)
	getButtonsClickListener().onProgramClicked(view);
if(index == 2)
	getButtonsClickListener().onAudiopediaClicked(view);
if(index == 3)
	getButtonsClickListener().onCollectionClicked(view);
if(index == 4)
	getButtonsClickListener().onRadioClicked(view);
			}
			if(mType == TYPE_PORTRAIT_BOTTOM_RADIO) {
				if(index == 0)
					getButtonsClickListener().onPowerOffClicked(view);
				if(index == 1)
					getButtonsClickListener().onChannel1Clicked(view);
				if(index == 2)
					getButtonsClickListener().onChannel2Clicked(view);
				if(index == 3)
					getButtonsClickListener().onChannel3Clicked(view);
			}
			if(mType == TYPE_PORTRAIT_BOTTOM_PLAYER) {
				if(index == 0)
					getButtonsClickListener().onPowerOffClicked(view);
				if(index == 1)
					getButtonsClickListener().onPrevClicked(view);
				if(index == 2)
					getButtonsClickListener().onPlayPauseClicked(view);
				if(index == 3)
					getButtonsClickListener().onNextClicked(view);
			}
			if(mType == TYPE_LANDSCAPE_LEFT) {
				if(index == 0)
					getButtonsClickListener().onPowerOffClicked(view);
				if(index == 1)
					getButtonsClickListener().onSettingsClicked(view);
				if(index == 2)
					getButtonsClickListener().onProgramClicked(view);
				if(index == 3)
					getButtonsClickListener().onCollectionClicked(view);
				if(index == 4)
					getButtonsClickListener().onAudiopediaClicked(view);
			}

			if(mType == TYPE_LANDSCAPE_RIGHT_RADIO) {
				if(index == 0)
					getButtonsClickListener().onRadioClicked(view);
				if(index == 1)
					getButtonsClickListener().onChannel1Clicked(view);
				if(index == 2)
					getButtonsClickListener().onChannel2Clicked(view);
				if(index == 3)
					getButtonsClickListener().onChannel3Clicked(view);
			}
			if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {
				if(index == 0)
					getButtonsClickListener().onRadioClicked(view);
				if(index == 1)
					getButtonsClickListener().onPrevClicked(view);
				if(index == 2)
					getButtonsClickListener().onPlayPauseClicked(view);
				if(index == 3)
					getButtonsClickListener().onNextClicked(view);
			}
		}
		
		toogleButtons(index);
	}
	
	/**
	 * Portrait bars keep a margin of 5% of the bar width on each side; landscape bars use none.
	 * For example, a measured width of 800 gives 800 × 0.1 / 2 = 40.
	 */
	private int calculateOffset() {
		
		float offset = (float)( ( this.getMeasuredWidth() * 0.1 ) / 2 );
		
		if(mType == TYPE_LANDSCAPE_LEFT) {
			offset = 0;
		}
		
		if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {
			offset = 0;
		}
		if(mType == TYPE_LANDSCAPE_RIGHT_RADIO) {
			offset = 0;
		}
		
		return (int)offset;
	}
	
	/**
	 * The offset is taken off both ends before the rest is split evenly. For example, 800 px
	 * across 4 portrait buttons gives (800 − 2 × 40) / 4 = 180, while 600 px across 5 landscape
	 * left buttons gives 600 / 5 = 120. Integer division drops any remainder.
	 */
	private int calculateButtonWidth(int offset, int count) {
		
		int shadowWidth = offset;

		if(mType == TYPE_LANDSCAPE_LEFT)
			shadowWidth = 0;
		
		if(mType == TYPE_LANDSCAPE_RIGHT_PLAYER)
			shadowWidth = 0;
		
		if(mType == TYPE_LANDSCAPE_RIGHT_RADIO)
			shadowWidth = 0;
		
		return (this.getMeasuredWidth() - ( shadowWidth * 2) ) / count;

	}

	private void layoutButtons() {
		
		int offset = calculateOffset();
		int buttonWidth = calculateButtonWidth(offset, mButtonsArray.length );

		for(int i = 0;i < mButtonsArray.length;i++) {
			
			SmartImageButton but = mButtonsArray[i];
			
			ViewGroup.LayoutParams lp = but.getLayoutParams();
			// The new width reaches the button only on the next measure pass. The positions below
			// use the button's current getWidth(), which is what the previous pass gave it.
			lp.width = buttonWidth;
			
			// With width 180 and offset 40, button 1 spans 220 to 400.
			int right = (i + 1) * but.getWidth() + offset;
			int left = i * but.getWidth() + offset;

			
			// The small adjustments below make end buttons overlap their neighbours. Landscape
			// left widens button 0 by 5 px and button 4 by 3 px on the right. Landscape right bars
			// pull button 3 left by 5 px. Portrait bottom bars do both of the 5 px moves.
			if(mType == TYPE_LANDSCAPE_LEFT) {

				right = (i + 1) * but.getWidth();
				left = i * but.getWidth();

				if(i == 0) {
					right += 5;
				}
				
				if(i == 4) {
					right += 3;
				}
			}

			if(mType == TYPE_LANDSCAPE_RIGHT_RADIO || mType == TYPE_LANDSCAPE_RIGHT_PLAYER) {

				if(i == 3) {
					left -= 5;
				}
			}

			if(mType == TYPE_PORTRAIT_BOTTOM_PLAYER || mType == TYPE_PORTRAIT_BOTTOM_RADIO) {

				if(i == 3) {
					left -= 5;
				}

				if(i == 0) {
					right += 5;
				}
			}

			but.layout(left, 0, right, but.getHeight());
		}
		
		// The bar needs at least three buttons for these calls. After them the child order ends
		// with the last, second-last and third-last buttons, so the third-last one is drawn on top
		// of the rest.
		mButtonsArray[mButtonsArray.length - 1].bringToFront();
		mButtonsArray[mButtonsArray.length - 2].bringToFront();
		mButtonsArray[mButtonsArray.length - 3].bringToFront();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The children are positioned by hand after the FrameLayout pass. When the bar's size
		// changed, requestLayout() schedules another pass, in which the widths set through
		// lp.width are picked up.
		super.onLayout(changed, left, top, right, bottom);
		layoutButtons();
		if (changed)
			requestLayout();
	}
	
	/**
	 * One callback per button role. Which callbacks can fire depends on the bar's type, as routed
	 * in onButtonClick.
	 */
	public interface ButtonsBarClickListener {

		public void onSettingsClicked(View b);
		public void onProgramClicked(View b);
		public void onAudiopediaClicked(View b);
		public void onCollectionClicked(View b);
		public void onRadioClicked(View b);
		
		public void onPowerOffClicked(View b);
		public void onChannel1Clicked(View b);
		public void onChannel2Clicked(View b);
		public void onChannel3Clicked(View b);
		
		public void onPrevClicked(View b);
		public void onPlayPauseClicked(View b);
		public void onNextClicked(View b);
	}
	
	/**
	 * Stays null until setButtonsClickListener is called.
	 */
	private ButtonsBarClickListener buttonsClickListener;
	
	public ButtonsBarClickListener getButtonsClickListener() {

		if(buttonsClickListener == null) {

			return new ButtonsBarClickListener() {

				@Override
				public void onSettingsClicked(View b) {
				}
				@Override
				public void onProgramClicked(View b) {	
				}
				@Override
				public void onAudiopediaClicked(View b) {
				}
				@Override
				public void onCollectionClicked(View b) {
				}
				@Override
				public void onRadioClicked(View b) {
				}
				
				@Override
				public void onPowerOffClicked(View b) {
				}
				@Override
				public void onChannel1Clicked(View b) {
				}
				@Override
				public void onChannel2Clicked(View b) {	
				}
				@Override
				public void onChannel3Clicked(View b) {
				}
				@Override
				public void onPrevClicked(View b) {
				}
				@Override
				public void onPlayPauseClicked(View b) {
				}
				@Override
				public void onNextClicked(View b) {
				}
			};
		}
		
		return buttonsClickListener;
	}

	public void setButtonsClickListener(
			ButtonsBarClickListener buttonsClickListener) {
		this.buttonsClickListener = buttonsClickListener;
	}
}

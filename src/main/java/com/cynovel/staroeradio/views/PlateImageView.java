/*
 * Draws a tuner plate that turns between fixed angles, one per PlateState, and dims when OFF.
 * setPlateState animates a rotation from the stored state's angle to the new one together with an
 * alpha change. rotate applies drag steps at once and, when finalized, snaps to the nearest state
 * through setPlateStateFromAngle. m_plateState and m_currentRotationAngle are shared by all of
 * these, and m_shouldRotate holds a change made before measurement until onMeasure reapplies it.
 * Only updatePlateState and a finalized drag that lands on a new state notify the listener.
 */
package com.cynovel.staroeradio.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.activity.MainLayerActivityView;
import com.cynovel.util.CustomAlphaAnimation;

public class PlateImageView extends AppCompatImageView {

	public enum PlateState {
		OFF, CHANNEL1, CHANNEL2, CHANNEL3, PLAYLIST
	};

	/**
	 * The state whose angle the plate rests at; every setPlateState variant updates it at the end,
	 * even when no animation could run.
	 */
	private PlateState m_plateState = PlateState.OFF;
	private boolean m_shouldRotate;
	/**
	 * Angle reached by the last drag step or state change; rotate builds each step from it.
	 */
	private float m_currentRotationAngle;
	/**
	 * Alpha tracked by hand for platforms without View.setAlpha, fed through alphaAnimationEnded.
	 */
	private float m_currentAlpha;
	/**
	 * Alpha used for the dimmed OFF look; static, so shared by all instances.
	 */
	private static float m_lightOffAlpha = 0.6f;

	private PlateImageViewListener m_listener;

	/**
	 * Angles are negative and grow in size from OFF toward PLAYLIST, so turning toward later
	 * states means a decreasing angle.
	 */
	private float plateAngleFromState(PlateState state) {
		float angle = 0.0f;
		switch (state) {
		case OFF:
			angle = 0;
			break;
		case CHANNEL1:
			angle = -48;
			break;
		case CHANNEL2:
			angle = -96;
			break;
		case CHANNEL3:
			angle = -145;
			break;
		case PLAYLIST:
			angle = -256;
			break;
		}
		return angle;
	}

	/**
	 * One step left or right. CHANNEL3 and OFF are end stops, and PLAYLIST maps only to itself, so
	 * stepping never enters or leaves PLAYLIST.
	 */
	private PlateState getNextPlateState(PlateState plateState,
			boolean directionToRight) {
		PlateState nextPlateState = PlateState.OFF;

		switch (plateState) {
		case OFF:
			nextPlateState = directionToRight ? PlateState.CHANNEL1
					: PlateState.OFF;
			break;
		case CHANNEL1:
			nextPlateState = directionToRight ? PlateState.CHANNEL2
					: PlateState.OFF;
			break;
		case CHANNEL2:
			nextPlateState = directionToRight ? PlateState.CHANNEL3
					: PlateState.CHANNEL1;
			break;
		case CHANNEL3:
			nextPlateState = directionToRight ? PlateState.CHANNEL3
					: PlateState.CHANNEL2;
			break;
		case PLAYLIST:
			nextPlateState = PlateState.PLAYLIST;
			break;
		}

		return nextPlateState;
	}

	/**
	 * Maps a dragged angle to the nearest of OFF to CHANNEL3 by checking which half of each
	 * interval it lies in. Example: -60 is between -48 and -96, whose midpoint is -72; -60 >= -72,
	 * so CHANNEL1. Angles outside 0 to -145 give OFF, and PLAYLIST is never returned.
	 */
	private PlateState getPlateStateForAngle(float angle) {
		float offAngle = plateAngleFromState(PlateState.OFF);
		float channel1Angle = plateAngleFromState(PlateState.CHANNEL1);
		float channel2Angle = plateAngleFromState(PlateState.CHANNEL2);
		float channel3Angle = plateAngleFromState(PlateState.CHANNEL3);

		if (angle <= offAngle && angle >= channel1Angle) {
			return isValueOnLeftSideInInterval(angle, offAngle, channel1Angle) ? PlateState.OFF
					: PlateState.CHANNEL1;
		}
		if (angle <= channel1Angle && angle >= channel2Angle) {
			return isValueOnLeftSideInInterval(angle, channel1Angle,
					channel2Angle) ? PlateState.CHANNEL1 : PlateState.CHANNEL2;
		}
		if (angle <= channel2Angle && angle >= channel3Angle) {
			return isValueOnLeftSideInInterval(angle, channel2Angle,
					channel3Angle) ? PlateState.CHANNEL2 : PlateState.CHANNEL3;
		}

		return PlateState.OFF;
	}

	/**
	 * Since angles decrease, a value at or above the midpoint is nearer leftInterval; a value
	 * exactly on the midpoint goes to the left state.
	 */
	private boolean isValueOnLeftSideInInterval(float angle,
			float leftInterval, float rightInterval) {
		float intervalCentre = leftInterval + (rightInterval - leftInterval)
				/ 2;
		return angle >= intervalCentre;
	}

	/**
	 * Runs when a drag ends. The rotation starts at the stored state's angle and the alpha runs
	 * between fixed values rather than the current alpha. A change between two channels adds no
	 * alpha animation.
	 */
	private void setPlateStateFromAngle(PlateState plateState,
			float rotationAngle) {
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.setFillEnabled(true);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Before the first measure the size is zero; the change is then only recorded, and
		// m_shouldRotate makes onMeasure apply it.
		if (width > 0 && height > 0) {

			RotateAnimation rotate = new RotateAnimation(
					plateAngleFromState(m_plateState),
					plateAngleFromState(plateState), getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			rotate.setDuration(500);

			// Stored at once, so a drag that starts during the animation continues from the target
			// angle.
			m_currentRotationAngle = plateAngleFromState(plateState);

			Log.w("SR", "Rotate Animation Started");
			set.addAnimation(rotate);

			if (plateState == PlateState.OFF && m_plateState != PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(1,
						m_lightOffAlpha, this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState != PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(
						m_lightOffAlpha, 1, this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState == PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(
						m_lightOffAlpha, m_lightOffAlpha, this);

				alpha.setDuration(100);
				set.addAnimation(alpha);
			}

			startAnimation(set);
			Log.w("SR", "Rotate Animation Finished");
		} else {
			m_shouldRotate = true;
		}

		m_plateState = plateState;
	}
	
	/**
	 * Reads the real alpha where View.setAlpha exists, otherwise the value last given to
	 * alphaAnimationEnded, so a new alpha animation starts from what is shown.
	 */
	private float getCurrentAlphaValue() {
		float currentAlpha = 0.0f;
		if (isChangeAlphaSupport()) {
			currentAlpha = getAlpha();
		} else {
			currentAlpha = m_currentAlpha;
		}
		return currentAlpha;
	}
	
	private boolean isChangeAlphaSupport() {
		// View.getAlpha and setAlpha are available from Honeycomb (API 11).
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}
	
	/**
	 * Public so an alpha animation can report its final value; stored for getCurrentAlphaValue on
	 * older platforms.
	 */
	public void alphaAnimationEnded(float newValue) {
		m_currentAlpha = newValue;
	}

	/**
	 * Stepping past either end stop returns early, so no animation starts and the listener is not
	 * told.
	 */
	public void updatePlateState(boolean directionToRight) {
		if (directionToRight && m_plateState == PlateState.CHANNEL3) {
			return;
		}
		if (!directionToRight && m_plateState == PlateState.OFF) {
			return;
		}

		PlateState nextState = getNextPlateState(m_plateState, directionToRight);
		setPlateState(nextState);
		if (m_listener != null)
			m_listener.plateImageViewManualChangedState();
	}

	/**
	 * rotationDiff is subtracted, so a positive difference turns toward CHANNEL3. With
	 * needFinalizeRotation true the difference is ignored and the plate snaps to the state nearest
	 * m_currentRotationAngle.
	 */
	public void rotate(float rotationDiff, boolean needFinalizeRotation) {
		if (needFinalizeRotation) {
			PlateState currentPlateState = getPlateStateForAngle(m_currentRotationAngle);
			boolean isPlateStateChanged = currentPlateState != m_plateState;

			setPlateStateFromAngle(currentPlateState, m_currentRotationAngle);

			if (isPlateStateChanged && m_listener != null) {
				m_listener.plateImageViewManualChangedState();
			}

			return;
		}

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.setFillEnabled(true);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (width > 0 && height > 0) {

			// Example: at -48 with a diff of 30 the target is -78. Results are clamped to the 0 to
			// -145 range, so a diff of 200 from -48 stops at -145.
			float rotationAngle = m_currentRotationAngle - rotationDiff;

			if (rotationAngle > plateAngleFromState(PlateState.OFF)) {
				rotationAngle = plateAngleFromState(PlateState.OFF);
			}

			if (rotationAngle < plateAngleFromState(PlateState.CHANNEL3)) {
				rotationAngle = plateAngleFromState(PlateState.CHANNEL3);
			}

			RotateAnimation rotate = new RotateAnimation(m_currentRotationAngle,
					rotationAngle, getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			// Zero duration with fill-after applies the step at once, so the plate follows the
			// finger.
			rotate.setDuration(0);

			Animation alpha = null;

			// Alpha follows the state held before the drag, since m_plateState changes only on
			// finalize. startAnimation replaces the running set, so the alpha is repeated in each
			// step's set.
			if (m_plateState == PlateState.OFF) {
				alpha = new AlphaAnimation(m_lightOffAlpha, m_lightOffAlpha);
				if(isChangeAlphaSupport()) {
					setAlpha(m_lightOffAlpha);
				} else {
					alphaAnimationEnded(m_lightOffAlpha);
				}
			} else {
				alpha = new AlphaAnimation(1, 1);
				if(isChangeAlphaSupport()) {
					setAlpha(1);
				} else {
					alphaAnimationEnded(1);
				}
			}

			alpha.setDuration(0);

			set.addAnimation(rotate);
			set.addAnimation(alpha);

			startAnimation(set);

			// Updated only when the view has a size, so drag steps before layout are dropped.
			m_currentRotationAngle = rotationAngle;
		}
	}

	public PlateState getPlateState() {
		return m_plateState;
	}

	/**
	 * All four combinations of old and new OFF status get an alpha animation from the current
	 * alpha: toward the dim value when ending in OFF, toward 1 otherwise. OFF to OFF takes 100 ms,
	 * the rest 500 ms.
	 */
	public void setPlateState(PlateState plateState) {

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.setFillEnabled(true);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (width > 0 && height > 0) {

			RotateAnimation rotate = new RotateAnimation(
					plateAngleFromState(m_plateState),
					plateAngleFromState(plateState), getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			rotate.setDuration(500);

			Log.d(this.getClass().getName(), String.valueOf(width));
			Log.d(this.getClass().getName(), String.valueOf(height));

			Log.d(this.getClass().getName(),
					String.valueOf(getMeasuredWidth() / 2));

			Log.d(this.getClass().getName(),
					String.valueOf(getMeasuredHeight() / 2));
			m_currentRotationAngle = plateAngleFromState(plateState);

			float currentAlpha = getCurrentAlphaValue();

			Log.w("SR", "Rotate Animation Started");
			set.addAnimation(rotate);

			if (plateState == PlateState.OFF && m_plateState != PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha,
						m_lightOffAlpha, this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState != PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha, 1,
						this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState == PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha,
						m_lightOffAlpha, this);

				alpha.setDuration(100);
				set.addAnimation(alpha);
			} else if (plateState != PlateState.OFF
					&& m_plateState != PlateState.OFF) {

				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha, 1,
						this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			}

			startAnimation(set);
			Log.w("SR", "Rotate Animation Finished");
		} else {
			m_shouldRotate = true;
		}
		m_plateState = plateState;
	}

	/**
	 * The running animation is cleared first. Between two channels, fullAlpha picks full
	 * alpha 1 or the dim alpha.
	 */
	public void setPlateState(PlateState plateState, boolean fullAlpha) {
		clearAnimation();
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(true);
		set.setFillEnabled(true);

		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (width > 0 && height > 0) {
			float oldAngle = plateAngleFromState(m_plateState);

			RotateAnimation rotate = new RotateAnimation(
					plateAngleFromState(m_plateState),
					plateAngleFromState(plateState), getMeasuredWidth() / 2,
					getMeasuredHeight() / 2);
			rotate.setDuration(500);

			m_currentRotationAngle = plateAngleFromState(plateState);

			float currentAlpha = getCurrentAlphaValue();

			Log.w("SR", "Rotate Animation Started");
			set.addAnimation(rotate);

			if (plateState == PlateState.OFF && m_plateState != PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha,
						m_lightOffAlpha, this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState != PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha, 1,
						this);

				alpha.setDuration(500);
				set.addAnimation(alpha);
			} else if (plateState == PlateState.OFF
					&& m_plateState == PlateState.OFF) {
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha,
						m_lightOffAlpha, this);

				alpha.setDuration(100);
				set.addAnimation(alpha);
			} else if (plateState != PlateState.OFF
					&& m_plateState != PlateState.OFF) {
				// Entering or leaving OFF still ignores fullAlpha.
				CustomAlphaAnimation alpha = new CustomAlphaAnimation(currentAlpha,
					fullAlpha ? 1f : m_lightOffAlpha, this);
				
				alpha.setDuration(500);
				set.addAnimation(alpha);
			}

			startAnimation(set);
			Log.w("SR", "Rotate Animation Finished");
		} else {
			m_shouldRotate = true;
		}
		m_plateState = plateState;
	}

	public void setListener(PlateImageViewListener listener) {
		m_listener = listener;
	}

	public interface PlateImageViewListener {
		void plateImageViewManualChangedState();
	}

	/**
	 * Runs 0.5 to 1 or 1 to 0.5 over 500 ms. There is no fill-after, so the view returns to its
	 * untransformed alpha when it ends. setAnimation attaches the animation rather than starting
	 * it as startAnimation does, and it replaces any animation set before.
	 */
	public void setLight(boolean needLight) {
		float initAlpha = needLight ? 0.5f : 1f;
		float endAlpha = needLight ? 1f : 0.5f;
		Animation animation = new AlphaAnimation(initAlpha, endAlpha);
		animation.setDuration(500);
		setAnimation(animation);

		Log.d("PLATE", "Setting light: " + endAlpha);
	}

	/**
	 * Sets the plate image and a dim 0.5 fill-after alpha. It runs from the constructors before
	 * any measure, so the measured size is zero and the closing setPlateState(OFF) only sets
	 * m_shouldRotate, leaving the first onMeasure to apply it.
	 */
	private void init() {
		m_shouldRotate = false;

		m_plateState = PlateState.OFF;

		Animation alpha = new AlphaAnimation(0.5f, 0.5f);
		alpha.setDuration(100);
		alpha.setFillAfter(true);

		setAnimation(alpha);

		setImageResource(R.drawable.tuner_plate);

		int width = View.MeasureSpec.getSize(getMeasuredWidth());
		int height = View.MeasureSpec.getSize(getMeasuredHeight());

		if (MainLayerActivityView.isTabMode()) {
			height *= 1.65;
		} else {
			height *= 1.7;
		}

		setMeasuredDimension(width, height);
		setPlateState(PlateState.OFF);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is stretched from the spec size by 1.65 in tab mode and 1.7 otherwise, truncated
		// to int by the compound assignment; a 200-pixel height becomes about 330 or 340.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if (MainLayerActivityView.isTabMode()) {
			height *= 1.65;
		} else {
			height *= 1.7;
		}

		setMeasuredDimension(width, height);

		// Every measure pass reruns setPlateState for the current state. That restarts a rotation
		// from its angle to the same angle and moves alpha to the state's level, so the plate is
		// back in place after any relayout.
		if (m_shouldRotate) {
			setPlateState(m_plateState);
			m_shouldRotate = false;
		}
		setPlateState(m_plateState);
	}

	public PlateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlateImageView(Context context) {
		super(context);
		init();
	}

}

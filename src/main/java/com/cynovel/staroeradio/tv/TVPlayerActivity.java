package com.cynovel.staroeradio.tv;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.staroeradio.BaseActivity;
import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.misc.Informer;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.views.CustomGLSurfaceView;
import com.yalantis.waves.util.Horizon;

/**
 * TV player screen. Once the service connects it plays the station from the
 * PLAYER_TARGETRADIONUMBER extra, refreshes the labels and the Now Playing card every second, and
 * drives the waveform and the top background alpha from the audio output.
 */
public class TVPlayerActivity extends BaseActivity {
	Context mContext;
	int lastUpperCaseIndex = 0;
	/**
	 * -100 means no station was passed, so startRadioByTargetNumber plays nothing and the labels
	 * fall to their defaults.
	 */
	private int targetRadioNumber = -100;
	private float lastAlphaValue = 0.0f;
	TextView currentInfoTextView;
	TextView currentStationTextView;
	ImageView backgroundTopPart;
	private static final int REQUEST_PERMISSION_RECORD_AUDIO = 1;
	private static final int RECORDER_SAMPLE_RATE = 44100;
	private static final int RECORDER_CHANNELS = 1;
	private static final int RECORDER_ENCODING_BIT = 16; //PCM_16BIT
	private static final int RECORDER_AUDIO_ENCODING = 2; //PCM_16BIT
	private static final int MAX_DECIBELS = 600;
	SpannableStringBuilder outputString;
	Visualizer visualiserObject;
	// Визуализация
	private Horizon mHorizon;
	private CustomGLSurfaceView glSurfaceView;
	Runnable refreshCurrentInfoRunnable;
	private SRPlayerService serviceInstance;
	MediaSessionCompat mSession;
	Handler mUiHandler = new Handler(); // handler that can process messages on the UI thread (main thread)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_player);
		mContext = this;
		getSupportActionBar().hide();
		setUpView();


	}

	private void setUpView() {

		glSurfaceView = (CustomGLSurfaceView) findViewById(R.id.gl_surface);
		// The same rate, channel and bit-depth constants describe the stream to Horizon, and the
		// background is transparent.
		mHorizon = new Horizon(glSurfaceView, getResources().getColor(R.color.color_transparent), RECORDER_SAMPLE_RATE,
				RECORDER_CHANNELS, RECORDER_ENCODING_BIT);

		// Текст

		backgroundTopPart = (ImageView) findViewById(R.id.imageview_variable_top);
		currentInfoTextView = (TextView) findViewById(R.id.textview_currentinfo);
		currentStationTextView = (TextView) findViewById(R.id.textview_station);
		// можем задавать Spacing для API 21 и выше:
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			currentInfoTextView.setLetterSpacing(-0.05f);
			currentStationTextView.setLetterSpacing(-0.05f);
		}
	}

	@Override
	public void onServiceConnectedReady() {

		// The order is the station first, then the one-second refresh loop, then the media
		// session.
		startRadioByTargetNumber();
		// следим за трансляцией и анализируем изменения названия станции и записываем их в нужное поле TextView

		refreshCurrentInfoRunnable = new Runnable() {

			@Override
			public void run() {
				// Обновление данных в Бегущей строке
				updateCurrentTrackName();
				// Смена данных в уведомлении
				updateNowPlayingCard();
				// обновляем каждые 1000 мсек.
				mUiHandler.postDelayed(refreshCurrentInfoRunnable, 1000);

			}
		};
		// post only queues the runnable. When this runs on the main thread, startMediaSession sets
		// mSession before the first updateNowPlayingCard.
		mUiHandler.post(refreshCurrentInfoRunnable);
		startMediaSession();


	}

	private void startRadioByTargetNumber() {
		targetRadioNumber = getIntent().getIntExtra("PLAYER_TARGETRADIONUMBER", -100);

		if (targetRadioNumber == -100) {
			return;
		}

		// Without a service the number is still kept, so the labels show the station even though
		// nothing is started.
		if (getServiceInstance() != null) {
			getServiceInstance().playRadioStation(targetRadioNumber);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// An empty grantResults means the request was cancelled. A denial leaves the
			// visualizer off without asking again.
			case REQUEST_PERMISSION_RECORD_AUDIO: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// lets process everything again from the very beginning
					checkPermissionsAndStart();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked on every start. If permission is not yet granted, the visualizer starts only
		// from onRequestPermissionsResult.
		checkPermissionsAndStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glSurfaceView.onPause();

		// Capturing stops and the visualizer is released. A new Visualizer is built only by the
		// next onStart.
		if (visualiserObject != null) {
			visualiserObject.setEnabled(false);
			visualiserObject.release();
			visualiserObject = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The refresh loop starts again when the service connects after the next onResume.
		mUiHandler.removeCallbacks(refreshCurrentInfoRunnable);
	}

	private void checkPermissionsAndStart() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.RECORD_AUDIO},
					REQUEST_PERMISSION_RECORD_AUDIO);
		} else {

			startVisualiser();

		}
	}

	// Управление визуализацией
	private void startVisualiser() {

		// Session 0 attaches to the global output mix, which is why RECORD_AUDIO must be granted
		// before this runs.
		visualiserObject = new Visualizer(0);
		visualiserObject.setCaptureSize(5);

		visualiserObject.setDataCaptureListener(
				new Visualizer.OnDataCaptureListener() {
					@Override
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
					                                  int samplingRate) {

						if (mHorizon != null) {
							mHorizon.updateView(bytes);

						}
						// автоматическая регулировка альфа-канала верхней части фонового изображения
						if (bytes.length > 0) {
							// Only the first sample of each capture drives the alpha, not an
							// average.
							int level = bytes[0];
							setTopPartAlpha(level);
						}

					}

					@Override
					public void onFftDataCapture(Visualizer visualizer,
					                             byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate() , true, false);
		visualiserObject.setEnabled(true);
		// максимальная интенсивность визуализации
		if (mHorizon != null) {
			// Set after enabling. 600 is handed to Horizon as its maximum level.
			mHorizon.setMaxVolumeDb(TVPlayerActivity.MAX_DECIBELS);
		}
	}

	// Управление автоматической регулировкой альфа-канала верхней части фонового изображения
	private void setTopPartAlpha(int alphalevel) {
		// The first waveform byte is signed, -128..127. At -128 this gives -1/2048 ≈ -0.0005, so
		// the target is about 0.1005. At 127 it gives 254/2048 ≈ 0.124, so the target is about
		// -0.024. Louder positive samples therefore dim the top part.
		float alphavalue = (alphalevel + 127.0f) / 2048.0f;
		alphavalue = 0.1f - alphavalue;

		// A rise is taken at once, while a fall decays by 0.01 per capture. The decay stops once
		// the value drops below the current target, so it never sinks below about -0.034.
		if (alphavalue > lastAlphaValue) {
			lastAlphaValue = alphavalue;
		} else {
			lastAlphaValue = lastAlphaValue - 0.01f;
		}
		backgroundTopPart.setAlpha(lastAlphaValue);
	}

	private String getCurrentTrackName() {
		String result = " ";

		Informer informerInstance = Informer.getInstance();
		boolean isInformerObtained = (informerInstance != null);

		// The music station always reports a single space as the artist.
		if (isInformerObtained & (targetRadioNumber != TVMainFragment.MUSICRADIO)) {

			result = informerInstance.getCurrentTrackName(targetRadioNumber);

		}
		return result;
	}

	private String getCurrentStationName() {
		String result = " ";

		switch (targetRadioNumber) {

			case TVMainFragment.DETSKOERADIO:
				result = getString(R.string.ds_btn_children);
				break;
			case TVMainFragment.MUSICRADIO:
				result = getString(R.string.ds_btn_music);
				break;
			case TVMainFragment.STAROERADIO:
				result = getString(R.string.ds_btn_old_radio);
				break;
			default:
				break;
		}

		return result;
	}
	private void updateCurrentTrackName() {
		String currentSongName = null;
		String currentStationName = null;

		switch (targetRadioNumber) {

			case TVMainFragment.DETSKOERADIO:
				currentStationName = getString(R.string.ds_btn_children);
				break;
			case TVMainFragment.MUSICRADIO:
				currentStationName = getString(R.string.ds_btn_music);
				break;
			case TVMainFragment.STAROERADIO:
				currentStationName = getString(R.string.ds_btn_old_radio);
				break;
			default:
				break;
		}
		Informer informerInstance = Informer.getInstance();
		boolean isInformerObtained = (informerInstance != null);

		// The music station never asks Informer, so currentSongName stays null and the info line
		// keeps whatever it showed before.
		if (isInformerObtained & (targetRadioNumber != TVMainFragment.MUSICRADIO)) {

			currentSongName = informerInstance.getCurrentTrackName(targetRadioNumber);

		}


		// Unknown station numbers leave the station label untouched.
		if (currentStationName != null){
			currentStationTextView.setText(formatCurrentInfo(currentStationName));
		}

		if (currentSongName != null){
			currentInfoTextView.setText(formatCurrentInfo(currentSongName));
		}

	}

	/**
	 * Upper-case letters and digits become bold, while lower-case letters and non-alphanumerics
	 * stay plain. Letters with no case match neither branch and are dropped. A null string ends in
	 * the catch and yields an empty builder.
	 */
	private SpannableStringBuilder formatCurrentInfo(String s) {
		outputString = new SpannableStringBuilder();
		try {
						lastUpperCaseIndex = 0;
			for(int i=0;i<s.length();i++){
				final char indexedChar = s.charAt(i);
				if (Character.isLetter(indexedChar) | Character.isDigit(indexedChar)) {
					// если это буква в верхнем регистре
					if ((Character.isLetter(indexedChar)) & (Character.isUpperCase(indexedChar))) {
						//выделяем жирным
						Spanned currentChar = Html.fromHtml("<b>"+indexedChar+"</b>");
						outputString.append(currentChar);
					}

					// если это буква в нижнем регистре
					if ((Character.isLetter(indexedChar)) & (Character.isLowerCase(indexedChar))) {
						//не выделяем
						outputString.append(indexedChar);
					}
					// если это цифра
					if ((Character.isDigit(indexedChar))) {
						//выделяем жирным
						Spanned currentChar = Html.fromHtml("<b>"+indexedChar+"</b>");
						outputString.append(currentChar);
					}
				} else { // иначе (если это не буква/цифра, а иной символ)
					outputString.append(indexedChar);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return outputString;
	}

	private void stopRadio() {
		if (getServiceInstance() != null) {
			getServiceInstance().stopPlayback();
		}
		MediaSessionHelper.getInstance().release();
	}

	private void startMediaSession() {
		// Работа с MediaSession API только для >= Lolipop
		// The check is strictly greater, so only API 22 and up get a session. On API 21 and below
		// the card is never updated.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			// The session lives in MediaSessionHelper and is reused by later instances. The
			// callback and flags are reassigned to this activity each time.
			if (MediaSessionHelper.getInstance().getmSession() == null) {
				// Разрабатываем собственную реализацию MediaSession API на базе MediaSessionCompat

				mSession = new MediaSessionCompat(this, "MusicService");
				MediaSessionHelper.getInstance().setmSession(mSession);
			} else {
				mSession = MediaSessionHelper.getInstance().getmSession();
			}
			mSession.setCallback(mMediaSessionCallback);
			mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
					MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

			setNowPlayingActive();
		}
	}

	// Управление состоянием отображения в Now Playing card
	private void setNowPlayingActive() {
		// Работа с MediaSession API только для >= Lolipop
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (!mSession.isActive()) {
				mSession.setActive(true);
			}
			// Reports the playing state with an unknown position at speed 1.
			PlaybackStateCompat state = new PlaybackStateCompat.Builder()
					.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
							| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
							| PlaybackStateCompat.ACTION_PLAY_PAUSE
							| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
							| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
					.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
					.build();

			mSession.setPlaybackState(state);

			updateNowPlayingCard();
		}
	}

	private void updateNowPlayingCard() {
		// Работа с MediaSession API только для >= Lolipop
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Содержимое MediaSession API (метаданные)
			MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

			//Notification icon in card
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
					getCurrentStationName());
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
					getCurrentTrackName());
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
					BitmapFactory.decodeResource(getResources(), R.drawable.radio_staroeradio));

			mSession.setMetadata(metadataBuilder.build());

			// Runs every second from the refresh loop, so the session is set active again on every
			// update.
			mSession.setActive(true);
		}
	}

	// Коллбэк объекта MediaSession с описанием действий после команд из уведомления
	private MediaSessionCompat.Callback mMediaSessionCallback =
			new MediaSessionCompat.Callback() {

				@Override
				public void onPlay() {
					super.onPlay();

				}

				@Override
				public void onPause() {
					// останов воспроизведения
					Log.d(getClass().getName(), "now playing card on stop");
					// A pause from the card stops playback and releases the shared session. onPlay
					// only calls super and starts nothing.
					stopRadio();
					super.onPause();
				}

				@Override
				public void onStop() {
					super.onStop();
				}

				@Override
				public void onPlayFromMediaId(String mediaId, Bundle extras) {
					super.onPlayFromMediaId(mediaId, extras);
				}

			};

	private class SRPlayerServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be SRPlayerService's binder type. The instance is handed to the base
			// activity, which getServiceInstance then returns.
			serviceInstance = ((SRPlayerService.SRPLayerServiceBinder) service).getService();
			setPlayerServiceInstance(serviceInstance);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}
}

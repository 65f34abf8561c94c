/*
 * A bottom popup panel that controls text-to-speech playback. The constructor loads the female
 * voice model and the text model into the shared synthesizer. createTheView builds the view and
 * setonclick wires its controls. Choosing a different voice icon stops speech, loads that voice's
 * model and asks the activity to speak again. The stop button ends reading, clears highlighting,
 * hides this popup and refreshes the notification, and the seek bar feeds its progress to the
 * synthesizer as the speed parameter.
 */
package com.talrivel.android.fbreader;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.baidu.tts.client.SpeechSynthesizer;
import com.evrevex.njsw.R;
import com.evrevex.njsw.app.ZLAndroidApplication;
import com.evrevex.njsw.util.BdttsUtil;
import com.evrevex.njsw.util.Constants;
import com.talrivel.fbreader.fbreader.FBReaderApp;
import com.talrivel.zlibrary.core.resources.ZLResource;

import java.lang.ref.WeakReference;

@SuppressLint("InflateParams")
public class BaiduPopup extends MyPopupPanel {

	private volatile boolean myIsInProgress;
	public static final String ID = "BaiduPopup";
	private static final String LOG_TAG = "BaiduPopup";
	final float scale;
	private final ZLResource res;

	/**
	 * The activity is held weakly so the popup does not keep it alive, and each listener reads it
	 * through get().
	 */
	private WeakReference<FBReader> myFbReaderRef;
	private FBReaderApp myFbReaderApp;

	/**
	 * Both slide vertically by the view's own height: the first runs from one height below into
	 * place, the second from its place to one height below.
	 */
	Animation[] myAnimation = {
			new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					1, Animation.RELATIVE_TO_SELF, 0),
					new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
							0, Animation.RELATIVE_TO_SELF, 1),};

	/**
	 * Indices 0, 1 and 2 are the female, first male and second male icons, and they match the
	 * values the click switch gives to selectedtIndex.
	 */
	private ImageView[] mSpeechImageView = new ImageView[3];
	private Button mStopSpeech;
	private SeekBar mSeekBar;
	/**
	 * Starts at 0, which matches the female model loaded in the constructor and the icon selected
	 * in createTheView.
	 */
	private int currentIndex;
	private int selectedtIndex;

	public BaiduPopup(FBReaderApp fbReaderApp, FBReader fbReader) {
		super(fbReaderApp);
		Log.d("Baidu", "BaiduPopup oncreate");
		myFbReaderRef = new WeakReference<FBReader>(fbReader);
		myFbReaderApp = fbReaderApp;
		scale = ZLAndroidApplication.Instance().getResources().getDisplayMetrics().density;
		res = ZLResource.resource("baiduPopup");
		// The default voice model is the female one, to match icon 0, which createTheView marks as
		// selected.
		BdttsUtil.getInstance().getmSpeechSynthesizer().loadModel(Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_female.dat", Constants.BAIDUTTS_DIR_NAME + "bd_etts_text.dat");
	}

	@Override
	protected View createTheView(FBReader activity, ViewPosition viewPosition) {
		View view = null;
		// Only the bottom position builds a view; any other position returns null.
		if (viewPosition == ViewPosition.bottom) {
			view = activity.getLayoutInflater().inflate(R.layout.menu_baiduyuyin, myWindow, false);
			mSpeechImageView[0] = (ImageView) view.findViewById(R.id.baidu_female);
			mSpeechImageView[1] = (ImageView) view.findViewById(R.id.baidu_male1);
			mSpeechImageView[2] = (ImageView) view.findViewById(R.id.baidu_male2);
			mStopSpeech=(Button) view.findViewById(R.id.baidu_jsld);
			mSeekBar=(SeekBar)view.findViewById(R.id.baidu_seekBar);
			mSeekBar.setProgress(5);
			Log.d("Baidu", "baidu popup bottom view");
			mSpeechImageView[0].setSelected(true);
			// This has to run after the findViewById calls, because setonclick uses every field
			// they fill.
			setonclick();
		}

		return view;
	}

	private void setonclick() {
		for (ImageView img : mSpeechImageView) {
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An unmatched id leaves this female path and keeps selectedtIndex as it was,
					// so the check below skips any reload.
					String path=Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_female.dat";
					switch (v.getId()) {
					case R.id.baidu_female:
						selectedtIndex=0;
						path=Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_female.dat";
						break;
					case R.id.baidu_male1:
						selectedtIndex=1;
						path=Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_male.dat";
						break;
					case R.id.baidu_male2:
						selectedtIndex=2;
						path=Constants.BAIDUTTS_DIR_NAME + "bd_etts_speech_male_emotion.dat";
						break;
					default:
						break;
					}
					// Tapping the voice already chosen does nothing. For example, with
					// currentIndex 0, tapping the first male icon sets selectedtIndex to 1, moves
					// the selection mark from icon 0 to icon 1, loads the male model and restarts
					// speech.
					if(currentIndex !=selectedtIndex){
						mSpeechImageView[currentIndex].setSelected(false);
						mSpeechImageView[selectedtIndex].setSelected(true);
						currentIndex=selectedtIndex;
						// Speech is stopped before the model is swapped and restarted after it, so
						// reading resumes in the new voice.
						myFbReaderRef.get().getTTSUtil().stop();
						BdttsUtil.getInstance().getmSpeechSynthesizer().loadModel(path, Constants.BAIDUTTS_DIR_NAME + "bd_etts_text.dat");
						myFbReaderRef.get().respeak();	
					}
				}
			});
		}
		
		mStopSpeech.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FBReaderApp fbReader = (FBReaderApp) FBReaderApp.Instance();
				fbReader.getTextView().clearHighlighting();
				myFbReaderRef.get().getTTSUtil().stop();						
				myFbReaderRef.get().setIssolong(false);
				myFbReaderRef.get().isReading = false;
				// The popup is looked up by its ID and hidden only while it is showing.
				BaiduPopup fbPopup = (BaiduPopup) myFbReaderApp
						.getPopupById(ID);

				if (fbPopup != null) {
					if (fbPopup.IsShow()) {
						myFbReaderApp.hideActivePopup();
					}
				}
				myFbReaderRef.get().setNotification();
				
			}
		});
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The raw progress value goes in as a decimal string, because setParam takes its
				// values as strings.
				BdttsUtil.getInstance().getmSpeechSynthesizer().setParam(SpeechSynthesizer.PARAM_SPEED,""+progress); 
			}
		});
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	protected void update() {
		if (IsShow()) {
			if (!myIsInProgress) {
				if (myWindow != null) {

				}
			}
		}
	}
}

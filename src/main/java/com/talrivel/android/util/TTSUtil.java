/*
 * Queues text for speech and reports progress to a weakly held TTSListener, while managing an
 * Android TextToSpeech instance whose engine can be chosen by name through reflection. The
 * constructor either goes straight to onActivityResult or starts the voice-data check activity,
 * and onActivityResult then creates the TextToSpeech. Its onInit marks the instance ready and
 * drains any text queued so far. speack adds (text, id) pairs and beginSpeak pops the next one,
 * passing its text to BdttsUtil when that has a synthesizer. onUtteranceCompleted moves on to the
 * next pair. Every instance registers itself in a static weak list, so setEngineAll can rebuild
 * them all with a new engine.
 */
package com.talrivel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Pair;

import com.evrevex.njsw.util.BdttsUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

public class TTSUtil implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener {

	private static final String TAG = TTSUtil.class.getSimpleName();

	/**
	 * Compared with the canonical names of TextToSpeech's nested classes to find the engine-info
	 * class by reflection.
	 */
	public final static String ANDROID_SPEECH_TTS_TEXT_TO_SPEECH_ENGINE_INFO = "android.speech.tts.TextToSpeech.EngineInfo";

	/**
	 * Reflective handles filled in by isEngineInfoSupported; they are only usable after it has
	 * returned true.
	 */
	private static Method methodGetEngines;
	private static Field fieldEngineInfoName;
	private static Field fieldEngineInfoLabel;
	private static Constructor<TextToSpeech> conTextToSpeech1;

	private static boolean _isEngineInfoSupported = false;
	/**
	 * Set after the first attempt whether or not it succeeded, so the reflection lookups run at
	 * most once.
	 */
	private static boolean _isEngineInfoSupportedIsSet = false;

	/**
	 * Holds weak references so the registry does not keep instances alive; entries whose referent
	 * is gone are pruned in setEngineAll.
	 */
	private static List<WeakReference<TTSUtil>> ttsUtils = new LinkedList<WeakReference<TTSUtil>>();

	TextToSpeech tts = null;

	/**
	 * Shared by all instances, so calling setBaidutts on any instance replaces the value seen by
	 * every other.
	 */
	public static TTSUtil baidutts;

	public TTSUtil getBaidutts() {
		return baidutts;
	}

	public void setBaidutts(TTSUtil baidutts) {
		TTSUtil.baidutts = baidutts;
	}
	WeakReference<Activity> activity;
	Boolean initSuccess = false;

	/**
	 * Counter for generated utterance ids: the first speack(text) call gets id "1", the next "2",
	 * and so on.
	 */
	private int maxId = 0;
	Queue<Pair<String, String>> textList = new LinkedList<Pair<String, String>>();

	public static boolean isTTSCausePageChange =false;
	/**
	 * Throwaway listener for the temporary TextToSpeech made in getEngines; once init finishes it
	 * stops and shuts down the instance assigned to its tts field.
	 */
	private static final class MyOnInitListener implements TextToSpeech.OnInitListener {
		public TextToSpeech tts;

		public void onInit(int status) {
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts=null;
			}
		}
	}

	/**
	 * Looks up getEngines, the (Context, OnInitListener, String) constructor and the name and
	 * label fields of the engine-info class. Returns true only if every lookup succeeded, and a
	 * SecurityException, NoSuchMethodException or NoSuchFieldException leaves it false.
	 */
	public static boolean isEngineInfoSupported() {
		if (!_isEngineInfoSupportedIsSet) {
			try {
				methodGetEngines = TextToSpeech.class.getMethod("getEngines");

				conTextToSpeech1 = TextToSpeech.class.getConstructor(Context.class, TextToSpeech.OnInitListener.class, String.class);

				Class<?> cls = null;
				Class<?>[] clist = TextToSpeech.class.getClasses();
				for (Class<?> clazz : clist) {
					if (ANDROID_SPEECH_TTS_TEXT_TO_SPEECH_ENGINE_INFO.equals(clazz.getCanonicalName())) {
						cls = clazz;
						break;
					}
				}

				fieldEngineInfoName = cls.getDeclaredField("name");
				fieldEngineInfoLabel = cls.getDeclaredField("label");

				_isEngineInfoSupported = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}

			// 这里使用单独的变量表示设置是否成功
			_isEngineInfoSupportedIsSet = true;
		}
		return _isEngineInfoSupported;
	}

	/**
	 * Returns (name, label) pairs read reflectively from a temporary TextToSpeech, or an empty
	 * list when reflection is unsupported or any call throws.
	 */
	public static List<Pair<String, String>> getEngines(Context context) {
		List<Pair<String, String>> rlist = new Vector<Pair<String, String>>();

		if (isEngineInfoSupported()) {
			try {
				MyOnInitListener dummyListener = new MyOnInitListener();
				TextToSpeech tts = new TextToSpeech(context, dummyListener);
				dummyListener.tts = tts;
				List<?> list = (List<?>) methodGetEngines.invoke(tts);
				for (Object o : list) {
					rlist.add(new Pair<String, String>((String) fieldEngineInfoName.get(o), (String) fieldEngineInfoLabel.get(o)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rlist;
	}

	/**
	 * Switches every live instance to the given engine and drops the registry entries whose
	 * instance has been collected.
	 */
	public static void setEngineAll(String engine) {
		Iterator<WeakReference<TTSUtil>> it = ttsUtils.iterator();
		while(it.hasNext()) {
			WeakReference<TTSUtil> ref = it.next();
			TTSUtil ttsUtil = ref.get();
			if (ttsUtil == null) {
				// 已经被释放了
				it.remove();
			} else {
				ttsUtil.setEngine(engine);
			}
		}
	}

	private String defaultEngine;

	/**
	 * The old instance is nulled after shutdown because createTextToSpeech only builds a
	 * default-engine TextToSpeech when tts is null.
	 */
	private void setEngine(String engine) {
		if (tts != null) {
			if (this.status==Status.speaking){
				stop();
			}
			shutdown();
			tts = null;
		}

		defaultEngine = engine;
		createTextToSpeech(activity.get());
	}

	private WeakReference<TTSListener> listener;

	public TTSUtil(Activity activity, int requestCode, TTSListener listener, String defaultEngine) {
		ttsUtils.add(new WeakReference<TTSUtil>(this));

		this.defaultEngine = defaultEngine;

		this.activity = new WeakReference<Activity>(activity);
		this.listener = new WeakReference<TTSListener>(listener);
		Intent checkIntent = new Intent();
		checkIntent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
		if (isEngineInfoSupported()) {
			// Passing 1 equals TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, so this skips the check
			// activity and creates the TextToSpeech at once.
			onActivityResult(requestCode, 1, null);
		} else {
			// The host activity must forward its own onActivityResult to this object, or no
			// TextToSpeech is ever created.
			activity.startActivityForResult(checkIntent, requestCode);
		}
	}

	public TTSUtil(Activity activity, int requestCode, TTSListener listener) {
		this(activity, requestCode, listener, "");
	}

	/**
	 * requestCode is ignored. Any result other than a pass starts the data-install activity, and
	 * nothing is created if the activity has already been collected.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		if (this.activity != null) {
			Activity activity = this.activity.get();
			if (activity != null) {
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					// 如果设置是支持的，那么创建TextToSpeech
					createTextToSpeech(activity);
				} else {
					// 安装TextToSpeech支持
					Intent installIntent = new Intent();
					installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
					activity.startActivity(installIntent);
				}
			}
		}

	}

	/**
	 * Uses the reflected engine-named constructor only for a non-empty defaultEngine. Any
	 * exception from it is swallowed and the default-engine constructor is used instead, with this
	 * object as the init listener in both cases.
	 */
	protected void createTextToSpeech(Activity activity) {
		try {
			if (defaultEngine != null && defaultEngine.length() != 0 && isEngineInfoSupported()) {

				tts = conTextToSpeech1.newInstance(activity, this, defaultEngine);
			}
		} catch (Exception e) {

		}
		if (tts == null) {

			tts = new TextToSpeech(activity, this);

		}
		tts.setOnUtteranceCompletedListener(this);
	}

	@Override
	public void onInit(int status) {
		// On failure, status stays none and queued text is kept but not spoken.
		if (status == TextToSpeech.SUCCESS) {
			
			initSuccess = true;
			this.status = Status.idle;

			TTSListener l = listener != null ? listener.get() : null;
			if (l != null) {
				l.onInitSuccess();
			}

			// Speaks text that was queued before init finished.
			beginSpeak();
		}
	}

	public void speack(String text) {
		speack(text, String.valueOf(++maxId));
	}

	public void speack(String text, String id) {
		textList.offer(new Pair<String, String>(text, id));
		beginSpeak();
	}

	public enum Status {
		none, idle, speaking, paused;
	}

	private Status status = Status.none;

	public Status getStatus() {
		return status;
	}

	/**
	 * Polls until it finds a pair with non-null text or the queue runs dry. For example,
	 * [(null,"1"), ("hi","2")] yields ("hi","2"), while [(null,"1")] alone yields that pair, so
	 * nothing is spoken and status is left as it was.
	 */
	private void beginSpeak() {
		
		Pair<String, String> data;
		// 去掉无数据的item
		do {
			data = textList.poll();
		} while (!textList.isEmpty() && (data == null || data.first == null));
		if (data != null) {
			if (data.first != null) {
				HashMap<String, String> myHashRender = new HashMap<String, String>();
				myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, data.second);

				// 用于语音引擎朗读
				Log.i("BaiDuyuYin:" + "data.first==", data.first);
				try {
					Log.i("BaiDuyuYin" + " LENGTH ==", data.first.getBytes("GBK").length+"");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Status becomes speaking and the listener is notified even when BdttsUtil has no
				// synthesizer and nothing is actually spoken.
				if (BdttsUtil.getInstance().getmSpeechSynthesizer()!=null) {
					Log.i(TAG,"beginSpeak");
					BdttsUtil.getInstance().speak(data.first);

				}
				status = Status.speaking;
				TTSListener l = listener != null ? listener.get() : null;
				if (l != null) {
					// The reported range runs in chars, from 0 to the text length.
					l.onSpeeching(data.second, 0, data.first.length());
				}
			}

		} else {
			// 已获取的语音都播放完了
			status = Status.idle;
		}
	}

	/**
	 * Keeps the tts reference, and the completion callback is removed before shutdown.
	 */
	public void shutdown() {
		if (tts != null) {
			tts.setOnUtteranceCompletedListener(null);
			tts.shutdown();
		}
		status = Status.none;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		TTSListener l = listener != null ? listener.get() : null;
		if (l != null) {
			l.onSpeechEnd(utteranceId);
			
		}

		Log.i("BaiDuyuYin:", "onUtteranceCompleted");
		beginSpeak();
	}

	/**
	 * The queue is not cleared, so the next beginSpeak goes on with the remaining text. Status
	 * only returns to idle when BdttsUtil has a synthesizer.
	 */
	public void stop() {
		if (tts != null) {
			tts.stop();
		}
		if (BdttsUtil.getInstance().getmSpeechSynthesizer()!=null) {
			Log.i(TAG,"stop");
			Log.i(TAG,"time=="+System.currentTimeMillis());
			BdttsUtil.getInstance().stop();
			status = Status.idle;
		}
	}

	/**
	 * Same halting as stop but leaves status untouched.
	 */
	public void stopToContinue(){
		if (tts != null) {
			tts.stop();
		}
		if (BdttsUtil.getInstance().getmSpeechSynthesizer()!=null) {
			BdttsUtil.getInstance().stop();

		}
	}

	public interface TTSListener {
		public void onSpeeching(String utteranceId, int start, int end);

		public void onSpeechEnd(String utteranceId);

		public void onInitSuccess();
	}
}

package kr.pe.meinside.cctv2.etc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 설정파일을 읽고 쓰는 클래스
 * 
 */
public class Settings {
	//기본 업로드 간격
	public static final int DEFAULT_UPLOAD_GAP_SECONDS = 10;

    //기본 업로드 간격 인덱스
	public static final int DEFAULT_UPLOAD_GAP_SECONDS_INDEX = 1;
	

	// 계정정보를 저장할 파일명
	public static final String ACCOUNT_PREFS_NAME = "cctv.prefs";

	// 단말기에 추가된 구글 계정명을 저장하기 위한 key
	public static final String KEY_ACCOUNT_NAME = "cctv.account.name";

	// 단말기에 추가된 구글 계정에 대한 인증토큰을 저장하기 위한 key
	public static final String KEY_AUTH_TOKEN = "cctv.auth.token";

	// 업로드할 사진이 추가될 앨범의 링크
	public static final String KEY_UPLOAD_LINK = "cctv.upload.link";

	// 사진 촬영/업로드 시간 간격
	public static final String KEY_UPLOAD_GAP_SECONDS = "cctv.upload.gap_seconds";

	// eula agree or not
	public static final String KEY_EULA_AGREED = "cctv.eula.agreed";

	////////////////////////////////////////////
	// 사진 촬영/업로드 시간 간격 인덱스
	public static final String KEY_RECORD_GAP_INDEX = "cctv.record.gap.index";

	// screen on/off
	public static final String KEY_KEEP_SCREEN_ON = "cctv.screen.on";

    // wifi on/off
    public static final String KEY_KEEP_WIFI_ON = "cctv.wifi.on";

	// front camera on/off
	public static final String KEY_USE_FRONT_CAMERA = "cctv.frontcamera.on";

	// force rotate camera
	public static final String KEY_FORCE_ROTATE_CAMERA = "cctv.camera.force_rotate.camera";

    // force rotate image
    public static final String KEY_FORCE_ROTATE_IMAGE = "cctv.camera.force_rotate.image";
	
	private Context appContext;

	public Settings(Context appContext) {
		this.appContext = appContext;
	}

	// 단말기에 추가된 구글 계정명을 얻어온다.
	public String getAccountName() {
		// Every accessor reopens the same private "cctv.prefs" file by name, so all settings share
		// one file.
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Null means nothing has been saved under this key; the token and upload link getters
		// behave the same way.
		return userPrefs.getString(KEY_ACCOUNT_NAME, null);
	}

	// 단말기에 추가된 구글 계정명을 저장한다.
	public void saveAccountName(String newAccountName) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		// Passing null removes the key, so getAccountName() then returns null, the same as before
		// any save.
		editor.putString(KEY_ACCOUNT_NAME, newAccountName);
		// commit() writes to disk before returning, as every setter here does. It blocks the
		// calling thread, but the next getter sees the value.
		editor.commit();
	}

	// 단말기에 추가된 구글 계정의 인증토큰을 얻어온다.
	public String getAuthToken() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return userPrefs.getString(KEY_AUTH_TOKEN, null);
	}

	// 단말기에 추가된 구글 계정의 인증토큰을 저장한다.
	public void saveAuthToken(String newAuthToken) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(KEY_AUTH_TOKEN, newAuthToken);
		editor.commit();
	}

	// 업로드 할 사진이 저장될 앨범의 링크를 얻어온다.
	public String getUploadLink() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return userPrefs.getString(KEY_UPLOAD_LINK, null);
	}

	// 업로드 할 사진이 저장될 앨범을 지정한다.
	public void saveUploadLink(String newUploadLink) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(KEY_UPLOAD_LINK, newUploadLink);
		editor.commit();
	}

	// 사진 촬영/업로드 시간 간격을 얻어온다.
	public int getUploadGapSeconds() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to 10 seconds when nothing is saved. The seconds and the gap index are
		// separate keys, so saving one never updates the other; callers must save both to keep
		// them matching. Reading a key that was stored with a different type throws
		// ClassCastException.
		return userPrefs.getInt(KEY_UPLOAD_GAP_SECONDS, Settings.DEFAULT_UPLOAD_GAP_SECONDS);
	}
	
	// 사진 촬영/업로드 시간 간격을 저장한다.
	public void saveUploadGapSeconds(int newSeconds) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putInt(KEY_UPLOAD_GAP_SECONDS, newSeconds);
		editor.commit();
	}

	// set eula agreed
	public void setEulaAgreed() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		// Only ever stores true. This class has no way to clear the agreement, and
		// getEulaAgreedOrNot() reports false until this is called.
		editor.putBoolean(KEY_EULA_AGREED, true);
		editor.commit();
	}

	// eula agreed or not
	public boolean getEulaAgreedOrNot() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return userPrefs.getBoolean(KEY_EULA_AGREED, false);
	}
	
	// 사진 촬영/업로드 시간 간격 인덱스를 저장한다.
	public void saveUploadGapIndex(int index) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		// The stored key says "record" while the methods say "upload". It is the key already on
		// disk, so renaming it would orphan saved values.
		editor.putInt(KEY_RECORD_GAP_INDEX, index);
		editor.commit();
	}

	// 사진 촬영/업로드 시간 간격 인덱스를 얻어온다.
	public int getUploadGapIndex() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to index 1 when unset, regardless of the stored seconds value.
		return userPrefs.getInt(KEY_RECORD_GAP_INDEX, DEFAULT_UPLOAD_GAP_SECONDS_INDEX);
	}
	
	// save keep screen state
	public void saveKeepScreen(boolean onOrNot) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putBoolean(KEY_KEEP_SCREEN_ON, onOrNot);
		editor.commit();
	}
	
	// get keep screen state
	public boolean getKeepScreen() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		// Every boolean option in this class defaults to false when it was never saved.
		return userPrefs.getBoolean(KEY_KEEP_SCREEN_ON, false);
	}

    // save keep wifi state
    public void saveKeepWifi(boolean onOrNot) {
        SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(KEY_KEEP_WIFI_ON, onOrNot);
        editor.commit();
    }

    // get keep wifi state
    public boolean getKeepWifi() {
        SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        return userPrefs.getBoolean(KEY_KEEP_WIFI_ON, false);
    }

	// save use front camera preference
	public void saveUseFrontCamera(boolean useOrNot) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putBoolean(KEY_USE_FRONT_CAMERA, useOrNot);
		editor.commit();
	}
	
	// get use front camera preference
	public boolean getUseFrontCamera() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return userPrefs.getBoolean(KEY_USE_FRONT_CAMERA, false);
	}
	
	// save force rotate camera preference
	public void saveForceRotateCamera(boolean rotateOrNot) {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putBoolean(KEY_FORCE_ROTATE_CAMERA, rotateOrNot);
		editor.commit();
	}
	
	// get force rotate camera preference
	public boolean getForceRotateCamera() {
		SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return userPrefs.getBoolean(KEY_FORCE_ROTATE_CAMERA, false);
	}

    // save force rotate image preference
    public void saveForceRotateImage(boolean rotateOrNot) {
        SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean(KEY_FORCE_ROTATE_IMAGE, rotateOrNot);
        editor.commit();
    }

    // get force rotate image preference
    public boolean getForceRotateImage() {
        SharedPreferences userPrefs = appContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        return userPrefs.getBoolean(KEY_FORCE_ROTATE_IMAGE, false);
    }
}

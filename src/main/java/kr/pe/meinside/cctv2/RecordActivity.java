/*
 * Runs a timed capture loop that takes camera preview frames, stamps each with the current time
 * and uploads it as a PNG file through PicasaHelper. A record timer asks the camera view for one
 * preview frame per upload gap. onPreviewFrame stores the frame size and queues an UploadAsyncTask
 * holding the raw YUV bytes. A send timer starts queued tasks one at a time, and each task
 * converts the frame, optionally rotates it, overlays the time label, writes the file to the temp
 * directory and uploads it. onCreate must build settings, helper, handler and queue before
 * startAll, and onDestroy stops everything through cancelAll.
 */
package kr.pe.meinside.cctv2;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import kr.pe.meinside.cctv2.etc.Settings;
import kr.pe.meinside.cctv2.picasa.PicasaHelper;
import kr.pe.meinside.cctv2.views.RecorderView;

import org.andlib.helpers.Logger;
import org.andlib.helpers.image.ImageUtility;

/**
 * Acts as its own PicasaHelper listener, so upload results come back here, and as the camera
 * preview callback, so each requested frame arrives in onPreviewFrame.
 */
public class RecordActivity extends AppCompatActivity implements PicasaHelper.PicasaListener, Camera.PreviewCallback
{
	/** delay to send next photo */
	public static final int SEND_GAP_SECONDS= 1;
	/** initial delay for first photo taking */
	public static final int FIRST_RECORD_DELAY_SECONDS= 5;
	/** initial delay for first photo sending */
	public static final int FIRST_SEND_DELAY_SECONDS= FIRST_RECORD_DELAY_SECONDS + 1;
	
	/** temporary directory */
	public static final String TEMP_DIR_PATH= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "cctv";
	
	/**
	 * Short date with long time in the default locale; the clock timer uses it to fill the time
	 * label that each upload later captures.
	 */
	public static final DateFormat dateTimeFormat= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		
	/** task queue max size (discards oldest task) */
	public static final int TASK_COUNT_LIMIT= 5;
	
	// time label on the screen
	public static final int TIME_LABEL_TOP_MARGIN= 15;
	/**
	 * Both margins are in pixels of the preview-sized output image: the label is drawn at x =
	 * previewWidth - labelWidth - 15 and y = 15, so a 640-wide preview with a 200-wide label puts
	 * it at x = 425.
	 */
	public static final int TIME_LABEL_RIGHT_MARGIN= 15;
	
	/**
	 * One Paint is shared by every upload task; the filter flag smooths bitmaps when drawing
	 * scales them.
	 */
	private static Paint paint= new Paint(Paint.FILTER_BITMAP_FLAG);
	
	// recorder
	private RecorderView recorder= null;
	
	// settings
	private Settings settings= null;
	
	// target link
	private String uploadUrl= null;

	// helper
	private PicasaHelper picasa= null;
	
	// handler
	private Handler handler= null;
	
	/**
	 * Pending uploads in arrival order, capped at TASK_COUNT_LIMIT. The list itself is the lock
	 * for every add and remove, since frames are queued from the camera callback while the send
	 * timer reads the list on its own thread.
	 */
	private ArrayList<UploadAsyncTask> taskQueue= null;
	/**
	 * The task the send timer started most recently; a new task starts only once this is null or
	 * reports isFinished.
	 */
	private UploadAsyncTask currentTask= null;
	
	private TextView timeLabel= null;
	
	/**
	 * Each Timer runs its tasks on its own background thread, so work that touches views or the
	 * camera is posted to handler.
	 */
	private Timer timeTimer= null;
	private Timer recordTimer= null;
	private Timer sendTimer= null;
	
	/**
	 * Each lock is held only between onResume and onPause, and only when its setting is on; the
	 * field is null whenever the lock is not held.
	 */
	private PowerManager.WakeLock wakeLock= null;
	private WifiManager.WifiLock wifiLock= null;
	
	/**
	 * Size of the latest preview frame, set in onPreviewFrame; upload tasks read whatever size is
	 * current when they decode in the background.
	 */
	private int previewWidth;
	private int previewHeight;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.record);
		
		Logger.doNotLogUnlessDebuggable(getApplicationContext());
		
		// The link, token and upload gap are read from settings once; the keep-screen and
		// keep-wifi flags are read again on every resume.
		this.settings= new Settings(this);
		
		this.uploadUrl= this.settings.getUploadLink();
		
		this.picasa= new PicasaHelper(this);
		// Authenticates with the stored token before any frame is queued; a rejected token reaches
		// authorizationFailed, which closes this screen.
		this.picasa.authenticate(this.settings.getAuthToken());
		this.picasa.setListener(this);
		
		// Created on the main thread, so every runnable posted to it from timers, tasks or
		// listener callbacks runs on the main thread.
		this.handler= new Handler();
		
		this.taskQueue= new ArrayList<UploadAsyncTask>();
		
		this.recorder= findViewById(R.id.camera);
		this.recorder.setDrawingCacheEnabled(true);
				
		this.timeLabel= findViewById(R.id.label_current_time);
		
		// configure temporary directory
		checkTempDir();
		
		// The timers start last, after handler, queue, recorder and label exist, because the timer
		// tasks use all of them.
		startAll();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		// A dim-screen wake lock keeps the device awake and the screen on while recording.
		if(this.settings.getKeepScreen())
		{
			PowerManager powerManager= (PowerManager)getSystemService(Context.POWER_SERVICE);
			this.wakeLock= powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Record Wake Lock");
			this.wakeLock.acquire();
		}
		
		if(this.settings.getKeepWifi())
		{
			Context context= getApplicationContext();
			WifiManager wifiManager= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        this.wifiLock= wifiManager.createWifiLock("Record Wifi Lock");
	        this.wifiLock.acquire();
		}
		
		super.onResume();
		
		// AdView
		AdView adView= findViewById(R.id.ad);
		// Only load failures are logged; the other ad callbacks do nothing.
		adView.setAdListener(new AdListener(){

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Logger.e("ad failed to load: " + errorCode);
			}

			@Override
			public void onAdOpened() {
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdClosed() {
			}});
		AdRequest adRequest= new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Locks are released and nulled here so the next onResume acquires fresh ones rather than
		// stacking a second hold.
		if(this.wakeLock != null)
		{
			this.wakeLock.release();
			this.wakeLock= null;
		}
		
		if(this.wifiLock != null)
		{
			this.wifiLock.release();
			this.wifiLock= null;
		}
		
		super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// Stops the timers and uploads before the activity goes away, so no timer keeps posting
		// work to a destroyed screen.
		cancelAll();
		
		super.onDestroy();
	}
	
	private void startAll()
	{
		// Requests one preview frame every upload gap, starting after five seconds; a 30-second
		// gap fires at 5 s, 35 s and 65 s. The request runs on the main thread, and if the camera
		// view returns false an error toast appears instead.
		this.recordTimer= new Timer();
		this.recordTimer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				handler.post(new Runnable(){

					@Override
					public void run() {
						if(!recorder.setOneShotPreviewCallback(RecordActivity.this))
							Toast.makeText(RecordActivity.this, R.string.str_camera_error, Toast.LENGTH_SHORT).show();
					}
					
				});
			}
			
		},
		FIRST_RECORD_DELAY_SECONDS * 1000,
		settings.getUploadGapSeconds() * 1000);
		
		// Refreshes the clock label at once and then every second.
		this.timeTimer= new Timer();
		this.timeTimer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				handler.post(new Runnable(){

					@Override
					public void run() {
						timeLabel.setText(dateTimeFormat.format(Calendar.getInstance().getTime()));
					}
					
				});
			}
			
		},
		0,
		1000);
		
		// Starts at six seconds, one second after the first capture request, and then checks the
		// queue every second. It starts at most one task per check and none while the current one
		// is unfinished, so uploads never overlap.
		this.sendTimer= new Timer();
		this.sendTimer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				synchronized(taskQueue)
				{
					if(taskQueue.size() > 0)
					{
						if(currentTask == null || currentTask.isFinished)
						{
							// Takes the oldest pending task, which frees its slot for new frames.
							currentTask= taskQueue.remove(0);
							currentTask.execute();
						}
					}
				}
			}
			
		},
		FIRST_SEND_DELAY_SECONDS * 1000,
		SEND_GAP_SECONDS * 1000);
	}
	
	private void cancelAll()
	{
		Logger.v("canceling all timers and taskQueue");
				
		// Cancelling a timer stops its future runs, but a run already in progress still finishes.
		this.recordTimer.cancel();
		this.recordTimer= null;
		
		this.timeTimer.cancel();
		this.timeTimer= null;
		
		this.sendTimer.cancel();
		this.sendTimer= null;
		
		// Cancels with interruption allowed; doInBackground also polls isCancelled between stages
		// and returns early.
		if(this.currentTask != null)
		{
			this.currentTask.cancel(true);
		}
		
		// Queued tasks were never executed, so cancelling them only marks them cancelled.
		for(UploadAsyncTask task : this.taskQueue)
		{
			task.cancel(true);
		}
	}
	
	/**
	 * temporary directory
	 */
	private void checkTempDir()
	{
		// Creates the directory, with any missing parents, under the external storage root.
		if(!new File(TEMP_DIR_PATH).exists())
			new File(TEMP_DIR_PATH).mkdirs();
		
		// .nomedia
		try
		{
			// An empty .nomedia file keeps the media scanner from indexing the temporary PNGs;
			// createNewFile just returns false when the file already exists.
			new File(TEMP_DIR_PATH + File.separator + ".nomedia").createNewFile();
		}
		catch(Exception e)
		{
			Logger.e(e.toString());
		}
	}
	
	private void uploadPhoto(byte[] data)
	{		
		synchronized(this.taskQueue)
		{
			// Keeps at most five pending tasks: with five queued, the head is removed before the
			// new one is added, so the oldest unsent frame is dropped and the newest kept.
			if(this.taskQueue.size() >= TASK_COUNT_LIMIT) // remove oldest task(head)
			{
				Logger.v("reached task count limit: " + TASK_COUNT_LIMIT + ", removing head");
				this.taskQueue.remove(0);
			}
			this.taskQueue.add(new UploadAsyncTask(data));
			Logger.v("task added to queue");
		}
	}

	/* (non-Javadoc)
	 * @see kr.pe.meinside.cctv2.picasa.PicasaHelper.PicasaListener#taskStarted(kr.pe.meinside.cctv2.picasa.PicasaHelper.Task, java.lang.Object)
	 */
	@Override
	public void taskStarted(PicasaHelper.Task task, Object param) {
		Logger.v("task started - " + task + ", " + param);
	}

	/* (non-Javadoc)
	 * @see kr.pe.meinside.cctv2.picasa.PicasaHelper.PicasaListener#taskFinished(kr.pe.meinside.cctv2.picasa.PicasaHelper.Task, java.lang.Object)
	 */
	@Override
	public void taskFinished(PicasaHelper.Task task, Object result) {
		Logger.v("task finished - " + task + ", " + result);
	}
	
	/* (non-Javadoc)
	 * @see kr.pe.meinside.cctv2.picasa.PicasaHelper.PicasaListener#taskFinishedWithError(kr.pe.meinside.cctv2.picasa.PicasaHelper.Task, java.lang.Object, java.lang.Exception)
	 */
	@Override
	public void taskFinishedWithError(PicasaHelper.Task task, Object param, final Exception e) {
		Logger.v("task failed with error - " + task + ", " + param + " (" + e + ")");
		// The toast is posted through handler so it is shown on the main thread, whichever thread
		// reports the error.
		this.handler.post(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(RecordActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
			}});
	}
	
	/* (non-Javadoc)
	 * @see kr.pe.meinside.cctv2.picasa.PicasaHelper.PicasaListener#authorizationFailed()
	 */
	@Override
	public void authorizationFailed() {
		this.handler.post(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(RecordActivity.this, R.string.str_not_authorized_yet, Toast.LENGTH_SHORT).show();
			}
			
		});
		// Closes the screen right after queuing the message; onDestroy then cancels the timers and
		// uploads.
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try
		{
			// Only the size is read here and the raw bytes are queued unconverted, leaving the
			// costly decoding to the background task.
			synchronized(camera)
			{
				Camera.Size size= camera.getParameters().getPreviewSize();
				this.previewWidth= size.width;
				this.previewHeight= size.height;

				uploadPhoto(data);
			}
		}
		catch(Exception e)
		{
			Logger.e(e.toString());
		}
	}
	
	/**
	 * decodes YUV420SP format to integers
	 */
	private void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
		// Y fills the first width*height bytes, then chroma follows as interleaved V,U pairs, one
		// pair per 2x2 pixel block, so rows j and j+1 share the chroma row at frameSize +
		// (j/2)*width.
		final int frameSize= width * height;

		for(int j= 0, yp= 0; j < height; ++j) {
			int uvp= frameSize + (j >> 1) * width, u= 0, v= 0;
			for(int i= 0; i < width; ++i, ++yp) {
				// Luma is offset by 16 and floored at zero.
				int y= (0xff & yuv420sp[yp]) - 16;
				if(y < 0) y= 0;
				// Chroma is read only on even columns, V before U, and reused for the odd column
				// that follows.
				if((i & 1) == 0) {
					v= (0xff & yuv420sp[uvp++]) - 128;
					u= (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192= 1192 * y;
				int r= (y1192 + 1634 * v);
				int g= (y1192 - 833 * v - 400 * u);
				int b= (y1192 + 2066 * u);

				// Clamping keeps each channel within 0..262143, that is 18 bits, so the shifts
				// below never spill into a neighbouring byte.
				r= r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g= g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b= b < 0 ? 0 : (b > 262143 ? 262143 : b);

				// The shifts move the top 8 of each channel's 18 bits into its ARGB byte, with
				// alpha forced opaque. A Y byte of 235 with neutral chroma gives r = g = b =
				// 261048, whose top byte is 254, so the pixel is 0xfffefefe.
				rgba[yp]= 0xff000000 | ((r << 6) & 0x00ff0000)
						| ((g >> 2) & 0x0000ff00)
						| ((b >> 10) & 0x000000ff);
			}
		}
	}
	
	/**
	 * Turns one raw frame into an uploaded PNG; the bitmaps are fields so the finally block can
	 * recycle whatever stages were reached.
	 */
	private class UploadAsyncTask extends AsyncTask<Void, Void, Void>
	{		
		private byte[] data= null;
		private Bitmap bitmap= null;
		private Bitmap timeBitmap= null;
		private Bitmap overlayedBitmap= null;
		
		/**
		 * The send timer reads this flag to decide whether the next task may start.
		 */
		private boolean isFinished;
		
		/**
		 * The time label is captured in a posted runnable, so timeBitmap is filled on a later
		 * main-thread pass, after this constructor has returned.
		 */
		UploadAsyncTask(byte[] data)
		{			
			this.data= data;
			
			// capture label view to bitmap
			handler.post(new Runnable(){

				@Override
				public void run() {
					timeBitmap= ImageUtility.captureViewToBitmap(RecordActivity.this.timeLabel);
				}
				
			});
		}
		
		@Override
		protected void onPreExecute()
		{
			this.isFinished= false;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// The file name comes from the current millisecond clock, so frames written at
			// different moments get distinct files.
			String filepath= TEMP_DIR_PATH + File.separator + System.currentTimeMillis() + ".png";
			
			try
			{
				// Cancellation is checked before each costly stage: decoding, overlaying, writing
				// and uploading.
				if(isCancelled()) return null;
				
				int[] converted= new int[previewWidth * previewHeight];
				decodeYUV420SP(converted, this.data, previewWidth, previewHeight);
								
				// RGB_565 uses half the memory of ARGB_8888; the alpha set during decoding is
				// dropped.
				this.bitmap= Bitmap.createBitmap(converted, previewWidth, previewHeight, Bitmap.Config.RGB_565);
				boolean forceRotate= new Settings(RecordActivity.this).getForceRotateImage();
                if(forceRotate) {
                    Matrix transform = new Matrix();
                    // A 180-degree turn keeps the size, so the same width and height cover the
                    // whole source.
                    transform.postRotate(180);
                    this.bitmap= Bitmap.createBitmap(bitmap, 0, 0, previewWidth, previewHeight, transform, true);
                }

				if(isCancelled()) return null;
				
				this.overlayedBitmap= Bitmap.createBitmap(previewWidth, previewHeight, this.bitmap.getConfig());
				
				Canvas canvas= new Canvas(this.overlayedBitmap);
				canvas.drawBitmap(this.bitmap, 0, 0, paint);
				canvas.drawBitmap(this.timeBitmap, previewWidth - this.timeBitmap.getWidth() - TIME_LABEL_RIGHT_MARGIN, TIME_LABEL_TOP_MARGIN, paint);

				if(isCancelled()) return null;
				
				FileOutputStream out= new FileOutputStream(new File(filepath));
				// PNG is lossless, so the quality argument does not change the output.
				boolean compressed= this.overlayedBitmap.compress(
						Bitmap.CompressFormat.PNG,
						100,
						out);
				out.close();
				// Uploads only when the file was written; a false compress result skips the upload
				// without any message.
				if(compressed)
				{
					if(isCancelled()) return null;
					picasa.uploadFile(uploadUrl, filepath);
				}
			}
			catch(final Exception e)
			{
				// A failure in any stage above shows as a toast on the main thread, and the task
				// still completes normally.
				handler.post(new Runnable(){
					
					public void run()
					{
						Toast.makeText(RecordActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
					}
				
				});
			}
			finally
			{				
				// Recycling frees each bitmap's pixel memory at once instead of waiting for
				// garbage collection; the checks skip bitmaps that were never created or are
				// already recycled.
				if(this.bitmap != null && !this.bitmap.isRecycled())
				{
					this.bitmap.recycle();
					this.bitmap= null;
				}
				
				if(this.timeBitmap != null && !this.timeBitmap.isRecycled())
				{
					this.timeBitmap.recycle();
					this.timeBitmap= null;
				}
				
				if(this.overlayedBitmap != null && !this.overlayedBitmap.isRecycled())
				{
					this.overlayedBitmap.recycle();
					this.overlayedBitmap= null;
				}
			}
			
			// show information
			ActivityManager activityManager= (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			// Logs the free system memory after each task, in kilobytes of 1000 bytes.
			ActivityManager.MemoryInfo mi= new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
			Logger.v(String.format("available memory: %.1f KB", mi.availMem / 1000.0F));

			return null;
		}
		
		/**
		 * Both onCancelled and onPostExecute mark the task finished, so a cancelled current task
		 * does not stop the send timer from starting the next one.
		 */
		@Override
		protected void onCancelled() {
			this.isFinished= true;
		}

		@Override
		protected void onPostExecute(Void result)
		{		
			this.isFinished= true;
		}
		
	}
}

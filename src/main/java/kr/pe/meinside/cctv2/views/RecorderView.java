/*
 * Ties a camera to the preview surface: it opens one when the surface is created and releases it
 * when the surface is destroyed, and setOneShotPreviewCallback checks the camera field they share.
 * The camera choice and the 180-degree rotation are read from Settings on each creation. Any
 * failure is logged and undone through surfaceDestroyed, which leaves the field null.
 */
package kr.pe.meinside.cctv2.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kr.pe.meinside.cctv2.etc.Settings;

import org.andlib.helpers.Logger;

/**
 * 카메라 미리보기 화면
 * 
 */
public class RecorderView extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera camera= null;

	public RecorderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Without this registration the callbacks never run and no camera opens.
		getHolder().addCallback(this);
	}

	/**
	 * 다음 미리보기 프레임 하나를 callback으로 넘긴다.
	 * 
	 * @return false if no camera is open
	 */
	public boolean setOneShotPreviewCallback(Camera.PreviewCallback callback)
	{
		if(this.camera == null)
			return false;
		this.camera.setOneShotPreviewCallback(callback);
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Settings settings= new Settings(getContext());
		try
		{
			// 전면 카메라를 쓰도록 설정되어 있고 단말기에 있으면 전면, 아니면 후면 카메라
			if(settings.getUseFrontCamera())
			{
				Camera.CameraInfo info= new Camera.CameraInfo();
				// The camera == null condition ends the search at the first front camera.
				for(int i= 0; i < Camera.getNumberOfCameras() && this.camera == null; i++)
				{
					Camera.getCameraInfo(i, info);
					if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						this.camera= Camera.open(i);
				}
			}
			// Uses the default camera when the front one is not wanted or none was found.
			if(this.camera == null)
				this.camera= Camera.open();

			if(settings.getForceRotateCamera())
				this.camera.setDisplayOrientation(180);
			this.camera.setPreviewDisplay(holder);
			this.camera.startPreview();
		}
		catch(Exception e)
		{
			Logger.e(e.toString());
			surfaceDestroyed(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(this.camera != null)
		{
			this.camera.stopPreview();
			this.camera.release();
			this.camera= null;
		}
	}
}

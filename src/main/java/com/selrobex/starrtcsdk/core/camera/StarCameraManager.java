/*
 * Forwards every IStarCamera call to one delegate, chosen on the first initCamera: StarCamera2
 * when SelroBexCore.isCamera2Enable is set and the SDK level is M or higher, otherwise the legacy
 * StarCamera. Before a delegate exists, most queries return defaults. Rotation results add
 * rotationOffset modulo 360. The static helpers list preview sizes with the same camera choice and
 * test whether the legacy camera can be opened.
 */
package com.selrobex.starrtcsdk.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.pusher.EncodeShareObject;

import java.util.List;

@SuppressWarnings("all")
public class StarCameraManager implements IStarCamera{
    private final String tag = "StarCameraManager";
    /**
     * Static and assigned only when still null, so once chosen, the implementation stays for the
     * life of the process.
     */
    private static IStarCamera delegate;
    public static List listPreviewSizes(Context context){
        if(SelroBexCore.isCamera2Enable ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return StarCamera2.listPreviewSizes(context);
            }else{
                // initCamera uses the legacy camera below M.
                return StarCamera.listPreviewSizes();
            }
        }else{
            return StarCamera.listPreviewSizes();
        }
    }


    /**
     * Opens and at once releases the default legacy camera; any exception from opening, such as
     * the camera being in use, gives false.
     */
    public static boolean isCameraAvailable() {
        boolean isCanUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            isCanUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return isCanUse;
    }

    private static StarCameraManager instance;
    @KeepMe
    public static StarCameraManager getInstance(){
        if(instance == null)
            instance = new StarCameraManager();
        return instance;
    }
    private StarCameraManager() {
    }


    @Override
    public int getCameraIndex() {
        if(delegate != null)
            return delegate.getCameraIndex();
        return 0;
    }

    @Override
    public int computeCameraRotation(Context context) {
        if(delegate != null) {
            // The offset is added after the delegate's own value: 270 plus an offset of 180 gives
            // 450 % 360 = 90.
            return (delegate.computeCameraRotation(context) + rotationOffset)%360;
        }
        return rotationOffset%360;
    }

    @Override
    public int getCameraRotation(Context context) {
        // Uses the live value only while capturing. Otherwise it predicts the rotation of the
        // camera initCamera would pick by default: index 1 when there are two or more cameras and
        // the default is -1. A default index past the camera count falls back to 0. This path does
        // not add rotationOffset.
        if(delegate != null && isRunning()) {
            return (delegate.getCameraRotation(context) + rotationOffset ) % 360;
        }

        int index = 0;
        int cameraCount = Camera.getNumberOfCameras();
        if(cameraCount == 0)
            return 0;
        if (SelroBexCore.defaultCameraIndex == -1) {
            index = (cameraCount > 1 ? 1 : 0);
        } else {
            index = SelroBexCore.defaultCameraIndex < cameraCount ? SelroBexCore.defaultCameraIndex : 0;
        }
        return rotationOf(index, context);
    }

    /**
     * The rotation of the legacy camera at index for the display's current rotation; 0 when the
     * camera can't be read.
     */
    static int rotationOf(int index, Context context) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int deviceRotation = windowManager.getDefaultDisplay().getRotation();
            int displayDegrees = 0;
            switch (deviceRotation) {
                case Surface.ROTATION_90:
                    displayDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    displayDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    displayDegrees = 270;
                    break;
            }
            int cameraRotation = 0;
            // A back camera at 90 with the display at ROTATION_270 gives (90-270+360)%360 = 180.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                cameraRotation = (info.orientation + displayDegrees) % 360;// compensate the mirror
            else // back-facing
                cameraRotation = (info.orientation - displayDegrees + 360) % 360;
            return cameraRotation;
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public void resetFps(int fps) {
        if(delegate != null)
            delegate.resetFps(fps);
    }

    @Override
    public void initCamera(Context context, EncodeShareObject newEo, StarCameraConfig config, boolean timedCap) {
        // Chosen only once; later calls reuse the first choice, even if the camera2 flag changes.
        if(delegate == null){
            if(SelroBexCore.isCamera2Enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                delegate = StarCamera2.getInstance();
            }else{
                delegate = StarCamera.getInstance();
            }
        }
        while (delegate == null){
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        delegate.initCamera(context,newEo,config,timedCap);
    }

    @Override
    public boolean selectPreviewSize(int width, int height) {
        if(delegate != null)
            return delegate.selectPreviewSize(width,height);
        return false;
    }

    @Override
    public void pauseCamera(EncodeShareObject eo) {
        if(delegate != null)
            delegate.pauseCamera(eo);
    }

    /**
     * Added to every rotation that computeCameraRotation reports and to the live value from
     * getCameraRotation.
     */
    private int rotationOffset = 0;
    /**
     * Only stored and returned here; getMirror does not apply it.
     */
    private int mirrorOffset = 0;

    public void setRotationOffset(int offset){
        rotationOffset = offset;
    }
    public void setMirrorOffset(int offset){
        mirrorOffset = offset;
    }
    public int getMirrorOffset(){
        return mirrorOffset;
    }
    @Override
    public int getMirror() {
        // A defaultCameraMirror other than -1 overrides the delegate. Otherwise a delegate must
        // exist, so initCamera has to run before this call.
        if (SelroBexCore.defaultCameraMirror != -1)
            return SelroBexCore.defaultCameraMirror;
        return delegate.getMirror();
    }

    @Override
    public boolean isRunning() {
        if(delegate != null)
            return delegate.isRunning();
        return false;
    }

    @Override
    public StarCameraConfig getConfig() {
        if(delegate != null)
            return delegate.getConfig();
        return null;
    }

    @KeepMe
    @Override
    public void resumeCamera(EncodeShareObject newEo) {
        if(delegate != null)
            delegate.resumeCamera(newEo);
    }

    @KeepMe
    @Override
    public void stopCamera(EncodeShareObject newEo) {
        if(delegate != null)
            delegate.stopCamera(newEo);
    }

    @KeepMe
    @Override
    public void switchCamera() {
        // Unlike most methods here, the switch methods do not check the delegate, so they throw
        // NullPointerException if called before initCamera.
        delegate.switchCamera();
    }

    @KeepMe
    @Override
    public void switchCamera(int index){
        delegate.switchCamera(index);
    }
}

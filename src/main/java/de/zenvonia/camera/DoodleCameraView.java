/*
 * Turns each camera preview frame into a stylised edge drawing with OpenCV and can save one result
 * as a JPEG. surfaceChanged allocates a YUV buffer whose top part is viewed as gray. processFrame
 * copies each frame into that buffer and runs the filter named by the activity's static
 * currentEffect, with strengths looked up by quality. It returns an ARGB bitmap, or null when
 * conversion fails. Touching the view flips the static viewMode between black and blue lines,
 * takePicture() only sets a flag that the next converted frame acts on, and run() frees the native
 * Mat memory once the base run() returns.
 */
package de.zenvonia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.opencv.android;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DoodleCameraView extends DoodleCameraViewBase
{

    public static final int BLACK      = 1;
    public static final int BLUE       = 2;

    // Chalk parameter lookup table
    public static final int[][] chalk = { { 15 }, { 18 }, { 20 }, { 25 } };
    
    // Fineliner parameter lookup table
    public static final int[][] fineliner = { { 70, 90 }, { 35, 210 }, { 10, 20 }, { 2, 9 } };
    
    // Pencil parameter lookup table
    public static final int[][] pencil = { { 3 }, { 5 }, { 7 }, { 11 } };
    
    // Dia parameter lookup table
    public static final int[][] dia = { { 3 }, { 5 }, { 7 }, { 11 } };
    
    // Gravure parameter lookup table
    public static final int[][] gravure = { { 3 }, { 5 }, { 7 }, { 11 } };

    // Redclay parameter lookup table
    public static final int[][] redclay = { { 70, 90 }, { 35, 210 }, { 10, 20 }, { 2, 9 } };
    
	/**
	 * Recreated in surfaceChanged and initCannyChannels and released in run(); surfaceChanged and
	 * run() hold this object's lock while touching them.
	 */
	private Mat              mYuv;
    private Mat              mGraySubmat;
    private Mat              mIntermediateMat;
    private Mat              blue, green, red, alpha;
    private Mat              edgeChannel1, edgeChannel2, edgeChannel3;

    Mat redclayKernel;
    Mat bluescreenKernel;
    
    public static int    viewMode           = BLACK;

	private Context mContext;

    public DoodleCameraView(Context context)
    {
        super(context);
        mContext = context;
    }

    public DoodleCameraView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // transform makes each output channel the dot product of a kernel row with the input
        // channels. For a gray edge pixel expanded to (e,e,e,255), this gives (255, e+e saturated,
        // 0, 255). An edge, e=255, becomes (255,255,0,255); a non-edge becomes (255,0,0,255).
        redclayKernel = new Mat(4, 4, CvType.CV_8UC1);
        redclayKernel.put(0, 0, 0.0, 0.0, 0.0, 1.0);
        redclayKernel.put(1, 0, 1.0, 1.0, 0.0, 0.0);
        redclayKernel.put(2, 0, 0.0, 0.0, 0.0, 0.0);
        redclayKernel.put(3, 0, 0.0, 0.0, 0.0, 1.0);
        
        // By the same rule, an edge pixel becomes (0,255,255,255) and a non-edge (0,0,255,255).
        bluescreenKernel = new Mat(4, 4, CvType.CV_8UC1);
        bluescreenKernel.put(0, 0, 0.0, 0.0, 0.0, 0.0);
        bluescreenKernel.put(1, 0, 1.0, 1.0, 0.0, 0.0);
        bluescreenKernel.put(2, 0, 0.0, 0.0, 0.0, 1.0);
        bluescreenKernel.put(3, 0, 0.0, 0.0, 0.0, 1.0);
        
        mContext = context;
    }

    @Override
    public void surfaceChanged(SurfaceHolder _holder, int format, int width, int height) {
        super.surfaceChanged(_holder, format, width, height);
        synchronized (this) {
            // initialize Mats before usage
        	mYuv = new Mat(getFrameHeight() + getFrameHeight() / 2, getFrameWidth(), CvType.CV_8UC1);
            mGraySubmat = mYuv.submat(0, getFrameHeight(), 0, getFrameWidth());
            mIntermediateMat = new Mat();
        }
    }
    
    @Override
    protected Bitmap processFrame(byte[] data) {

    	// Writing into mYuv also updates mGraySubmat, since the submat shares its memory.
    	mYuv.put(0, 0, data);
        
		switch (DoodleCameraActivity.currentEffect) {

			case DoodleCameraActivity.TEST:

				// Fixed Canny thresholds 70 and 90, tinted with the redclay kernel.
				Imgproc.Canny(mGraySubmat, mIntermediateMat, 70, 90);

				Imgproc.cvtColor(mIntermediateMat, mIntermediateMat,
						Imgproc.COLOR_GRAY2BGRA, 4);

				Core.transform(mIntermediateMat, mIntermediateMat, redclayKernel);

				break;

			case DoodleCameraActivity.CHALK:

				// Aperture 3 and scale 3, with the chalk table's value added as delta, e.g. 20 at
				// quality 2. The result is then multiplied by 15 and saturated to 0 to 255.
				Imgproc.Laplacian(mGraySubmat, mIntermediateMat, CvType.CV_8U, 3, 3,
						this.lookupParam(this.chalk, 0));
				Core.convertScaleAbs(mIntermediateMat, mIntermediateMat, 15.);

				Imgproc.cvtColor(mIntermediateMat, mIntermediateMat,
						Imgproc.COLOR_GRAY2BGRA, 4);

				break;

			case DoodleCameraActivity.FINELINER:

				// Quality picks the threshold pair, e.g. quality 1 gives 35 and 210; lower
				// thresholds keep more edges.
				Imgproc.Canny(mGraySubmat, mIntermediateMat, this.lookupParam(
						this.fineliner, 0), this.lookupParam(this.fineliner, 1));
				
				this.initCannyChannels(mIntermediateMat);

				// Channels start at 255 and edges are 255, so 8-bit saturating subtraction leaves
				// 0 on edges and 255 elsewhere, giving dark lines on white.
				Core.subtract(edgeChannel1, mIntermediateMat, edgeChannel1);
				Core.subtract(edgeChannel2, mIntermediateMat, edgeChannel2);
				if (BLACK == viewMode) {
					Core.subtract(edgeChannel3, mIntermediateMat, edgeChannel3);
				} else {
					// In BLUE mode the third channel stays 255 everywhere, so edges keep that
					// channel instead of turning black.
					edgeChannel3.setTo(new Scalar(255));
				}

				ArrayList<Mat> mats = new ArrayList<Mat>(4);
				mats.add(edgeChannel1);
				mats.add(edgeChannel2);
				mats.add(edgeChannel3);
				// Alpha is a constant 150, so every output pixel is partly transparent.
				mats.add(alpha);

				Core.merge(mats, mIntermediateMat);

				break;

			case DoodleCameraActivity.PENCIL:

				// Blurs in place, which changes mYuv's data for this frame before the Laplacian
				// reads it.
				Imgproc.medianBlur(mGraySubmat, mGraySubmat, 3);
				
				Imgproc.Laplacian(mGraySubmat, mIntermediateMat, CvType.CV_8U, 1, 1,
						this.lookupParam(this.pencil, 0));
				Core.convertScaleAbs(mIntermediateMat, mIntermediateMat, 15.);
				
				this.initCannyChannels(mIntermediateMat);

				Core.subtract(edgeChannel1, mIntermediateMat, edgeChannel1);
				Core.subtract(edgeChannel2, mIntermediateMat, edgeChannel2);
				if (BLACK == viewMode) {
					Core.subtract(edgeChannel3, mIntermediateMat, edgeChannel3);
				} else {
					edgeChannel3.setTo(new Scalar(255));
				}

				ArrayList<Mat> matsPencil = new ArrayList<Mat>(4);
				matsPencil.add(edgeChannel1);
				matsPencil.add(edgeChannel2);
				matsPencil.add(edgeChannel3);
				matsPencil.add(alpha);

				Core.merge(matsPencil, mIntermediateMat);

				break;
				
			case DoodleCameraActivity.DIA:

				Imgproc.Laplacian(mGraySubmat, mIntermediateMat, CvType.CV_8U, 1, 1,
						this.lookupParam(this.dia, 0));
				Core.convertScaleAbs(mIntermediateMat, mIntermediateMat, 15.);
				Imgproc.cvtColor(mIntermediateMat, mIntermediateMat,
						Imgproc.COLOR_GRAY2BGRA, 4);

				break;
			
			case DoodleCameraActivity.GRAVURE:

				// First derivative in x only, with the gravure table value passed as the kernel
				// size.
				Imgproc.Sobel(mGraySubmat, mIntermediateMat, CvType.CV_8U, 1, 0,
						this.lookupParam(this.gravure, 0));
				Core.convertScaleAbs(mIntermediateMat, mIntermediateMat, 15.);
				
				this.initCannyChannels(mIntermediateMat);

				Core.subtract(edgeChannel1, mIntermediateMat, edgeChannel1);
				Core.subtract(edgeChannel2, mIntermediateMat, edgeChannel2);
				if (BLACK == viewMode) {
					Core.subtract(edgeChannel3, mIntermediateMat, edgeChannel3);
				} else {
					edgeChannel3.setTo(new Scalar(255));
				}

				ArrayList<Mat> matsGravure = new ArrayList<Mat>(4);
				matsGravure.add(edgeChannel1);
				matsGravure.add(edgeChannel2);
				matsGravure.add(edgeChannel3);
				matsGravure.add(alpha);

				Core.merge(matsGravure, mIntermediateMat);

				break;
			
			case DoodleCameraActivity.REDCLAY:
				
				Imgproc.Canny(mGraySubmat, mIntermediateMat, this.lookupParam(
						this.redclay, 0), this.lookupParam(this.redclay, 1));

				Imgproc.cvtColor(mIntermediateMat, mIntermediateMat,
						Imgproc.COLOR_GRAY2BGRA, 4);
				
				Core.transform(mIntermediateMat, mIntermediateMat, redclayKernel);
				
				break;
			
			case DoodleCameraActivity.BLUESCREEN:
				
				// Uses the redclay thresholds, so only the kernel differs from REDCLAY.
				Imgproc.Canny(mGraySubmat, mIntermediateMat, this.lookupParam(
						this.redclay, 0), this.lookupParam(this.redclay, 1));

				Imgproc.cvtColor(mIntermediateMat, mIntermediateMat,
						Imgproc.COLOR_GRAY2BGRA, 4);
				
				Core.transform(mIntermediateMat, mIntermediateMat, bluescreenKernel);
				
				break;
				
			// Leaves mIntermediateMat as the previous frame left it.
			default:

				break;

		}

		Bitmap bmp = Bitmap.createBitmap(this.getFrameWidth(),
				this.getFrameHeight(), Bitmap.Config.ARGB_8888);
		// The save flag is only consumed when conversion succeeds, so a failed frame keeps a
		// pending request for the next one.
		if (android.MatToBitmap(mIntermediateMat, bmp)) {
			
			if (takePicture) {
				takePicture(bmp);
				takePicture = false;
			}
			
		} else {
			bmp.recycle();
			bmp = null;
		}
        
		return bmp;
		
    }
	
	/**
	 * Row is the shared quality and column the parameter, e.g. fineliner at quality 3 gives 2 for
	 * index 0 and 9 for index 1; quality outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	private int lookupParam(int[][] param, int paramIndex) {

		return param[DoodleCameraActivity.quality][paramIndex];
	}
	
	/**
	 * Allocates fresh full-size channels on every call, all 255 except alpha at 150; each call
	 * replaces the previous references, and run() releases only the last set.
	 */
	private void initCannyChannels(Mat refObj) {

		this.blue = new Mat(refObj.rows(), refObj.cols(), CvType.CV_8UC1,
				new Scalar(255));
		this.red = new Mat(refObj.rows(), refObj.cols(), CvType.CV_8UC1,
				new Scalar(255));
		this.green = new Mat(refObj.rows(), refObj.cols(), CvType.CV_8UC1,
				new Scalar(255));
		this.alpha = new Mat(refObj.rows(), refObj.cols(), CvType.CV_8UC1,
				new Scalar(150));

		this.edgeChannel1 = new Mat(refObj.rows(), refObj.cols(),
				CvType.CV_8UC1, new Scalar(255));
		this.edgeChannel2 = new Mat(refObj.rows(), refObj.cols(),
				CvType.CV_8UC1, new Scalar(255));
		this.edgeChannel3 = new Mat(refObj.rows(), refObj.cols(),
				CvType.CV_8UC1, new Scalar(255));

	}

	
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
        // Only ACTION_DOWN toggles, so one tap flips the mode once; returning true consumes every
        // touch event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            
        	if (BLACK == viewMode) {
                viewMode = BLUE;
            } else {
                viewMode = BLACK;
            }
        }
        
        return true;
    }
    
    /**
     * Requests a save of the next processed frame; a second call before then keeps the request.
     */
    public void takePicture() {
    	
    	takePicture = true;
    }
    
    /**
     * Writes a JPEG at quality 100 under a random UUID name, so names do not collide in practice.
     * Returns without saving when storage is not mounted; on a write error the partial file is
     * deleted and a toast tells that the doodle was not saved.
     */
    private void takePicture(Bitmap bmp) {
		
		try {
			
			String state = Environment.getExternalStorageState();
		    // Checked again here because storage can be removed between the button press and the
		    // frame that saves.
		    if( Environment.MEDIA_MOUNTED.equals(state) ) {
		    	File doodleDirectory = new File("/sdcard/DoodleCamera/");
		    	doodleDirectory.mkdirs();
		    	
		    	String doodleName = UUID.randomUUID().toString();
		    	doodleName += ".jpg";
		    	
		    	File outputFile = new File(doodleDirectory, doodleName);
		    	FileOutputStream outStream = new FileOutputStream(outputFile);
		    	
		    	// Compresses fully into memory first, so a compression problem never leaves a
		    	// partly written file.
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		    	byte[] bt = baos.toByteArray(); 
		    	try {
		    		outStream.write(bt);
		    	} catch (IOException e) {
		    		outStream.close();
		    		outputFile.delete();
		    		throw e;
		    	}
		    	outStream.close();
		    	
		    	// Runs only after a successful write and close, so the media scanner sees the
		    	// complete file.
		    	scanFile(outputFile);
		    	
		    } else {
		    	return;
		    }
		    
		} catch (FileNotFoundException e) {
			Log.d("CAMERA", "Doodle not saved", e);
			showNotSaved();
		} catch (IOException e) {
			Log.d("CAMERA", "Doodle not saved", e);
			showNotSaved();
		}

    	
    }
    
    private void showNotSaved() {
    	
    	// post queues the toast on the view's UI thread message queue, so it can be requested from
    	// the thread that processes frames.
    	post(new Runnable() {
    		public void run() {
    			Toast toast = Toast.makeText(getContext(), "Doodle not saved! ", Toast.LENGTH_SHORT);
    			toast.show();
    		}
    	});
    }
    
    private void scanFile(File image) {
        
		// The instance initializer connects at construction; once the scan completes, the
		// connection is dropped.
		new MediaScannerConnection.MediaScannerConnectionClient() { 
			
			private MediaScannerConnection msc = null; 
			{ 
				msc = new MediaScannerConnection(mContext, this); 
				msc.connect(); 
			} 
			public void onMediaScannerConnected() { 
				msc.scanFile(image.getAbsolutePath(), null); 
			} 
			public void onScanCompleted(String path, Uri uri) { 
				msc.disconnect(); 
			} 
		};
    }
    
    @Override
    public void run() {
    	// Mats are freed only after super.run() returns, under the same lock surfaceChanged uses,
    	// so a reallocation cannot interleave with the release.
    	super.run();

    	synchronized (this) {
            // Explicitly deallocate Mats
            if (mYuv != null)
                mYuv.release();
            // Releasing the submat drops only its header; mYuv's release above already handles the
            // shared memory.
            if (mGraySubmat != null)
                mGraySubmat.release();
            if (mIntermediateMat != null)
                mIntermediateMat.release();
            if (blue != null)
                blue.release();
            if (red != null)
                red.release();
            if (green != null)
                green.release();
            if (alpha != null)
                alpha.release();
            if (edgeChannel1 != null)
                edgeChannel1.release();
            if (edgeChannel2 != null)
                edgeChannel2.release();
            if (edgeChannel3 != null)
                edgeChannel3.release();

            mYuv = null;
            mGraySubmat = null;
            mIntermediateMat = null;
        }
    }
}

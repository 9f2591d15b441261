package com.talsarex.android.majorforms.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.talsarex.android.majorforms.db.ProfileDatabase;
import com.talsarex.android.majorforms.sync.Local;
import com.talsarex.android.majorforms_1014.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Generic class to download images from a remote location and cache them
 * locally on a Android's SD-Card
 * 
 */
public class ImageManager {
	public static final String PHOTOS_DIRNAME = "photos";
	public static final String SERVER_DIRNAME = ".server";
	public static final String THUMBS_DIR_PREFIX = ".thumb_"; 

	private final Context   context;
	private Handler         handler;
	
	private ExecutorService singleThreadExecutor;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param createUICallbackThread
	 */
	public ImageManager(Context context, boolean createUICallbackThread) {
		// The Handler is bound to the thread that calls the constructor, so construct on the UI
		// thread when callbacks must reach views.
		this.context = context;
		
		// Create an Executor with a single thread.
		// so we can precisely control order of image downloading and cancelling
		singleThreadExecutor = Executors.newSingleThreadExecutor();

		// Create a handler if specified. It's a handler that runs on the UI
		// thread.
		if (createUICallbackThread) {
			// Set 'handler' to the handler instance of the current thread,
			// which is the UI thread.
			handler = new Handler();
		}
	}

    /**
     * Get the application's base cache dir 
     * @return File
     */
	public File getAppDir(){
	    // The base directory sits on external storage; every cache and photo path below is
	    // resolved under it.
	    File dir = Environment.getExternalStorageDirectory();
	    dir = new File(dir, context.getString(R.string.app_photo_sdcard_path));
	    return dir;
	}
	
	public File getPhotosDir(){
		return new File(getAppDir(), PHOTOS_DIRNAME);
	}
	
	public File newPhotoFile(Context context){
		return newFile(context, "jpg");
	}
	
	public File newVideoFile(Context context){
		return newFile(context, "3gp");
	}
	
	public File newFile(Context context, String ext){
		// mkdirs() may fail without an exception, so exists() is the check that storage is usable;
		// on failure the alert is shown and null is returned.
		File path = getPhotosDir();
		path.mkdirs();
		File ret = null;
		if( !path.exists() ) {
    		Util.showAlert(context, context.getString(R.string.please_insert_an_sd_card));
    	}else{
    		// Names have one-second resolution, so two calls in the same second return the same
    		// file, e.g. 2024-05-01-13-45-07.jpg.
    		ret = new File(path, new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()).toString() + "." + ext);
    	}
		return ret;
	}

	/**
	 * Return the local cached file path.
	 * 
	 * @param path source path that was passed to loadImage
	 * @param resize desired image size
	 * @return File the cached file, it may not exists yet
	 */
	private File getCachedFilePath(String path, Point resize){
		File fullPath = getAppDir();
		// Each thumbnail size gets its own directory, e.g. a 120x90 request lands in
		// .thumb_120x90/<path>, and a video path is renamed to .jpg because the thumbnail is
		// always a JPEG.
		if(resize != null){
			// create a thumbnail, result will be jpg
			if(!Util.isImage(path))
				path = Util.changeExtension(path, "jpg");
			fullPath = new File(fullPath, THUMBS_DIR_PREFIX + resize.x + "x" + resize.y);
		}else
			// original picture requested
			fullPath = new File(fullPath, SERVER_DIRNAME);

		// real path where the file is located/will be stored
		fullPath = new File(fullPath, path);
		return fullPath;
	}
	
	/**
	 * Return all directories that contains cached attachments
	 * 
	 * @return
	 */
	public List<File> getAttachmentRoots(){
		List<File> ret = new ArrayList<File>();		
		// listFiles() returns null when the directory is missing or unreadable; there are no
		// roots then.
		File[] dirs = getAppDir().listFiles();
		if (dirs != null)
		for(File dir : dirs){
			if(dir.isDirectory() && (dir.getName().equals(PHOTOS_DIRNAME) ||
									 dir.getName().equals(SERVER_DIRNAME) ||
									 dir.getName().startsWith(THUMBS_DIR_PREFIX)))
				ret.add(dir);
		}
		return ret;
	}
	
	/**
	 * Return all cached files located in a particular location recursively
	 * 
	 * @param attachmentRoot One of the directories that is returned by getAttachmentRoots()
	 * @param currentDir Root dir if necessary recursively
	 * @return
	 */
	public List<Pair<File,String>> getAttachments(File attachmentRoot, File currentDir){
		List<Pair<File,String>> ret = new ArrayList<Pair<File,String>>();
		for(File f : currentDir.listFiles()){
			if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")){
				ret.addAll(getAttachments(attachmentRoot, f));
			}else{
				// The second element is the path relative to the root and starts with the
				// separator, e.g. root /x/.server and file /x/.server/a/b.jpg give "/a/b.jpg".
				ret.add(new Pair<File,String>(f, f.getPath().substring(attachmentRoot.getPath().length())));
			}
		}
		return ret;
	}
	
	/**
	 * Return all cached files in the entire application
	 * 
	 * @return
	 */
	public List<Pair<File,String>> getAttachments(){
		List<File> roots = getAttachmentRoots();
		List<Pair<File,String>> ret = new ArrayList<Pair<File,String>>();
		for(File root : roots){
			ret.addAll(getAttachments(root, root));
		}
		return ret;
	}
	
	private boolean isOurFile(File f){
		// Accepts names with exactly 40 characters before the first dot, or names starting with
		// the timestamp format used by newFile.
		return f.getName().matches(".{40}\\..*") || f.getName().matches("\\d\\d\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d.*");
	}

	/**
	 * Meant to delete attachments that are not referenced anymore; currently does nothing.
	 * 
	 * @param pdb database connection that exists during the call
	 */
	public void deleteUnusedFiles(ProfileDatabase pdb){
	}
	
	private int deleteEmptyDirectories(File dir){
		int filesInDirectory = 0;
		// Returns the number of regular files found below dir; a directory is deleted only when
		// that count is zero, so empty subtrees go bottom-up in one pass.
		for(File f : dir.listFiles()){
			if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")){
				int cnt = deleteEmptyDirectories(f);
				filesInDirectory+=cnt;
			}else if(f.isFile())
				filesInDirectory++;
		}
		
		// delete() on a non-empty directory fails, so this is safe only because the count covers
		// every file below it.
		if(filesInDirectory==0)
			dir.delete();
		
		return filesInDirectory;
	}
	
	/**
	 * Interface to implement if you want the image download to be
	 * called back asynchronously.
	 * 
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, final String path, Object tag, Throwable error);
	}
	
	/**
	 * Return an image only if it exists in the local cache directory.
	 * 
	 * @param path image's relative or absolute path on the server
	 * @param dimensions the dimensions that we want to have - when null the original image size is used
	 * @param imageCallback callback function to invoke when the image has been downloaded
	 * @return the loaded image or null
	 */
	public Bitmap getImageIfExists(String path, Point dimensions, ImageCallback imageCallback){
		// Runs synchronously on the caller's thread and never downloads: loadSlow() is reached
		// only when the cached file already exists.
		Loader l = new Loader(path, null, dimensions, true, imageCallback);
		Bitmap bitmap = null;
		if(l.localFile.exists()){
			l.loadSlow();
			bitmap = l.bitmap;
		}
		return bitmap;
	}

	/**
	 * Downloads the image specified by 'path' to a temporary location on a
	 * background thread. When finished, the 'imageCallback' object is called
	 * back with the Bitmap and the local path.
	 * 
	 * The 'imageCallback' object must be an instance of type 'ImageCallback'.
	 * 
	 * @param path image's relative or absolute path on the server
	 * @param dimensions the dimensions that we want to have - when null the original image size is used
	 * @param imageCallback callback function to invoke when the image has been downloaded
	 * @return the Loader that was submitted
	 */
	public Loader loadImage(String path, Object tag, Point dimensions, boolean decodeBitmap, ImageCallback imageCallback) {
		Loader l = new Loader(path, tag, dimensions, decodeBitmap, imageCallback);
		try{
			// A rejected submit leaves the returned Loader unrun, so its callback is never
			// invoked.
			singleThreadExecutor.submit(l);
		}catch(RejectedExecutionException ex){
			// looks like the executor has been already shutdown
			// it's safe to ignore this exception
		}
		return l;
	}

	/**
	 * Stop loading images on background thread
	 */
	public void stopLoading(){
		// stop the old executor
		singleThreadExecutor.shutdownNow();
		// re-start the executor thread to load more images in the future
		singleThreadExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Helper class for loading a particular image asynchronously
	 *
	 */
	public class Loader implements Runnable {
		private final String           path;
		private final Object           tag;
		private final boolean          decodeBitmap;
		private final Point            resize;
		private final ImageCallback    callback;

		private File                   localFile;
		private Bitmap                 bitmap;
		private boolean                canceled;
		
		public Loader(String path, Object tag, Point dimensions, boolean decodeBitmap, ImageCallback imageCallback){
			this.path = path;
			this.tag  = tag;
			this.resize = dimensions;
			this.decodeBitmap = decodeBitmap;
			this.callback = imageCallback;

			localFile = getLocalPath(path, dimensions);
		}
		
		public void cancel(){
			canceled = true;
		}
		
		/**
		 * On failure the error callback is posted through handler, so a manager built without a UI
		 * callback thread throws NullPointerException here.
		 */
		public void loadSlow(){
			if(!localFile.exists()){
				// needs to download
				try {
					createCachedFile(path, resize, localFile);
				} catch (final Throwable e) {
					// The error is reported here, and the early return keeps run() from posting a
					// second, successful callback with a null bitmap.
					handler.post(new Runnable() {
						public void run() {
							if (callback != null)
								callback.imageLoaded(null, localFile.getPath(), tag, e);
						}
					});
					Log.e("Could not load image", "[" + path + "]=>[" + localFile + "]", e);
					return;
				}
			}
			
			if(decodeBitmap){
				// Decode Bitmap
				bitmap = bitmapFromLocalFile(localFile);
				// EXIF orientation is read from the cached file, which for thumbnails already had
				// its rotation applied before saving.
				bitmap = applyExif(localFile, bitmap);
			}
		}

		public void run() {
			if(!canceled){
				// load en postexecute in UI thread
				loadSlow();
				// The success callback is posted even when decodeBitmap is false, with a null
				// bitmap; callers then read the file from the path.
				handler.post(new Runnable() {
					public void run() {
						if (callback != null)
							callback.imageLoaded(bitmap, localFile.getPath(), tag, null);
					}
				});
			}
		}
	}
	
	/**
	 * 
	 * Calculates the new sizes to apply image resize which keeps the imageratio
	 * @param ow real width or horizontal
	 * @param oh real height or vertical
	 * @param newMaxWidth max horizontal target
	 * @param newMaxHeight max vertical target
	 * @return new sizes which does not exceed target sizes and which keeps imageratio
	 */
	public static PointF scale(float ow, float oh, float newMaxWidth, float newMaxHeight) {
		
		float newW, newH;
		
		//calculate new sises keeping the ratio
		if (ow / oh > newMaxWidth / newMaxHeight) {
			// real image is more landscape than the new one => set new width to target width
			newW = newMaxWidth;
			newH = (newW*oh)/ow;
		} else {
			newH = newMaxHeight;
			newW = (newH*ow)/oh;
		}
		return new PointF(newW, newH);
	}

	/**
	 * 
	 * Calculates the new sizes to apply image resize which keeps the imageratio
	 * @param source
	 * @param newMaxWidth max horizontal target
	 * @param newMaxHeight max vertical target
	 * @return real imagesize keeping ratio and not exceeding target height and whidth
	 */
	public static Bitmap scale(Bitmap source, int newMaxWidth, int newMaxHeight) {
		int newW, newH;

		float oh = source.getHeight();
		float ow = source.getWidth();
		//calculate new sises keeping the ratio
		if (ow / oh > (float)newMaxWidth / newMaxHeight) {
			// real image is more landscape than the new one => set new width to target width
			newW = newMaxWidth;
			// Integer arithmetic truncates: 1000x333 into 100x100 gives height 33. A very wide
			// source can yield 0, which createScaledBitmap rejects.
			newH = (newMaxWidth*source.getHeight())/source.getWidth() ;
		} else {
			newH = newMaxHeight;
			newW = (newMaxHeight*source.getWidth())/source.getHeight();
		}
		return Bitmap.createScaledBitmap(source, newW, newH, false);
	}
	
	/**
	 * Rotates a bitmap
	 * @param source
	 * @param angle angle in degrees to rotate
	 * @return
	 */
    public static Bitmap rotate(Bitmap source, int angle) {
 	    Matrix matrix = new Matrix();
 	    matrix.postRotate(angle);
 	    // With a non-identity matrix createBitmap always returns a new bitmap; the source is not
 	    // recycled.
 	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),matrix, true);
 	}
    
    /**
     * Rotates the background of the root view by 90 degrees when in landscape orientation
     * @param act
     */
    public static void setLandscapeRotatedBackground(Activity act){
		if(act.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			View v = act.findViewById(R.id.root);
			try{
				BitmapDrawable bd = (BitmapDrawable)v.getBackground();
				// The background must be a BitmapDrawable, otherwise the cast fails and is only
				// logged.
				v.setBackgroundDrawable(new BitmapDrawable(rotate(bd.getBitmap(), 90)));
			}catch(Exception ex){
				Log.e("", ex.getMessage(), ex);
			}
		}
    }
    
	public static Bitmap bitmapFromLocalFile(File f){
		final String path = f.getPath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);

		// Halve the decode until either side would drop below 1000: 4000x3000 stops at scale 2
		// (2000x1500) because 3000/4 is 750.
		final int REQUIRED_SIZE=1000;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale=1;
		while(true){
			if(width_tmp/scale<REQUIRED_SIZE || height_tmp/scale<REQUIRED_SIZE)
				break;
			scale*=2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize=scale;
		return BitmapFactory.decodeFile(path, o2);
	}
    
	public static Bitmap applyExif(File localFile, Bitmap bitmap){
		// consider exif
		try{
			ExifInterface exif = new ExifInterface(localFile.getPath());
			// Orientations other than the three rotations, including mirrored ones, leave the
			// bitmap as is.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	    	switch(orientation) {
	    		case ExifInterface.ORIENTATION_ROTATE_90:
			        bitmap = rotate(bitmap,90);
			        break;

			    case ExifInterface.ORIENTATION_ROTATE_180:
			        bitmap = rotate(bitmap,180);
			        break;

			    case ExifInterface.ORIENTATION_ROTATE_270:
			        bitmap = rotate(bitmap,270);
			        break;
	    	}
		}catch(IOException ex){
			Log.e("Exif Error", "Error", ex);
		}
		return bitmap;
	}

	private void bytesFromNetwork(String path, Point resize, File localFile) throws IOException{
		Uri uri;
		// Three URL shapes: the original file, a server thumbnail of an image, or for a video the
		// server's "_play.jpg" still image.
		if(resize==null){
			// original request
			uri = Uri.parse(Local.getAttachmentBaseUrl() + path);
		}else if(Util.isImage(path)){
			// thumbnail for image
			uri = Uri.parse(Local.getAttachmentThumbnailUrl() + "?width=" + resize.x + "&height=" + resize.y + "&image=" + path);
		}else{
			// thumbnail for video
			uri = Uri.parse(Local.getAttachmentThumbnailUrl() + "?width=" + resize.x + "&height=" + resize.y + "&image=" + Util.removeExtension(path)+ "_play.jpg");
		}

        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(uri.toString());
           
        HttpResponse response = httpclient.execute(httpGet);

        // Any other status writes nothing and is raised as an error.
        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        	throw new IOException("Download failed, HTTP response code " + response.getStatusLine().getStatusCode());
        else{
        	InputStream is = response.getEntity().getContent();
        	try{
	        	Util.inputStreamToFile(is, localFile);
	        	// An empty body is deleted so that a later exists() check does not treat it as a
	        	// cached file.
	        	if(localFile.length()==0)
	        		localFile.delete();
        	}catch(IOException ex){
        		localFile.delete();
        		throw ex;
        	}
        }
	}

    public File getLocalPath(String path, Point resize){
		// Absolute paths with no resize are used in place, so the file is never copied into the
		// cache.
		if(path.startsWith("/") && resize==null)
			return new File(path); // eg. local image
		else
			return getCachedFilePath(path, resize);
    }

    /**
     * Creates the cached file: a thumbnail for a local path, or a download from server storage otherwise
     * 
     * @param path the local or server path
     * @param resize the size requested, null for original
     * @param localFile local file that was generated with getLocalPath
     * @throws IOException
     */
    private void createCachedFile(String path, Point resize, File localFile) throws IOException{
		// local file does not exist, create one
		if(path.startsWith("/")){
			// eg local image -> perform a thumbnail
			File srcLocalFile = new File(path);
			
			// Load image from local file
			Bitmap bitmap = null;
			try{
				if(Util.isImage(path)){
					bitmap = bitmapFromLocalFile(srcLocalFile);
				}else{
					// else it's a video
					bitmap =ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				}
			}catch(Throwable ex){
				// this can fail if media file is not present or any other error happens
			}
			if(bitmap==null)
				throw new IOException("Could not make a thumbnail of " + path);
			// scale if any bitmap was constructed
			if(bitmap!=null){
				// zoom it to match size
				Bitmap scaled = scale(bitmap, resize.x, resize.y);
				// consider exif to set image to the correct rotation
				Bitmap rotated = applyExif(srcLocalFile, scaled);
				//	draw
				if(!Util.isImage(path)){
					// For videos draw a 'PLAY' icon in the middle of the thumbnail
					Canvas c = new Canvas(rotated);
					Bitmap play = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_play);
					c.drawBitmap(play,(rotated.getWidth()/2)-(play.getWidth()/2),(rotated.getHeight()/2)-(play.getHeight()/2),null);
					play.recycle();
				}
				ByteArrayOutputStream bos =new ByteArrayOutputStream();
				// TODO custom quality for each thumbnail
				rotated.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				// and save
				saveToCache(localFile, bos.toByteArray());
				// rotate() always returns a new bitmap, so both originals are recycled; when no
				// rotation applies rotated equals scaled and is recycled once.
				bitmap.recycle();
				scaled.recycle();
				if(rotated != scaled)
					rotated.recycle();
			}
		}else{
			// remote path -> perform download
			checkInsideAppDir(localFile);
			localFile.getParentFile().mkdirs();
			// receive file from server
			bytesFromNetwork(path, resize, localFile);
					
			// The stored file is ready to be converted into a Bitmap in the caller
		}
    }
    
    private void checkInsideAppDir(File f) throws IOException{
    	String base = getAppDir().getCanonicalPath();
    	String target = f.getCanonicalPath();
    	// Canonical paths resolve ".." and symlinks; the trailing separator stops a sibling
    	// directory with a prefixed name, e.g. /app2 against /app, from passing.
    	if(!target.startsWith(base + File.separator))
    		throw new IOException("Invalid attachment path: " + f);
    }
    
    private void saveToCache(File localFile, byte[] imageBytes) throws IOException{
    	checkInsideAppDir(localFile);
    	localFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(localFile);
		fos.write(imageBytes);
		fos.close();
    }
}

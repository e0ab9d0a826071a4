/*
 * Prepares a local photo file for use as an attachment: it reads the EXIF orientation, then
 * rewrites the file in place so it is upright. Unless the original is requested, it is also
 * downscaled and re-encoded as JPEG, and optionally a "_preview" thumbnail is written beside it.
 * The two public perform methods drive this chain and report to the delegate argument they
 * receive. The instance fields attachmentWidth and attachmentHeight are shared state: the rotate
 * or compress step writes them and the success callback reads them. Calls on one instance must
 * therefore not overlap, and a step that fails to set them leaves values from an earlier run.
 */
package collaboration.common;

import android.common.DensityUtils;
import android.common.ImageUtility;
import android.common.Utils.FileUtility;
import android.common.log.Logger;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import mimeno.common.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoOperation {

	private PhotoOperationDelegate delegate;
	
	/**
	 * Bounding box and JPEG quality 80 are used by perform; the footprint pair below goes with
	 * quality 50 in performFootprint.
	 */
	private static final int IMAGE_WIDTH= 720;
	private static final int IMAGE_HEIGHT = 1280;
	private static final int IMAGE_WIDTH_FOOTPRINT=480;
	private static final int IMAGE_HEIGHT_FOOTPRINT=800;
	
	public interface PhotoOperationDelegate {
		public void didFinishPhotoOperation(PhotoOperation operation, String newPath, int attachmentWidth, int attachmentHeight);
		
		public void didFailedPhotoOperation(PhotoOperation operation);
	}
	
	/**
	 * 获取屏幕宽度
	 */
	private int screenWidth = 0;
	/**
	 * 获取屏幕高度
	 */
	private int screenHeight = 0;
	
	/**
	 * Pixel size of the file as last rewritten or measured; passed unchanged to
	 * didFinishPhotoOperation.
	 */
	private int attachmentWidth = 0;
	private int attachmentHeight = 0;
	
	/**
	 * Screen size is captured once here and is only used as the sampling target in compressPhoto.
	 */
	public PhotoOperation(Context context) {
		screenWidth = DensityUtils.getScreenWidth(context);
		screenHeight = DensityUtils.getScreenHeight(context);
	}
	
	
	public void setDelegate(PhotoOperationDelegate delegate) {
		this.delegate = delegate;
	}
	
	
	/**
	 * Returns early with a failure for an empty path or a missing file; otherwise the file at
	 * filePath is modified in place, so the success callback always gets the input path back.
	 */
	public void perform(String filePath, boolean generateThumbnail, boolean isOriginal, PhotoOperationDelegate delegate) {
		if (TextUtils.isEmpty(filePath)) {
			delegate.didFailedPhotoOperation(this);
			return;
		}
		
		File file = new File(filePath);
		if (file.exists()==false) {
			delegate.didFailedPhotoOperation(this);
			return;
		}
		
		int degree = readPictureDegree(filePath);
		
		// isOriginal=true skips scaling but still applies the EXIF rotation; the return value is
		// ignored, so a failure in this step does not stop the success callback.
		rotateAndCompressionImage(filePath, degree, (isOriginal==false), IMAGE_WIDTH, IMAGE_HEIGHT, 80);
		
		String newPath = filePath;
		
		// A failed thumbnail reports the whole operation as failed even though the main file has
		// already been rewritten.
		if (generateThumbnail) {
			if (generateThumbnail(filePath)) {
				delegate.didFinishPhotoOperation(this, newPath, attachmentWidth, attachmentHeight);
			}else {
				delegate.didFailedPhotoOperation(this);
			}
		}else {
			delegate.didFinishPhotoOperation(this, newPath, attachmentWidth, attachmentHeight);
		}
	}
	
	/**
	 * Same flow as perform, but with the smaller 480x800 box and quality 50.
	 */
	public void performFootprint(String filePath, boolean generateThumbnail, boolean isOriginal, PhotoOperationDelegate delegate) {
		if (TextUtils.isEmpty(filePath)) {
			delegate.didFailedPhotoOperation(this);
			return;
		}
		
		File file = new File(filePath);
		if (file.exists()==false) {
			delegate.didFailedPhotoOperation(this);
			return;
		}
		
		int degree = readPictureDegree(filePath);
		
		rotateAndCompressionImage(filePath, degree, (isOriginal==false), IMAGE_WIDTH_FOOTPRINT, IMAGE_HEIGHT_FOOTPRINT, 50);
		
		String newPath = filePath;
		
		if (generateThumbnail) {
			if (generateThumbnail(filePath)) {
				delegate.didFinishPhotoOperation(this, newPath, attachmentWidth, attachmentHeight);
			}else {
				delegate.didFailedPhotoOperation(this);
			}
		}else {
			delegate.didFinishPhotoOperation(this, newPath, attachmentWidth, attachmentHeight);
		}
	}
	
	
	/**
	 * 采样压缩大小图片
	 * @param targetPath 保存在本地的图片路径
	 * @return
	 */
	private String compressPhoto(String targetPath) {
        
        //获取图片的宽高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so bitmap
        // is null after it.
        options.inJustDecodeBounds = true;
        
       Bitmap bitmap = BitmapFactory.decodeFile(targetPath, options);
        
        // Subsampling targets the screen size; the full decode then overwrites targetPath with the
        // JPEG at quality 80.
        options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(targetPath, options);

        if (null == bitmap) {
        	return null;
		}
        
        // 处理图片
        FileOutputStream out = null;
        try {
        	out = new FileOutputStream(targetPath);
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	        if (null != bitmap && !bitmap.isRecycled()) {
	        	bitmap.recycle();
	        	System.gc();
			}
		}
        // targetPath is returned even when opening the output stream failed; only a failed decode
        // yields null.
        return targetPath;
	}

	/**
	 * 计算压缩比例
	 * @param options
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        // Uses the larger rounded ratio so both sides come near the target; e.g. 4000 wide by 3000
        // high against 1080 by 1920 gives widthRatio 4 and heightRatio 2, so 4. Rounding can leave
        // a side slightly above target, e.g. a ratio of 1.4 rounds to 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > targetHeight || width > targetWidth) {
            final int heightRatio = Math.round((float) height / (float) targetHeight);
            final int widthRatio = Math.round((float) width / (float) targetWidth);
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }
	
	/**
	 * 获取预览缩略图
	 * @param curPath
	 * @return 是否成功生成预览缩略图
	 */
	private boolean generateThumbnail(String curPath) {

		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 该属性设置为true后，将只解析图片而不生产bitmap，这样避免了OOM问题
		Bitmap srcBitMap = BitmapFactory.decodeFile(curPath, newOpts);
		int srcBitMapWidth = newOpts.outWidth;
		int srcBitMapHeight = newOpts.outHeight;

		// A failed bounds decode reports 0 by 0; substituting a portraitSizeL square keeps the
		// scaling below from dividing by zero, and the full decode later still decides success.
		if (srcBitMapWidth == 0 || srcBitMapHeight == 0) {
			srcBitMapWidth = Constants.portraitSizeL;
			srcBitMapHeight = Constants.portraitSizeL;
		}
		// 检测宽高.若超过portraitSizeL则等比例缩放
		if (srcBitMapWidth > Constants.portraitSizeL || srcBitMapHeight > Constants.portraitSizeL) {
			// This shrinks the box to fit portraitSizeL while keeping the aspect ratio; for a
			// limit L, a 2000 by 1000 image becomes L by L/2.
			if (srcBitMapWidth > srcBitMapHeight) {
				srcBitMapHeight = (int) (Constants.portraitSizeL * 1.0 / srcBitMapWidth * srcBitMapHeight);
				srcBitMapWidth = Constants.portraitSizeL;
			}else {
				srcBitMapWidth = (int) (Constants.portraitSizeL * 1.0 / srcBitMapHeight * srcBitMapWidth);
				srcBitMapHeight = Constants.portraitSizeL;
			}
		}
		
		// The sample size compares the original outWidth and outHeight with that box, so the
		// thumbnail is only subsampled by an integer factor, not resized exactly to the box.
		newOpts.inSampleSize = calculateInSampleSize(newOpts, srcBitMapWidth, srcBitMapHeight);
		newOpts.inJustDecodeBounds = false;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(curPath, newOpts);
		} catch (OutOfMemoryError e) {
			Logger.error("", "PhotoOperation get thumbnail hava OOM error"); 
			return false;
		}
		if (bitmap == null) {
			return false;
		}

		// The preview lives next to the source under the same name plus "_preview" and is written
		// at full quality 100.
		String targetPath = curPath + "_preview";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(targetPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// srcBitMap comes from the bounds-only decode and is normally null; only bitmap holds
			// pixels.
			if (null != srcBitMap && !srcBitMap.isRecycled()) {
				srcBitMap.recycle();
				// 回收图片所占的内存
			}
			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
				// 回收图片所占的内存
			}
			System.gc(); // 提醒系统及时回收
		}
		return true;
	}
	
	
	/**
	 * 旋转和压缩图片
	 * @param filePath 保存在本地的图片路径
     * @param widthConstraint
     * @param heightConstraint
	 * @return
	 */
	private String rotateAndCompressionImage(String filePath, int degrees, boolean needCompression, int widthConstraint, int heightConstraint, int quality) {
		
		// A missing file returns an empty string without touching the size fields.
		if (FileUtility.fileExist(filePath) == false) {
    		return "";
    	}	
    		
		if (needCompression) {
			// If ImageUtility returns null, nothing is written and attachmentWidth and
			// attachmentHeight keep their earlier values.
			Bitmap bitmap = ImageUtility.getImageWithFilePathAndSize(filePath, widthConstraint, heightConstraint);
			
			if (null != bitmap) {
				try {
					Bitmap rotatedBitmap = null;
					// With zero degrees, the loaded bitmap is reused as is and must not be
					// recycled before it is compressed.
					if (degrees==0) {
						rotatedBitmap = bitmap;
					}else {
						Matrix matrix = new Matrix();
						matrix.postRotate(degrees);
						// A 90 or 270 degree rotation swaps width and height, so the size fields
						// are read from rotatedBitmap, not from the source.
						rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						
						//回收bitmap避免OOM
						bitmap.recycle();
						System.gc();
						
						// The source is already recycled here, so a null result leaves the file
						// unchanged.
						if (null == rotatedBitmap) {
							return filePath;
						}
					}
					
					attachmentWidth = rotatedBitmap.getWidth();
					attachmentHeight = rotatedBitmap.getHeight();
					
					// The scaled, upright image replaces the original file at the requested
					// quality.
					FileOutputStream out = new FileOutputStream(filePath);
					rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.close();
					
					rotatedBitmap.recycle();
					System.gc();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		else {
			// Without compression, a non-zero angle re-encodes the file at full size through
			// rotateImageWithDegree, which sets the size fields; a zero angle leaves the file
			// untouched and measures only its bounds.
			if (degrees!=0) {
				return rotateImageWithDegree(filePath, degrees);
			}		
			else {
				BitmapFactory.Options ops = new BitmapFactory.Options();
				ops.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, ops);  
				attachmentWidth = ops.outWidth;
				attachmentHeight = ops.outHeight;
			}
		}
			
		return filePath;
	}
	
	
	/**
	 * 旋转图片
	 */
	private String rotateImage(String filePath){
		// Decodes at full size, reads the orientation itself and rewrites the file at quality 100
		// after rotating.
		Bitmap bitmap = null;
		FileOutputStream out = null;
		try {
        	
        	BitmapFactory.Options ops = new BitmapFactory.Options();
        	ops.inSampleSize = 1;
        	ops.inJustDecodeBounds = false;
        	ops.inDither = true;
        	ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        	
        	bitmap = BitmapFactory.decodeFile(filePath, ops);
			
			
			int degrees = readPictureDegree(filePath);
			// readPictureDegree yields only 0, 90, 180 or 270, so a value above 0 means a rotation
			// is needed.
			if (degrees>0&&null!=bitmap) {
				bitmap = rotateBitmap(bitmap, degrees);
			}
			if (bitmap == null) {
				return filePath;
			}
			out = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			System.gc();
		}
		return filePath;
	}
	
	
	/**
	 * 按角度旋转图片
	 */
	private String rotateImageWithDegree(String filePath, int degrees) {	
		if (degrees==0) {
			return filePath;
		}
		
		Bitmap bitmap = null;
		FileOutputStream out = null;
		try {
			
			BitmapFactory.Options ops = new BitmapFactory.Options();
        	ops.inSampleSize = 1;
        	ops.inJustDecodeBounds = false;
        	ops.inDither = true;
        	ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        	
			bitmap = BitmapFactory.decodeFile(filePath, ops);  
			
			// The size fields are taken after rotation, so they reflect the dimensions that are
			// written.
			if (null!=bitmap) {
				bitmap = rotateBitmap(bitmap, degrees);
				
				attachmentWidth = bitmap.getWidth();
				attachmentHeight = bitmap.getHeight();
			}

			if (bitmap == null) {
				return filePath;
			}
			
			out = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Logger.error("", "PhotoOperation rotate image hava OOM error");
		} finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			System.gc();
		}
		return filePath;
	}
	
	
	/**
	 * Rotate the bitmap by the given angle. The source is recycled when a new bitmap is returned.
	 * @param bitmap
	 * @param degrees
	 * @return
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		// Bitmap.createBitmap may return the same instance, so the source is recycled only when a
		// new bitmap came back; otherwise the caller would get a recycled bitmap.
		if (bitmap == null) {
			return null;
		}
		
		//Initial size
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		Matrix mtx = new Matrix();
		mtx.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
	
	/**
	 * read the angle
	 * @param path
	 * @return
	 */
	private static int readPictureDegree(String path) {
		// Maps the EXIF orientation to clockwise degrees; a missing tag, mirrored orientations,
		// any other value, and an IOException all give 0.
		int degree=0;
		try {
			ExifInterface  exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree =90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree =180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree =270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}

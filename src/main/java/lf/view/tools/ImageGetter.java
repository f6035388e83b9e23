package lf.view.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnolin.control.Path;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Getting pictures: picking one from the gallery, taking a photo with the camera, and the bitmap
 * work around them (sampling, EXIF rotation, JPEG compression). The request codes are the ones the
 * callers' onActivityResult checks; CUT_IMAGE is the code callers use for CropImageActivity.
 */
public class ImageGetter
{
    /** 从相册选择图片 */
    public static final int REQUEST_IMAGE = 1;
    /** 裁剪图片 */
    public static final int CUT_IMAGE = 2;
    /** 拍照 */
    public static final int TYPE_IMAGE = 3;

    // Longest sides a compressed picture is sampled down to, about a phone screen.
    private static final int COMPRESS_WIDTH = 720;
    private static final int COMPRESS_HEIGHT = 1280;

    /**
     * 从相册选择图片: the picked picture's Uri comes back in the result's data, under REQUEST_IMAGE.
     */
    public static void getImageFromAlbums(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * 拍照: the camera writes the photo to path (its folders are made first); the result comes
     * back under TYPE_IMAGE.
     */
    public static void takeImage(Activity activity, String path)
    {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, TYPE_IMAGE);
    }

    /**
     * A file name from the current time, e.g. IMG_20160512_093015.jpg.
     */
    public static String getPhotoFileName()
    {
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.CHINA);
        return format.format(new Date()) + ".jpg";
    }

    /**
     * Largest power of two that keeps the decoded picture at least reqWidth x reqHeight, for
     * options filled by a bounds-only decode. Example: 4000x3000 for 240x380 gives 4 (1000x750).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth)
        {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 读取图片的旋转角度 from its EXIF orientation: 0, 90, 180 or 270.
     */
    public static int readPictureDegree(String path)
    {
        int degree = 0;
        try
        {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 旋转图片 clockwise by degree; the source is returned when it is null or degree is 0.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degree)
    {
        if (bitmap == null || degree == 0)
        {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 压缩图片: decodes the picture sampled down to about screen size, turns it upright from its
     * EXIF orientation and writes it as a JPEG at quality (0-100) to a new file in the cache
     * folder. Returns the new file's path, or the given path when the file is not a picture or
     * cannot be written.
     *
     * @throws FileNotFoundException when there is no file at path
     */
    public static String compressImage(String path, int quality) throws FileNotFoundException
    {
        File source = new File(path);
        if (!source.exists())
        {
            throw new FileNotFoundException(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, COMPRESS_WIDTH, COMPRESS_HEIGHT);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
        {
            return path;
        }
        bitmap = rotateBitmap(bitmap, readPictureDegree(path));

        File dir = new File(Path.getCachePath());
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0)
        {
            name = name.substring(0, dot);
        }
        File out = new File(dir, "compress_" + name + ".jpg");
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            return out.getAbsolutePath();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return path;
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}

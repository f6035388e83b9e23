/*
 * Shows each file of one assets folder as a full-size gallery page and reports every newly
 * selected position to a handler. init must be called before any selection happens, because it
 * stores the handler the selection listener posts to and installs the adapter that decodes each
 * page's bitmap on demand. A fling is turned into a one-step key move, so a swipe advances one
 * page.
 */
package lf.view.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetsGallery extends Gallery
{
    private Handler mHandler;

    public AssetsGallery(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnItemSelectedListener(mOnItemSelectedListener);
    }

    private OnItemSelectedListener mOnItemSelectedListener = new OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The position travels in the message's data bundle under the key "index", which the
            // handler has to read.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("index", position);
            msg.setData(b);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };

    public void init(String pathName, Handler handler)
    {
        mHandler = handler;
        try
        {
            // Names come back relative to the folder, so each gets the folder and separator
            // prefixed; e.g. "imgs" and "a.png" become "imgs/a.png", a path AssetManager.open
            // accepts.
            String[] data = getContext().getAssets().list(pathName);
            for(int i = 0; i < data.length; i++)
            {
                data[i] = pathName + File.separator + data[i];
            }
            setAdapter(new MyAdapter(getContext(), data));
        }
        catch (IOException e)
        {
            // If listing throws, no adapter is set and only a toast appears.
            Toast.makeText(getContext(), "not found floder!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A fling faster than 10 px/s either way becomes one D-pad step, with negative velocity
        // moving to the next item; slower flings keep the default handling.
        if(velocityX < -10)
        {
            return super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        else if(velocityX > 10)
        {
            return super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    class MyAdapter extends ArrayAdapter<String>
    {
        private String[] mData;

        public MyAdapter(Context context, String[] data)
        {
            super(context, 0, data);
            mData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new ImageView is made and the bitmap decoded again on every call; convertView is
            // never reused.
            final Context c = getContext();
            ImageView imageView = new ImageView(c);
            Bitmap image = getBitmapFromAssets(getContext(), mData[position]);
            imageView.setImageBitmap(image);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // FIT_XY stretches the bitmap to fill the page without keeping its aspect ratio.
            LayoutParams param = new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            imageView.setLayoutParams(param);
            return imageView;
        }

        @Override
        public final int getCount()
        {
            return mData.length;
        }

        @Override
        public final String getItem(int position)
        {
            return mData[position];
        }

        @Override
        public final long getItemId(int position)
        {
            return position;
        }
    }

    /**
     * When opening the asset throws, the trace is printed and null is returned; the stream is
     * closed even if decoding throws.
     */
    public static Bitmap getBitmapFromAssets(Context c, String fileName)
    {
        Bitmap image = null;
        AssetManager am = c.getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            try
            {
                image = BitmapFactory.decodeStream(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return image;
    }
}

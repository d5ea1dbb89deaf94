/*
 * Shows one card image in a pager page, scaled to the page container. A page is built either from
 * a file path, which is kept in the fragment arguments and read back in onCreateView, or from a
 * bitmap held only in fields. After the activity is created, a layout listener waits until the
 * container has a non-zero height. It then starts ReadImageTask on the thread pool, which loads
 * the file at the container's width and height (or returns the given bitmap) and sets the result
 * on the CardImage view on the main thread.
 */
package com.zenvetia.cardviewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.chinese.lite.R;

public class PageFragment extends Fragment {

    private String mPath = null;
    private CardImage mCardImage = null;
    private ViewGroup mContainer;

    private Bitmap mBitmap;
    private boolean mIsBitmap = false;

    /**
     * The path is held in this field and in the fragment arguments.
     */
    public static PageFragment newInstance(String path) {
        PageFragment pathPages = new PageFragment();
        pathPages.mPath = path;
        Bundle args = new Bundle();
        // onCreateView reads this "path" argument back, so the value is still there when the
        // fragment is rebuilt from its arguments.
        args.putString("path", path);
        pathPages.setArguments(args);
        return pathPages;
    }

    public static PageFragment newInstance(Bitmap aBitmap) {

        if (aBitmap != null){
            Log.d("20160215devLog", "aBitmap = null");
        }else{
            Log.d("20160215devLog", "aBitmap = null");
        }

        // No arguments are set here, so the bitmap and its flag exist only in this instance's
        // fields.
        PageFragment bitmapPages = new PageFragment();
        bitmapPages.setImageBitmap(aBitmap);

        return bitmapPages;
    }

    public void setImageBitmap(Bitmap aBitmap){
        mBitmap = aBitmap;
        // Once the flag is set, ReadImageTask returns mBitmap as it is and never loads from mPath.
        mIsBitmap = true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            mPath = getArguments().getString("path");
        }

        // Kept so onActivityCreated can read its size; the view inflated below uses a null root
        // and is not attached to it here.
        mContainer = container;

        View myView = inflater.inflate(R.layout.pages_view_adapter_items_layout, null);
        mCardImage = myView.findViewById(R.id.ImageView_pages_view);

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Layout can run several times before the container is measured. The listener
                // stays until the height is above zero, then removes itself so the task starts
                // only once.
                if (mContainer.getHeight() > 0){
                    ViewTreeObserver obs = mContainer.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);

                    // The task reads the width and height in its constructor, so it gets the size
                    // that layout has just produced.
                    new ReadImageTask(mCardImage, mContainer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Inner, non-static class that reads the fragment's mPath, mIsBitmap and mBitmap directly,
     * while its own mCardImage and mContainer fields shadow the fragment's.
     */
    private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {

        private CardImage mCardImage;
        private ViewGroup mContainer;
        private int mWidth = 0;
        private int mHeight = 0;

        public ReadImageTask(CardImage aCardImage, ViewGroup aContainer){
            mCardImage = aCardImage;
            mContainer = aContainer;
            mWidth = aContainer.getWidth();
            // mContainer was assigned just above, so both sizes come from the same container.
            mHeight = mContainer.getHeight();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {

            Bitmap bitmap;

            if (mPath != null){
                Log.d("20160215devLog", "mPath: " + mPath);
            }else{
                Log.d("20160215devLog", "mPath = null");
            }

            if (mIsBitmap) {
                return mBitmap;
            }

            // Decodes the file for the container size; for example, a 1080 by 600 container passes
            // 1080 and 600.
            bitmap = BitmapUtils.loadBitmapForLayout(mPath, mWidth, mHeight);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the view can be updated here.
            mCardImage.setCardImage(result);
            mCardImage.setComponentControl(mCardImage);
        }
    }
}

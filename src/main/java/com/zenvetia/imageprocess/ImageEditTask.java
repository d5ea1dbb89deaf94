/*
 * Runs one image edit off the main thread and reports the outcome to a Handler. The constructor
 * copies the photo's color path and pending angle, the corner rect, the binary output path and the
 * light flag. doInBackground picks one private routine by IPType; each loads JPEG bytes, processes
 * them through ImageProcessingLib or the native SDKs, applies the pending rotation, and writes the
 * result as JPEG over an existing file. The routines set mbSuccess on the worker thread, and
 * onPostExecute reads it to pick the finish or fail message. A rotation that is written zeroes
 * mPhotoInfo.mAngle, so the same angle is not applied again later.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageEditTask extends AsyncTask<Long, Integer, Long> {
    private String mFilePath;
    private Handler mMessageHandler = null;
    /**
     * Selects the routine run in doInBackground; NONE reports success without touching any file.
     */
    public enum IPType {
        LIGHT,
        CLIP,
        ROTATE,
        LIGHT_AND_CLIP,
        NONE
    };

    /**
     * Holds the JPEG bytes most recently loaded, which are handed to the native and library calls.
     */
    private byte[] mRawImage = null;
    private Bitmap mOutputBitmap;
    /**
     * The only outcome onPostExecute reads; it is written on the worker thread and read on the UI
     * thread once the task completes.
     */
    private boolean mbSuccess = false;
    /**
     * Copied from mPhotoInfo at construction, so zeroing mPhotoInfo.mAngle later does not change
     * the angle this task applies.
     */
    private int mAngle = 0;

    private IPType mIPType = IPType.LIGHT;
    private PhotoInfo mPhotoInfo;
    /**
     * Eight corner values for CLIP and LIGHT_AND_CLIP; LIGHT_AND_CLIP copies it into an int[8], so
     * it must be non-null there, and a shorter array leaves the remaining entries zero.
     */
    private float[] mRect;
    /**
     * 100 is the highest quality Bitmap.compress accepts.
     */
    private int mDefaultJpgQulity;
    private String mOutBinaryPath;
    private boolean mIsLight;

    /**
     * aPhotoInfo must be non-null, because its mColorPath and mAngle are read here.
     */
    public ImageEditTask(IPType aIPType, PhotoInfo aPhotoInfo, float[] aRect, Handler aHandler, String aOutBinaryPath,
                         boolean aIsLight) {

        mPhotoInfo = aPhotoInfo;
        mFilePath = aPhotoInfo.mColorPath;
        mIPType = aIPType;
        mRect = aRect;
        mMessageHandler = aHandler;
        mAngle = mPhotoInfo.mAngle;
        mOutBinaryPath = aOutBinaryPath;
        mIsLight = aIsLight;
        mDefaultJpgQulity = 100;
    }


    /**
     * Most branches return 0 on success and 1 on failure, but only mbSuccess decides which message
     * is sent.
     */
    @Override
    protected Long doInBackground(Long... arg0) {
        // NONE falls through to success; rotate() reports its result in mbSuccess.
        switch (mIPType) {
            case CLIP:
                return clip(mRect);
            case LIGHT:
                return light();
            case ROTATE:
                // Preset to true so that a zero angle, or a step that returns before writing,
                // counts as success.
                mbSuccess = true;
                rotate();
                return mbSuccess ? 0L : 1L;
            case LIGHT_AND_CLIP:
                return autoClipAndLight(mOutBinaryPath, mIsLight);
        }
        mbSuccess = true;
        return 0L;
    }


    /**
     * Rotates four images by mAngle: the bright image, two JPEGs derived from the base name, and
     * finally the color file; it does nothing when the angle is zero or the bright file is
     * missing.
     */
    private void rotate() {
        if (mAngle != 0)
        {

            File lFile = new File(mPhotoInfo.mBrightPath);
            if(lFile.exists()) {

                String lFilePath = mPhotoInfo.mBrightPath;
                boolean lIsSuccess = false;

                OutputStream lOutput = null;
                Bitmap lOriginBitmap = PPUtility.loadBitmap(lFilePath, 1);
                Bitmap lOutBitmap = null;
                if (lOriginBitmap != null) {
                    lOutBitmap = ImageProcessingLib.rotateImage(lOriginBitmap, mAngle);
                    if (lOutBitmap != null) {
                        try {
                            File lOutputFile = new File(mPhotoInfo.mBrightPath);
                            // Writes only over a file that already exists; a missing file leaves
                            // lIsSuccess false.
                            if (lOutputFile.exists()) {
                                lOutput = new FileOutputStream(lOutputFile);
                                lOutBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, lOutput);
                                lOutput.close();
                                lOriginBitmap.recycle();
                                lOutBitmap.recycle();
                                lIsSuccess = true;
                            }
                        } catch (Exception e) {
                            if (lOutput != null) {
                                try {
                                    lOutput.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (lOriginBitmap != null) {
                                lOriginBitmap.recycle();
                            }
                            if (lOutBitmap != null) {
                                lOutBitmap.recycle();
                            }
                            e.printStackTrace();
                        }
                    }
                }
                // Any failure on the bright image clears mbSuccess and frees whatever was
                // allocated, skipping the remaining files.
                if (!lIsSuccess) {
                    mbSuccess = false;
                    if (lOriginBitmap != null) {
                        lOriginBitmap.recycle();
                    }
                    if (lOutBitmap != null) {
                        lOutBitmap.recycle();
                    }
                    if (lOutput != null) {
                        try {
                            lOutput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    lOriginBitmap.recycle();

                    // Everything before the first "_copy" is the base name; for "/a/img_copy.jpg"
                    // the base becomes "/a/img", giving "/a/img.jpg", and a path without "_copy"
                    // is used whole, with ".jpg" appended.
                    String[] lStringTmp = mFilePath.split("_copy");
                    byte[] lImageBuffer = ImageProcessingLib.getJpegBuffer(lStringTmp[0] + ".jpg");
                    mRawImage = lImageBuffer;

                    if (lImageBuffer != null) {
                        // The target path is passed as bytes in the platform default charset.
                        JNISDK.JpegBufferRotation(mRawImage, mAngle, (lStringTmp[0] + ".jpg").getBytes());

                        lImageBuffer = ImageProcessingLib.getJpegBuffer(lStringTmp[0] + "_tmp_for_image_process.jpg");
                        mRawImage = lImageBuffer;

                        if (lImageBuffer != null) {
                            JNISDK.JpegBufferRotation(mRawImage, mAngle, (lStringTmp[0] + "_tmp_for_image_process.jpg").getBytes());


                            // Cleared once both derived JPEGs have been handed to the native
                            // rotation, even if rotating the color file fails afterwards.
                            mPhotoInfo.mAngle = 0;


                            Bitmap lInput = PPUtility.loadBitmap(mFilePath, 1);
                            boolean lSuccess = false;
                            if (lInput != null) {
                                mOutputBitmap = ImageProcessingLib.rotateImage(lInput, mAngle);
                                lInput.recycle();
                                if (mOutputBitmap != null) {
                                    try {
                                        mPhotoInfo.mAngle = 0;

                                        File lFile1 = new File(mFilePath);
                                        if (lFile1.exists()) {
                                            lOutput = new FileOutputStream(lFile1);
                                            mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, lOutput);
                                            lOutput.close();
                                            mOutputBitmap.recycle();
                                            lSuccess = true;
                                        }
                                    } catch (Exception e) {
                                        if (lOutput != null) {
                                            try {
                                                lOutput.close();
                                            } catch (IOException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        if (mOutputBitmap != null) {
                                            mOutputBitmap.recycle();
                                        }
                                        e.printStackTrace();
                                    }
                                }
                                if (!lSuccess) {
                                    if ((mOutputBitmap != null) && (!mOutputBitmap.isRecycled())) {
                                        mOutputBitmap.recycle();
                                    }
                                    if (lOutput != null) {
                                        try {
                                            lOutput.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }
                            // The final outcome is the color file's result; if either derived
                            // buffer could not be loaded, this line is skipped and mbSuccess keeps
                            // its value.
                            mbSuccess = lSuccess;
                        }
                    }
                }
            }

        }
    }

    /**
     * Crops mFilePath to four corners, either auto-detected when aRect is null or taken from
     * aRect, then rotates the crop and writes it back over the same file; the outcome is carried
     * by mbSuccess.
     */
    private long clip(float[] aRect) {

        String lFilePath = mFilePath;
        byte[] lTmpBuffer = ImageProcessingLib.getJpegBuffer(lFilePath);
        mRawImage = lTmpBuffer;
        if (lTmpBuffer == null)
            return 1;

        OutputStream lOutput = null;
        Bitmap lOutputBitmap = null;
        // Left all zero unless the native detection fills it.
        int[] lRectLine = new int[8];

        if ((aRect == null) && (mRawImage != null)) {
            // No rect given: detect the four corner points automatically.
            JNISDK_ENHANCE.HoughTrans_Color(mRawImage, 1, lRectLine);
        }
        if (mRawImage != null) {
            float[] lFloat;
            if (aRect == null) {
                lFloat = new float[8];
                // clipImage takes floats, so the detected integer corners are widened one by one.
                for (int i = 0; i < 8; i++) {
                    lFloat[i] = (float) lRectLine[i];
                }
                lOutputBitmap = ImageProcessingLib.clipImage(mRawImage, lFloat, lFilePath);
                mOutputBitmap = lOutputBitmap;
            } else {
                lOutputBitmap = ImageProcessingLib.clipImage(mRawImage, aRect, lFilePath);
                mOutputBitmap = lOutputBitmap;
            }
            if (lOutputBitmap == null)
                return 1;

            // When rotation fails, the crop is written unrotated and mPhotoInfo.mAngle keeps its
            // value.
            if (mAngle != 0) {

                Bitmap lRotateBitmap = ImageProcessingLib.rotateImage(lOutputBitmap, mAngle);
                if (lRotateBitmap != null) {
                    mOutputBitmap.recycle();
                    mOutputBitmap = lRotateBitmap;

                    mPhotoInfo.mAngle = 0;
                }
            }
            try {
                File lFileFS = null;
                lFileFS = new File(lFilePath);
                // With no file to overwrite, the bitmap is freed and mbSuccess stays false.
                if (lFileFS.exists()) {
                    lOutput = new FileOutputStream(lFileFS);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, lOutput);
                    lOutput.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                } else {
                    mOutputBitmap.recycle();
                }
            } catch (Exception e) {
                if (lOutput != null) {
                    try {
                        lOutput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * Enhances the color image, rotates it, and writes it to mPhotoInfo.mColorPath, the same path
     * as mFilePath; it returns 0 only after the file has been written.
     */
    private long light() {

        byte[] lImageBuffer = null;
        String lFilePath = mFilePath;
        boolean lIsSuccess = false;
        OutputStream lOutput = null;

        lImageBuffer = ImageProcessingLib.getJpegBuffer(lFilePath);
        if (lImageBuffer != null) {
            mRawImage = lImageBuffer;
            mOutputBitmap = ImageProcessingLib
                    .lightImage(mRawImage, mPhotoInfo.mColorPath);
            if (mOutputBitmap == null)
                return 1;
            if (mAngle != 0) {
                if (mOutputBitmap == null)
                    return 1;
                Bitmap lRotateBitmap = ImageProcessingLib.rotateImage(
                        mOutputBitmap, mAngle);
                // Unlike clip, a failed rotation here aborts the whole edit instead of writing the
                // unrotated image.
                if (lRotateBitmap == null) {
                    mOutputBitmap.recycle();
                    return 1;
                }
                mOutputBitmap.recycle();
                mOutputBitmap = lRotateBitmap;

                mPhotoInfo.mAngle = 0;
            }
            try {
                File lFileFS = new File(mPhotoInfo.mColorPath);
                // A missing file leaves mbSuccess false, so the check below returns 1.
                if (lFileFS.exists()) {
                    lOutput = new FileOutputStream(lFileFS);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, lOutput);
                    lOutput.close();
                    mOutputBitmap.recycle();
                    mbSuccess = true;
                }
            } catch (Exception e) {
                if (lOutput != null) {
                    try {
                        lOutput.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // The isRecycled check avoids recycling a bitmap that has already been freed.
                if ((mOutputBitmap != null) && (!mOutputBitmap.isRecycled())) {
                    mOutputBitmap.recycle();
                }
                e.printStackTrace();
                mbSuccess = false;
                return 1;
            }
            lIsSuccess = mbSuccess;
            if (!lIsSuccess)
                return 1;
        } else {
            mbSuccess = false;
            return 1;
        }
        return 0;
    }

    /**
     * Hands the corners and paths to ImageProcessingLib.clipAndLight, which does the crop and the
     * optional lighting in one call; aIsLight is passed through unchanged.
     */
    private long autoClipAndLight(String aOutBinaryPath, boolean aIsLight) {
        String lFilePath = mFilePath;
        mRawImage = ImageProcessingLib.getJpegBuffer(lFilePath);
        int[] lRect = new int[8];
        if (mRawImage == null) {
            mbSuccess = false;
            return 1;
        }

        for (int i = 0; i < mRect.length; i++) {
            // The cast truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
            lRect[i] = (int) mRect[i];
        }
        int lResult = ImageProcessingLib.clipAndLight(mRawImage, lRect, lFilePath, aOutBinaryPath, aIsLight);
        // Any non-negative result counts as success, for example 0; only a negative value is a
        // failure.
        if (lResult >= 0)
            mbSuccess = true;
        else {
            mbSuccess = false;
            return 1;
        }
        return 0;
    }

    /**
     * Runs on the UI thread; with a null handler the outcome is dropped, and result is not
     * consulted.
     */
    @Override
    protected void onPostExecute(Long result) {
        if (mMessageHandler != null) {
            if (mbSuccess)
                mMessageHandler.sendEmptyMessage(R.id.image_processing_finish);
            else
                mMessageHandler.sendEmptyMessage(R.id.image_processing_fail);
        }
    }

}

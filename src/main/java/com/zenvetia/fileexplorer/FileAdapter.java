/*
 * Backs a file-browser list: each fileItem in the caller's list becomes a row with an icon, name,
 * date, parent path, check box and a selection-order number. The order number is the item's
 * position in the chosen-path list. Image rows show a loading icon until a background
 * ReadImageTask decodes a 50x50 thumbnail. The thumbnail is kept in a per-position Bitmap cache
 * that getView rebuilds whenever the list size changes. The check-list methods write setCheck
 * straight into the list shared with the caller. Row visibility also depends on static flags in
 * FileExplorerMainActivity.
 */
package com.zenvetia.fileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.fileexplorer.FileExplorerMainActivity.chooseFilePath;
import com.zenvetia.fileexplorer.FileExplorerMainActivity.fileItem;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holder of the row most recently bound by getView; setShowClickBox acts on this row.
	 */
	private ViewTag mViewTag;
	private LayoutInflater mInflater;
	private ArrayList<fileItem> mFileItemArraylist;
	private ArrayList<chooseFilePath> mChooseFilePathArray;
	/**
	 * Thumbnail cache indexed by list position; a null slot means no thumbnail has been decoded
	 * yet.
	 */
	private Bitmap mBitmap[] = null;
	private Bitmap mLoadingIcon;
	private Handler mHandlerShowPic;
	private Message msg;
	private boolean mDynamicTextSize;
    /**
     * Pending thumbnail tasks, each paired with its position, so tasks bound to a recycled
     * ImageView can be cancelled.
     */
    private ArrayList<FERecordTask> mTasks;
    private int mAdapterLayout;

	public FileAdapter(Context context, ArrayList<fileItem> objects, Handler handler, ArrayList<chooseFilePath> filePath, int orientation, int adapterLayout,
					   boolean dynamicTextSize) {
		super();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mFileItemArraylist = objects;
		mHandlerShowPic = handler;
		mChooseFilePathArray = filePath;
		mDynamicTextSize = dynamicTextSize;
        // A layout id of 0 selects the default row layout.
        if(adapterLayout!=0){
            mAdapterLayout=adapterLayout;
        }else{
            mAdapterLayout=R.layout.file_adapter_layout;
        }
        mTasks = new ArrayList<FERecordTask>();
        // Decoded once here and shared by every image row while its thumbnail loads.
        mLoadingIcon = BitmapFactory.decodeResource(context.getResources(), FileExplorerMainActivity.mGlobalJpgBackgroundDrawable);
	}

	@Override
	public int getCount() {
		return mFileItemArraylist.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item's date text, not the fileItem itself.
		return mFileItemArraylist.get(position).date;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Cache slots are tied to positions, so any change in list size recycles every cached
		// bitmap and starts a fresh all-null array of the new size.
		if (mBitmap == null || (mBitmap.length != mFileItemArraylist.size())) {
			if (mBitmap != null) {
				for (int i = 0; i < mBitmap.length; i++) {
					if (mBitmap[i] != null) {
						mBitmap[i].recycle();
						mBitmap[i] = null;
					}
				}
				mBitmap = null;
			}

			mBitmap = new Bitmap[mFileItemArraylist.size()];
			for (int i = 0; i < mBitmap.length; i++) {
				mBitmap[i] = null;
			}
		}

		if (convertView == null) {
			convertView = mInflater.inflate(mAdapterLayout, null);
			mViewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_show_pic),
					(TextView) convertView.findViewById(R.id.textView_file_name),
					(TextView) convertView.findViewById(R.id.textView_file_date),
					(CheckBox) convertView.findViewById(R.id.checkBox),
					(TextView) convertView.findViewById(R.id.textView_select_count),
					(TextView) convertView.findViewById(R.id.textView_forShowPath),
					(RelativeLayout)convertView.findViewById(R.id.relativeLayout_adapter));
			convertView.setTag(mViewTag);
		} else {
			mViewTag = (ViewTag) convertView.getTag();
		}
		// for show number
		mViewTag.check.setClickable(false);
		// The loop runs downward, so the last match kept is the lowest index, i.e. the path's
		// first occurrence in the chosen list. -1 means the item is not chosen.
		int orderNumber = -1;
		for (int i = mChooseFilePathArray.size() - 1; i >= 0; i--) {
			if (mFileItemArraylist.get(position).path
					.equals(mChooseFilePathArray.get(i).usr_choosePath)) {
				orderNumber = i;
			}
		}

		if (!mDynamicTextSize) {
			mViewTag.fileorder.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.filexeplorer_listview_order_size));
			mViewTag.filename.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_name_size));
			mViewTag.filedate.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_date_size));
			mViewTag.showpath.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_path_size));
		}
		
		// Shown 1-based: with a limit of 10, index 9 shows "10" in the normal colour, while index
		// 10 shows "11" in the over-limit colour.
		if (orderNumber < 0) {
			mViewTag.fileorder.setVisibility(View.INVISIBLE);
		} else if (FileExplorerMainActivity.mHasCheckAllLimit
				&& FileExplorerMainActivity.mInternalFileNumberMaxCount > orderNumber) {
			mViewTag.fileorder.setText(orderNumber + 1 + "");
			mViewTag.fileorder.setTextColor(mContext.getResources()
					.getColor(R.color.fileexplorer_order_color));
			mViewTag.fileorder.setVisibility(View.VISIBLE);
		} else if (FileExplorerMainActivity.mHasCheckAllLimit
				&& FileExplorerMainActivity.mInternalFileNumberMaxCount <= orderNumber) {
			mViewTag.fileorder.setText(orderNumber + 1 + "");
			mViewTag.fileorder.setTextColor(mContext.getResources()
					.getColor(R.color.fileexplorer_order_over_color));
			mViewTag.fileorder.setVisibility(View.VISIBLE);
		} else if (!FileExplorerMainActivity.mHasCheckAllLimit) {
			mViewTag.fileorder.setText(orderNumber + 1 + "");
			mViewTag.fileorder.setTextColor(mContext.getResources()
					.getColor(R.color.fileexplorer_order_color));
			mViewTag.fileorder.setVisibility(View.VISIBLE);
		}

		mViewTag.iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				msg = new Message();
				msg.what = R.id.show_internal_pic;
				// The position is read from the tag at click time, so the listener sees the tag
				// set just below even on recycled rows.
				msg.arg1 = (Integer) v.getTag();
				mHandlerShowPic.sendMessage(msg);
			}
		});

		mViewTag.check.setTag(position);
		mViewTag.iv.setTag(position);
		mViewTag.check.setFocusable(false);

		setShowClickBox(FileExplorerMainActivity.mChooseMode);
		
		mViewTag.showpath.setVisibility(View.INVISIBLE);
		// A recycled ImageView may still have a thumbnail task running for its old position;
		// cancelling it stops that task from drawing into this row.
		removeUnUsedTask(mViewTag.iv);

		if (mFileItemArraylist.get(position).type.equals("dir")) {
			mViewTag.iv.setImageResource(FileExplorerMainActivity.mGlobalDirIconDrawable);
			mViewTag.check.setVisibility(View.GONE);
		} else if (mFileItemArraylist.get(position).type.equals("file")) {
			// Keeps the directory part with its trailing slash, e.g. "/sdcard/DCIM/a.jpg" becomes
			// "/sdcard/DCIM/". A path without "/" is shown whole.
			String shortFilePath = mFileItemArraylist.get(position).path;
			int index = mFileItemArraylist.get(position).path.lastIndexOf("/");
			if (index != -1) {
				shortFilePath = mFileItemArraylist.get(position).path.substring(0, index + 1);
			}
			
			mViewTag.showpath.setText(shortFilePath);
	        mViewTag.showpath.setVisibility(View.VISIBLE);
			mViewTag.iv.setImageResource(FileExplorerMainActivity.mGlobalFileIconDrawable);

		}  else if (mFileItemArraylist.get(position).type.equals("image")) {
			String shortFilePath = mFileItemArraylist.get(position).path;
			int index = mFileItemArraylist.get(position).path.lastIndexOf("/");
			if (index != -1) {
				shortFilePath = mFileItemArraylist.get(position).path.substring(0, index + 1);
			}
        	
	        mViewTag.showpath.setText(shortFilePath);
	        mViewTag.showpath.setVisibility(View.VISIBLE);
            removeUnUsedTask(mViewTag.iv);

            if (mBitmap != null) {
            	if (mBitmap[position] == null) {
            		mViewTag.iv.setImageBitmap(mLoadingIcon);
            		ReadImageTask task = new ReadImageTask(mViewTag.iv, position);
            		// The serial executor decodes thumbnails one at a time in request order.
            		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            		mTasks.add(new FERecordTask(position, task));
            	} else {
            		mViewTag.iv.setImageBitmap(mBitmap[position]);
            	}
            }
        }

		mViewTag.filename.setText(mFileItemArraylist.get(position).fileName);
		mViewTag.filedate.setText(mFileItemArraylist.get(position).date);
		mViewTag.check.setChecked(mFileItemArraylist.get(position).setCheck);

        // Choose mode 1 hides the check box and order number last, overriding any visibility set
        // above.
        if (FileExplorerMainActivity.mChooseMode == 1) {
            mViewTag.check.setVisibility(View.INVISIBLE);
            mViewTag.fileorder.setVisibility(View.INVISIBLE);
        }

		return convertView;
	}
	
	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	class ViewTag {
		ImageView iv;
		TextView filename;
		TextView filedate;
		CheckBox check;
		TextView fileorder;
		TextView showpath;
		RelativeLayout relativeLayout_adapter;

		public ViewTag(ImageView iv, TextView filename, TextView filedate,
				CheckBox check, TextView fileorder, TextView showpath,
                       RelativeLayout relativeLayout_adapter) {
			super();
			this.iv = iv;
			this.filename = filename;
			this.filedate = filedate;
			this.check = check;
			this.fileorder = fileorder;
			this.showpath = showpath;
            this.relativeLayout_adapter = relativeLayout_adapter;
		}
	}
    private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
        /**
         * Public so removeUnUsedTask can match tasks by the ImageView they will draw into.
         */
        public ImageView mImage;
        private int mPosition;

        public ReadImageTask(ImageView imageView, int position) {
            mImage = imageView;
            mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            // Guards against the list shrinking after the task was queued.
            if (mFileItemArraylist.size() > mPosition) {
                return FEloadBitmapFromFile(mFileItemArraylist.get(mPosition).path, 50, 50);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The result is dropped if resetBitmap cleared the cache or the cache shrank past this
            // position. A cancelled task never reaches here, because AsyncTask calls onCancelled
            // instead.
            if (bitmap != null && mBitmap != null) {
                if (mBitmap.length > mPosition) {
                    mBitmap[mPosition] = bitmap;
                    mImage.setImageBitmap(bitmap);
                }
            }
        }
    }

    private void removeUnUsedTask(ImageView imageView) {
        if (mTasks != null) {
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<FERecordTask> removeTaskList = new ArrayList<FERecordTask>();
            for (FERecordTask taskInfo : mTasks) {
                if (((ReadImageTask)taskInfo.asyncTask).mImage.equals(imageView)) {
                    removeTaskList.add(taskInfo);
                    taskInfo.asyncTask.cancel(true);
                }
            }
            for (FERecordTask removeTaskInfo : removeTaskList) {
                mTasks.remove(removeTaskInfo);
            }
        }
    }

	/**
	 * Dropping the array makes the next getView allocate an empty cache, so every thumbnail is
	 * decoded again.
	 */
	public void resetBitmap() {
		if (mBitmap != null)
			mBitmap = null;
	}
	/**
	 * Mode 0 shows the check box and mode 1 hides it; other modes leave it unchanged.
	 */
	public void setShowClickBox(int chooseMode) {
		if (chooseMode == 0) {
			mViewTag.check.setVisibility(View.VISIBLE);
		} else if (chooseMode == 1) {
			mViewTag.check.setVisibility(View.INVISIBLE);
		}
	}

	public void setCheckAllCheckList() {
		for (int i = 0; i < mFileItemArraylist.size(); i++) {
			//Bypass the directory check boxes
			if (mFileItemArraylist.get(i).type == "dir") {
				mFileItemArraylist.get(i).setCheck = false;
			} else {
				mFileItemArraylist.get(i).setCheck = true;
			}
		}
	}

	public void setSearchCheckAllCheckList() {
		for (int i = 0; i < mFileItemArraylist.size(); i++) {
			mFileItemArraylist.get(i).setCheck = true;
		}
	}
	
	/**
	 * Type 1 marks the first count entries of any type, so count must not exceed the list size or
	 * get throws IndexOutOfBoundsException. Type 0 marks only image and file entries and repeats
	 * passes until count marks are made.
	 */
	public void setSearchCheckAllCheckListForLimit(int count, int type) {
		if ((type == 1)) {
			for (int i = 0; i < count; i++) {
				mFileItemArraylist.get(i).setCheck = true;
			}
		} else if ((type == 0)) {
			int caculateCount = 0;
			// With three file entries and count 5, the first pass counts 3 and the second counts 2
			// more and stops. The second pass re-marks entries already set. A pass that counts
			// nothing ends the loop.
			while (caculateCount != count) {
				for (int i = 0; i < mFileItemArraylist.size(); i++) {
					if (!mFileItemArraylist.get(i).type.equals("image")
							&& !mFileItemArraylist.get(i).type.equals("file"))
						continue;
					mFileItemArraylist.get(i).setCheck = true;
					caculateCount++;
					if (caculateCount == count)
						break;
				}
				if (caculateCount == 0)
					break;
			}
		}
	}
			
	public void setClickCheckBox(int position) {
		if (mFileItemArraylist.get(position).setCheck)
			mFileItemArraylist.get(position).setCheck = false;
		else
			mFileItemArraylist.get(position).setCheck = true;
	}
	
	public void setClickCheckBoxToFalse(int position) {
		mFileItemArraylist.get(position).setCheck = false;
	}

	public void setRverseAllCheckList() {
		for (int i = 0; i < mFileItemArraylist.size(); i++) {
			mFileItemArraylist.get(i).setCheck = false;
		}
	}

	/**
	 * Returns the live list, so callers read the check flags the methods above wrote.
	 */
	public ArrayList<fileItem> getBooleanArray() {
		return mFileItemArraylist;
	}

	// Largest power of two below the given scale (1 for small or negative scales)
	private int FEget2Square(int sScale) {
		int iScale = 1;
		if (sScale >= 0) {
			// Doubles p from 2 until it reaches sScale, then returns the previous power. For 80
			// this gives 64; for 4 it gives 2; for 2 or less it gives 1.
			int p = (int) Math.pow(2, 1);
			int i = 1;
			while (p < sScale) {
				i++;
				p = (int) Math.pow(2, i);
			}
			iScale = (int) Math.pow(2, i - 1);
		}
		return iScale;
	}

	private int FEgetScale(Options boptions, int fwidth, int fheight) {
		int width = boptions.outWidth;
		int height = boptions.outHeight;
		
		// The longer image side is compared with the longer target side, and the shorter with the
		// shorter. For 4000x3000 into 50x50 this gives 80 and 60. The larger ratio is rounded up
		// to 80.
		float size = (float) (width > height ? width : height) 
				/ (fwidth > fheight ? fwidth : fheight);
		float size2 = (float) (width < height ? width : height) 
				/ (fwidth < fheight ? fwidth : fheight);
		
		size = size > size2 ? size : size2;
		return (int)Math.ceil(size);
	}

	private Bitmap FEloadBitmapFromFile(String filepath, int fwidth, int fheight) {
		Bitmap sbitmap = null;
		File file = new File(filepath);
		if (file.exists()) {
			Options boptions = new Options();
			boptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this decode fills only outWidth and outHeight in the
			// options and returns no pixels.
			sbitmap = BitmapFactory.decodeFile(filepath, boptions); 	
			
			int Scale = FEgetScale(boptions, fwidth, fheight);
			// For a 4000x3000 image, a scale of 80 becomes a sample size of 64, so the decode
			// yields about 62x46 pixels.
			boptions.inSampleSize = FEget2Square(Scale);
			boptions.inJustDecodeBounds = false;
			// RGB_565 stores two bytes per pixel and has no alpha channel.
			boptions.inPreferredConfig = Bitmap.Config.RGB_565;

			sbitmap = BitmapFactory.decodeFile(filepath, boptions);
		}
		
		return sbitmap;
	}
}

/*
 * Backs a list view of file entries: each row shows a name, date, optional folder path, an icon or
 * thumbnail, a checkbox mirroring the entry's setCheck flag, and a selection-order number. The
 * order number is the entry's index in the shared chosen-path list. Image thumbnails are decoded
 * off the main thread by ReadImageTask, run one at a time, and cached per position in mBitmap so a
 * row scrolled back into view is not read again. Each started task is recorded in mTasks against
 * its ImageView, so when getView rebinds a recycled row, any load still aimed at that view is
 * cancelled first. Selection helpers only change setCheck flags; rows show them when next bound.
 */
package com.zenvetia.fileexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.regex.Pattern;

public class FEExternalFileAdapter extends BaseAdapter {
    private final String TAG = "FileExplorerLog";
    private LayoutInflater mInflater;
    /**
     * Holder of the row most recently bound by getView; setShowClickBox acts on it, so getView
     * must have run before that call.
     */
    private ViewTag mViewTag;
    private Context mContext;
    private Message mMsg;
    private Handler mHandlerShowPic;
    /**
     * Held by reference, not copied, so changes made by callers or through getBooleanArray are
     * seen on the next getView.
     */
    private ArrayList<fileItem> mFileItemArraylist; // external file array
    /**
     * Read on every getView to number the chosen entries, so the caller can change it between
     * redraws.
     */
    private ArrayList<chooseFilePath> mChooseFilePathArray; // user choose path
    private boolean mDynamicTextSize;
    private int mAdapterLayout;
    //multi-thread load thumbnail
    private ArrayList<FERecordTask> mTasks;
	private Bitmap mLoadingIcon;
	/**
	 * Thumbnail cache indexed by list position, rebuilt whenever its length no longer matches the
	 * list size.
	 */
	private Bitmap[] mBitmap = null;

    public FEExternalFileAdapter(Context context, ArrayList<fileItem> fileArrayListItem, Handler mHandlerShowPic, ArrayList<chooseFilePath> mChooseFilePathArray, int spaSize_2, int spa_Layout, boolean DynamicTextSize) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mFileItemArraylist = fileArrayListItem;
		this.mHandlerShowPic = mHandlerShowPic;
		this.mChooseFilePathArray = mChooseFilePathArray;
		this.mDynamicTextSize = DynamicTextSize;
        // A layout id of 0 falls back to the default row layout.
        if (spa_Layout != 0) {
            mAdapterLayout = spa_Layout;
        } else {
            mAdapterLayout = R.layout.file_adapter_layout;
        }
        mTasks = new ArrayList<FERecordTask>();
        // Decoded once and shown in image rows until their thumbnail arrives.
        mLoadingIcon = BitmapFactory.decodeResource(context.getResources(), FileExplorerMainActivity.mGlobalJpgBackgroundDrawable);
    }

	@Override
    public int getCount() {
		return mFileItemArraylist.size();
    }
	
	@Override
    public Object getItem(int position) {
		// Returns the entry's date string, not the entry itself.
		return mFileItemArraylist.get(position).date;
    }
	
	@Override
    public long getItemId(int position) {
		return position;
    }
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A size change throws the cache away, recycling each cached bitmap before allocating a
        // new all-null array of the current size; resetBitmap only drops the reference, so the
        // next call here builds a fresh array without recycling.
        if (mBitmap == null || mBitmap.length != mFileItemArraylist.size()) {
            if (mBitmap != null) {
                for(int i = 0; i < mBitmap.length; i++) {
                    if (mBitmap[i] != null) {
                        mBitmap[i].recycle();
                        mBitmap[i] = null;
                    }
                }
                mBitmap = null;
            }
            mBitmap = new Bitmap[mFileItemArraylist.size()];
            for(int i = 0; i < mBitmap.length; i++) {
                mBitmap[i] = null;
            }
        }

		if (convertView == null) {
	        convertView = mInflater.inflate(mAdapterLayout, null);
            mViewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_show_pic), (TextView) convertView.findViewById(R.id.textView_file_name), (TextView) convertView.findViewById(R.id.textView_file_date), (CheckBox) convertView.findViewById(R.id.checkBox), (TextView) convertView.findViewById(R.id.textView_select_count), (TextView) convertView.findViewById(R.id.textView_forShowPath), (RelativeLayout) convertView.findViewById(R.id.relativeLayout_adapter));
	        convertView.setTag(mViewTag);
        } else {
        	mViewTag = (ViewTag) convertView.getTag();
        }
		// The checkbox only displays the entry's setCheck value set further down; toggling is done
		// through setClickCheckBox.
		mViewTag.check.setClickable(false);


		int checkFileOrder = -1;
		// Walking from the end and assigning on each match leaves the lowest matching index, e.g.
		// a path chosen at indices 1 and 3 gives 1, shown as "2".
		for(int j = mChooseFilePathArray.size()-1; j >= 0; j--) {
            if (mFileItemArraylist.get(position).path.equals(mChooseFilePathArray.get(j).usr_choosePath)) {
                checkFileOrder = j;
            }
		}

		if (!mDynamicTextSize) {
	        mViewTag.fileorder.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.filexeplorer_listview_order_size));
	        mViewTag.filename.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_name_size));
	        mViewTag.filedate.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_date_size));
	        mViewTag.showpath.setTextSize(TypedValue.COMPLEX_UNIT_PX,mContext.getResources().getDimension(R.dimen.filexeplorer_listview_file_path_size));
		}

        // Entries that were not chosen hide the label; a recycled row may still show an old number
        // otherwise.
        if (checkFileOrder < 0) {
            mViewTag.fileorder.setVisibility(View.INVISIBLE);
        } else {
            // With a limit in force, orders below mExternalFileNumberMaxCount use the normal
            // colour and the rest the over-limit colour, e.g. with a maximum of 3, index 3 shows
            // "4" in the over-limit colour.
            if (FileExplorerMainActivity.mHasCheckExAllLimit && FileExplorerMainActivity.mExternalFileNumberMaxCount > checkFileOrder) {
                mViewTag.fileorder.setText("" + (checkFileOrder + 1));
                mViewTag.fileorder.setTextColor(mContext.getResources().getColor(R.color.fileexplorer_order_color));
                mViewTag.fileorder.setVisibility(View.VISIBLE);
            } else if (FileExplorerMainActivity.mHasCheckExAllLimit && FileExplorerMainActivity.mExternalFileNumberMaxCount <= checkFileOrder) {
                mViewTag.fileorder.setText("" + (checkFileOrder + 1));
                mViewTag.fileorder.setTextColor(mContext.getResources().getColor(R.color.fileexplorer_order_over_color));
                mViewTag.fileorder.setVisibility(View.VISIBLE);
            } else if (!FileExplorerMainActivity.mHasCheckExAllLimit) {
                mViewTag.fileorder.setText("" + +(checkFileOrder + 1));
                mViewTag.fileorder.setTextColor(mContext.getResources().getColor(R.color.fileexplorer_order_color));
                mViewTag.fileorder.setVisibility(View.VISIBLE);
            }
        }

		
		mViewTag.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mMsg = new Message();
				mMsg.what = R.id.show_external_pic;
				// The tag is read at click time, so it carries the position set on the image view
				// below, not the one from when the listener was made.
				mMsg.arg1 = (Integer) view.getTag();
				mHandlerShowPic.sendMessage(mMsg);
			}
        });

		mViewTag.check.setTag(position);
		mViewTag.iv.setTag(position);
		mViewTag.check.setFocusable(false);
		// Resets checkbox visibility from the choose mode on every bind, because a recycled row
		// may carry a folder's GONE setting.
		setShowClickBox(FileExplorerMainActivity.mChooseMode);
		mViewTag.showpath.setVisibility(View.INVISIBLE);
		// Cancels any thumbnail load still aimed at this recycled ImageView, so an earlier
		// position's picture cannot land on the row now being bound.
		removeUnUsedTask(mViewTag.iv);
        if (mFileItemArraylist.get(position).type.equals("dir")) {
            mViewTag.iv.setImageResource(FileExplorerMainActivity.mGlobalDirIconDrawable);
			mViewTag.check.setVisibility(View.GONE);
        } else if (mFileItemArraylist.get(position).type.equals("file")) {
			// split takes fileName quoted as a literal pattern; str[0] is the text before its first
			// match, e.g. "/sdcard/a/b.jpg" gives "/sdcard/a/".
			String str[] = mFileItemArraylist.get(position).path.split(Pattern.quote(mFileItemArraylist.get(position).fileName));
			mViewTag.showpath.setText(str[0]);
			mViewTag.showpath.setVisibility(View.VISIBLE);
            mViewTag.iv.setImageResource(FileExplorerMainActivity.mGlobalFileIconDrawable);
        } else if (mFileItemArraylist.get(position).type.equals("image")) {
            String str[] = mFileItemArraylist.get(position).path.split(Pattern.quote(mFileItemArraylist.get(position).fileName));
            mViewTag.showpath.setText(str[0]);
			mViewTag.showpath.setVisibility(View.VISIBLE);
			removeUnUsedTask(mViewTag.iv);
            if (mBitmap != null) {
                if (mBitmap[position] != null) {

                    mViewTag.iv.setImageBitmap(mBitmap[position]);
                } else {

                    mViewTag.iv.setImageBitmap(mLoadingIcon);

                    ReadImageTask rTask = new ReadImageTask(mViewTag.iv, position);
                    // The serial executor decodes thumbnails one at a time in the order rows
                    // request them.
                    rTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

                    // Recorded so a later rebind of this same ImageView can find and cancel the
                    // task.
                    mTasks.add(new FERecordTask(position, rTask));
                }
            }
        }

        mViewTag.filename.setText(mFileItemArraylist.get(position).fileName);
        mViewTag.filedate.setText(mFileItemArraylist.get(position).date);
        mViewTag.check.setChecked(mFileItemArraylist.get(position).setCheck);
		
        // Choose mode 1 hides both checkbox and order label, overriding the order label set above.
        if (FileExplorerMainActivity.mChooseMode == 1) {
			mViewTag.check.setVisibility(View.INVISIBLE);
			mViewTag.fileorder.setVisibility(View.INVISIBLE);
        }

		return convertView;
    }

	/**
	 * Modes other than 0 and 1 leave the checkbox visibility as it was.
	 */
	public void setShowClickBox(int clickMode) {
		if (clickMode == 0) {
            mViewTag.check.setVisibility(View.VISIBLE);
		} else if (clickMode == 1) {
            mViewTag.check.setVisibility(View.INVISIBLE);
		}
    }

	/**
	 * Checks every entry except directories.
	 */
	public void setCheckAllCheckList() {
		for(int n = 0; n < mFileItemArraylist.size(); n++) {
            if (mFileItemArraylist.get(n).type.equals("dir")) {
                mFileItemArraylist.get(n).setCheck = false;
            } else {
                mFileItemArraylist.get(n).setCheck = true;
            }
		}
    }

    public void setSearchCheckAllCheckList() {
        for(int n = 0; n < mFileItemArraylist.size(); n++) {
            mFileItemArraylist.get(n).setCheck = true;
        }
    }

    public void setSearchCheckAllCheckListForLimit(int limit_num, int type) {
        if (type == 1) {
            // Checks the first limit_num entries whatever their type; limit_num must not exceed
            // the list size or get throws IndexOutOfBoundsException.
            for(int n = 0; n < limit_num; n++) {
                mFileItemArraylist.get(n).setCheck = true;
            }
        } else if (type == 0) {
            // only image and file entries are counted towards the limit
            int count = 0;
            // Passes repeat until count reaches limit_num; with fewer eligible entries than the
            // limit, later passes re-mark the same entries and keep counting, e.g. 2 eligible and
            // a limit of 5 ends in the third pass, while with none eligible the first pass leaves
            // count at 0 and the loop exits.
            while (count != limit_num) {
                for(int n = 0; n < mFileItemArraylist.size(); n++) {
                    if (mFileItemArraylist.get(n).type.equals("image") || mFileItemArraylist.get(n).type.equals("file")) {
                        mFileItemArraylist.get(n).setCheck = true;
                        count++;
                        if (count == limit_num) {
                            break;
                        }
                    }
                }
                if (count == 0) {
                    break;
                }
            }
        }
    }

	public void setClickCheckBox(int position) {
		if (mFileItemArraylist.get(position).setCheck) {
			mFileItemArraylist.get(position).setCheck = false;
        } else {
        	mFileItemArraylist.get(position).setCheck = true;
        }
    }
    
    public void setClickCheckBoxToFalse(int position) {
        mFileItemArraylist.get(position).setCheck = false;
    }
    
	/**
	 * Drops the cache reference without recycling; getView allocates a new empty cache on its next
	 * call.
	 */
	public void resetBitmap(){
		if (mBitmap != null) {
			mBitmap = null;
        }
    }

	public void setRverseAllCheckList() {
		for (int i = 0; i < mFileItemArraylist.size(); i++) {
			mFileItemArraylist.get(i).setCheck = false;
        }
    }

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public ArrayList<fileItem> getBooleanArray() {
		return mFileItemArraylist;
    }

	/**
	 * Row view holder stored as the row's tag, so findViewById runs only when a row is first
	 * inflated.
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
                CheckBox check, TextView fileorder, TextView showpath, RelativeLayout relativeLayout_adapter) {
            this.iv = iv;
           this.filename = filename;
           this.filedate = filedate;
           this.check = check;
           this.fileorder = fileorder;
            this.showpath = showpath;
            this.relativeLayout_adapter = relativeLayout_adapter;
        }
    }

	//multi-thread load thumbnail
    private class ReadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
        public ImageView mImage;
        private int mPosition;

        public ReadImageTask(ImageView image, int position) {
            this.mImage = image;
            this.mPosition = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {
            // The list may have shrunk since the task was queued; such positions yield null.
            if(mPosition < mFileItemArraylist.size()) {
                String picPath = mFileItemArraylist.get(mPosition).path;
                return FEloadBitmapFromFile(picPath, 50, 50);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread; the bounds check guards against a cache rebuilt smaller
            // meanwhile, and a null result is cached too, so the next bind for that position tries
            // again.
            if (mBitmap != null && mPosition < mBitmap.length) {
                mBitmap[mPosition] = result;// avoid reread from sdcard
            }
            // On a null result the loading icon stays in place.
            if (result != null) {
                mImage.setImageBitmap(result);
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be decoded.
     */
    private Bitmap FEloadBitmapFromFile(String path, int maxWidth, int maxHeight)
    {
        Bitmap bitmap = null;
        File file = new File(path);
        if (file.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int scale = FEgetScale(options, maxWidth, maxHeight);
            int scaletoSquare = FEget2Square(scale);
            options.inSampleSize = scaletoSquare;
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel instead of four, with no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    /**
     * Compares long side with long side and short with short, takes the larger ratio and rounds
     * up, e.g. 4000x3000 against 50x50 gives ratios 80 and 60, so 80.
     */
    private int FEgetScale(BitmapFactory.Options options, int newWidth, int newHeight)
    {
        final int width = options.outWidth;
        final int height = options.outHeight;

        final int newSizeLarge = Math.max(width, height);
        final int maxSizeLarge = Math.max(newWidth, newHeight);
        final int newSizeSmall = Math.min(width, height);
        final int maxSizeSmall = Math.min(newWidth, newHeight);
        float ratioLarge = (float) newSizeLarge / maxSizeLarge;
        float ratioSmall = (float) newSizeSmall / maxSizeSmall;
        float ratio = Math.max(ratioLarge, ratioSmall);
        return (int) Math.ceil(ratio);
    }

    /**
     * Returns the largest power of two strictly below sz, or 1 when sz is at most 2 or negative,
     * e.g. 80 gives 64 and 64 gives 32; rounding down keeps the decoded image at least near the
     * target, as 4000x3000 sampled by 64 is about 62x46.
     */
    private int FEget2Square(int sz)
    {
        if (sz >= 0) {
            int power2 = (int) Math.pow(2, 1);
            int tmp = 1;
            while (power2 < sz) {
                tmp++;
                power2 = (int) Math.pow(2, tmp);
            }
            return (int) Math.pow(2, tmp - 1);
        }
        return 1;
    }

    private void removeUnUsedTask(ImageView image) {

        if (mTasks != null) {
            // Matches are gathered first and removed afterwards, since removing from mTasks inside
            // its own for-each loop would throw ConcurrentModificationException.
            ArrayList<FERecordTask> removeArray = new ArrayList<FERecordTask>();
            for (FERecordTask task : mTasks) {
                ReadImageTask rTask = (ReadImageTask) task.asyncTask;
                if (rTask.mImage.equals(image)) {
                    removeArray.add(task);
                    // A task cancelled before it finishes never runs onPostExecute, so it cannot
                    // overwrite the rebound row; finished tasks also stay in mTasks until their
                    // view is rebound.
                    rTask.cancel(true);
                }
            }

            for (FERecordTask task : removeArray) {
                mTasks.remove(task);
            }
        }
    }
}

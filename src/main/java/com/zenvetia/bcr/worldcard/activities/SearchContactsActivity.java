/*
 * Runs a contact search screen with two modes: a typed keyword search and an advanced search that
 * combines contact, category and date filter lists held as static fields on
 * AdvancedSearchContactsFragment. Text changes are debounced through mSearchHandler into
 * SearchTask. Advanced results trigger AdvanceSearchTask. Both tasks replace mSearchContacts on a
 * pool thread and post FIND_SEARCH_FINISH to mHandler, which either restarts the search for a
 * newer keyword or pushes the results into the static adapter and the optional card viewer pane.
 * mIsSearchRunning, mIsNewKeyword and the mSignal monitor coordinate overlapping searches and let
 * back navigation wait for a running search before finishing.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.FilterCondition;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardviewerpager.CardViewerPagerFragment;
import com.zenvetia.bcr.worldcard.interfaces.search.IDComparator;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import taobe.tec.jcc.JChineseConvertor;

/**
 * Search screen activity. It hands the current results to the selecting, viewer and editor screens
 * through their static lists, and reruns the active search when those screens return RESULT_OK.
 */
public class SearchContactsActivity extends FragmentActivity
{
	/**
	 * Message code that both search tasks send to mHandler when a background query ends; msg.obj
	 * carries the keyword the task searched for.
	 */
	public static final int FIND_SEARCH_FINISH = 100;
	/**
	 * Intent extra key for the category to search in. Value 2 makes SearchTask search a clone of
	 * MainActivity.mFavoritesList instead of querying all cards.
	 */
	public static final String INTENT_ID_CATEGORY_ID = "category_id";

	public static final int REQUEST_CODE_EDITOR = 9021;

	/**
	 * Current results shown by mCardAdapter. The background tasks replace this reference
	 * wholesale, and only mHandler passes the new list to the adapter.
	 */
	private ArrayList<CardModel> mSearchContacts = new ArrayList<CardModel>();
	/**
	 * Text currently in the search box. It is compared in onTextChanged so that setting the same
	 * text programmatically does not start another search.
	 */
	private String mKeyword = "";
	
	/**
	 * Snapshot of MainActivity.mUnverifiedCardList, refreshed by each search task. onItemClick
	 * uses it to send unverified cards to the editor instead of the viewer.
	 */
	public static LinkedList<CardModel> mUnverifiedContactsList;

	private SearchTask mSearchTask;
	private AdvanceSearchTask mAdvanceSearchTask;
	
	/**
	 * True from the moment a search is posted or started until mHandler receives
	 * FIND_SEARCH_FINISH. Back navigation waits on mSignal while it is true.
	 */
	private boolean mIsSearchRunning = false;
	/**
	 * Set when the keyword or the filters change during a running search, so that mHandler starts
	 * one more search instead of showing stale results.
	 */
	private boolean mIsNewKeyword = false;
	/**
	 * Category to search in, read from INTENT_ID_CATEGORY_ID; it stays 1 when the extra is absent.
	 */
	private int mCategoryID = 1;
	/**
	 * Handler used to post and debounce the search runnables. It is created in onCreate, so the
	 * runnables run on the UI thread.
	 */
	private Handler mSearchHandler = null;
	/**
	 * Monitor that both tasks notifyAll in onPostExecute. The back-navigation threads wait on it
	 * until mIsSearchRunning turns false.
	 */
	private Object mSignal = new Object();

	/**
	 * Static adapter bound to mSearchContacts. It is presumably read by SearchContactsFragment,
	 * which is created here but whose code is not shown, so that link cannot be confirmed.
	 */
	public static SearchContactsAdapter mCardAdapter;
	private EditText mSearchEditText;
	private FrameLayout mClearButton;

	// For CardViewer
	public boolean mIsCardViewerLayoutExist = false;
	/**
	 * Created lazily by loadCardViewerIfExist the first time the viewer pane is filled; afterwards
	 * only asked to reload.
	 */
	private CardViewerPagerFragment mCardViewerPagerFragment;
	/**
	 * ID of the card the user picked or that was chosen by default; loadCardViewerIfExist shows
	 * this card in the pane.
	 */
	public String mSelectedGroupCardID;
	/**
	 * ID and modified time of the card last pushed to the viewer pane. loadCardViewerIfExist
	 * reloads the pane only when either one differs, and nulling them forces a reload.
	 */
	private String mLastSelectedGroupCardID;
	private String mLastSelectedGroupCardModifiedTime;
	/**
	 * Spinner reused across advanced searches; see showProgressDialog.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchcontacts);

		// A viewer frame exists only in layouts that include it. When present, selecting a card
		// shows it beside the list instead of opening CardViewerActivity.
		mIsCardViewerLayoutExist = (FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment) != null;
		if (this.getIntent() != null && this.getIntent().hasExtra(INTENT_ID_CATEGORY_ID))
		{
			Bundle bundle = this.getIntent().getExtras();
			mCategoryID = bundle.getInt(SearchContactsActivity.INTENT_ID_CATEGORY_ID, 1);
		}

		mSearchHandler = new Handler();

		FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If a search is still running, a spinner is shown and a worker thread waits for
				// it to end before clearing the filters and finishing, so the activity does not
				// close while a task is still writing results.
				if (mIsSearchRunning)
				{
					final ProgressDialog progressDialog = new ProgressDialog(SearchContactsActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The loop rechecks mIsSearchRunning after each wake-up. If mHandler
							// chains a follow-up search, which sets the flag again, the thread
							// waits for that search too.
							synchronized (mSignal)
							{
								try
								{
									while (mIsSearchRunning)
										mSignal.wait();
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							if (progressDialog != null)
								progressDialog.dismiss();
							clearSearchCondition();
							SearchContactsActivity.this.setResult(RESULT_CANCELED);
							SearchContactsActivity.this.finish();
						}
					});
					t.start();
				}
				else
				{
					clearSearchCondition();
					SearchContactsActivity.this.setResult(RESULT_CANCELED);
					SearchContactsActivity.this.finish();
				}
			}
		});

		// The advanced button exists only in some layouts; its result arrives as
		// REQUEST_CODE_ADVANCED_SEARCH in onActivityResult.
		FrameLayout advancedButton = (FrameLayout) findViewById(R.id.frameLayout_AdvancedButton);
		if (advancedButton != null)
		{
			advancedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.setClass(SearchContactsActivity.this, AdvancedSearchContactsActivity.class);
					intent.putExtra("LOCAL_MODE", true);
					SearchContactsActivity.this.startActivityForResult(intent, AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH);
				}
			});
		}

		FrameLayout selectButton = (FrameLayout) findViewById(R.id.frameLayout_SelectButton);
		if (selectButton != null)
		{
			selectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Opening the selecting screen with no results only shows a toast.
					if (mSearchContacts == null || mSearchContacts.size() <= 0)
					{
						Toast.makeText(SearchContactsActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The results are copied into a new list, so the selecting screen's static
					// list does not alias mSearchContacts, which the search tasks replace.
					LinkedList<CardModel> mTempCardList = new LinkedList<CardModel>();
					CardModel mTempCard;
					
					for(Iterator<CardModel> it = mSearchContacts.iterator();it.hasNext();)
					{
						mTempCard = it.next();
						mTempCardList.add(mTempCard);
					}
					SelectingActivity.mSelectingCardList = mTempCardList;					

					Intent intent = new Intent(SearchContactsActivity.this, SelectingActivity.class);	
					startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
				}
			});
		}

		// Search Bar
		mClearButton = (FrameLayout) findViewById(R.id.button_clear);
		mClearButton.setVisibility(View.GONE);
		mClearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mKeyword is emptied before setText("") so that onTextChanged sees an unchanged
				// keyword and returns early. The search is then posted once here, with the running
				// flag set first, which shows the unfiltered list.
				mKeyword = "";
				mSearchEditText.setText("");
								
				if (mIsSearchRunning == false)
				{
					if(mSearchHandler != null)
					{
						mIsSearchRunning = true;
						mSearchHandler.post(mSearchRunnable);
					}
				}
			}
		});

		mSearchEditText = (EditText) findViewById(R.id.search_context);
		mSearchEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Debounced search trigger. A non-empty keyword drops any advanced filters,
				// because keyword and advanced searches are mutually exclusive.
				String keyword = String.valueOf(s);
				if(keyword.equals(mKeyword) == true)
					return;
				
				mKeyword = keyword;
				if (mKeyword.length() > 0)
				{	
					clearSearchCondition();
					mClearButton.setVisibility(View.VISIBLE);
					mClearButton.bringToFront();
				}
				else
				{
					mClearButton.setVisibility(View.GONE);
					mClearButton.clearFocus();
				}

				// While a search runs, the new keyword is only flagged; mHandler starts the next
				// search when the current one ends.
				if (mIsSearchRunning)
					mIsNewKeyword = true;
				else if (mSearchHandler != null)
				{
					// Any pending post is cancelled first, so quick typing yields one search.
					// Example: typing "a" posts a search with a 1000 ms delay; typing "ab" within
					// that second cancels it and posts one with a 500 ms delay. Clearing the box
					// searches at once.
					mSearchHandler.removeCallbacks(mSearchRunnable);
					mIsNewKeyword = false;
					if(mKeyword.length() == 0)
						mSearchHandler.postDelayed(mSearchRunnable, 0);
					else if (mKeyword.length() == 1)
						mSearchHandler.postDelayed(mSearchRunnable, 1000);
					else
						mSearchHandler.postDelayed(mSearchRunnable, 500);
				}
			}
		});

		// Fragment
		getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SearchContactsFragment, SearchContactsFragment.newInstance()).commit();

		// The adapter is built over the initial, empty list; mHandler later hands it each new
		// result list through putItems.
		mCardAdapter = new SearchContactsAdapter(SearchContactsActivity.this, mSearchContacts);
		mCardAdapter.setOnItemClickListener(new SearchContactsAdapter.OnItemClickListener()
		{
			@Override
			public boolean onItemLongClick(View v, int section, int pos, int alpanum_pos)
			{
				// The selecting screen's static list is cleared and refilled in place with every
				// current result, and alpanum_pos tells it which card was long-pressed.
				SelectingActivity.mSelectingCardList.clear();
				for (CardModel card : mSearchContacts)
					SelectingActivity.mSelectingCardList.add(card);
				Intent new_intent = new Intent(SearchContactsActivity.this, SelectingActivity.class);
				new_intent.putExtra("click_position", alpanum_pos);
				SearchContactsActivity.this.startActivityForResult(new_intent, SelectingActivity.REQUEST_CODE_SELECTING);
				return true;
			}

			@Override
			public void onItemClick(View v, int section, int pos, int alpanum_pos)
			{
				// alpanum_pos indexes mSearchContacts directly, so a position past the end of the
				// current results is ignored.
				if (alpanum_pos >= mSearchContacts.size())
					return;
					
				CardModel selected_card = mSearchContacts.get(alpanum_pos);
				// Cards whose ID is in the unverified snapshot open in CardEditorActivity with
				// new_mode 1 instead of the viewer.
				for(CardModel card : mUnverifiedContactsList)
				{
					if (selected_card.mID.equals(card.mID))
					{
						Intent intent = new Intent(SearchContactsActivity.this, CardEditorActivity.class);
						intent.putExtra("card_id", selected_card.mID);
						intent.putExtra("new_mode", 1);
						startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
						return;
					}
				}
				
				mSelectedGroupCardID = selected_card.mID;
				// With a viewer pane, the pane is updated in place and the list is redrawn;
				// otherwise the whole result list is copied to CardViewerActivity, which opens at
				// the clicked position under request code 9002.
				if(loadCardViewerIfExist() == true)
				{
					mCardAdapter.notifyDataSetChanged();	
				}
				else
				{
					CardViewerActivity.mCustomSimpleCardList.clear();
					for (CardModel card : mSearchContacts)
						CardViewerActivity.mCustomSimpleCardList.add(card);
	
					Intent intent = new Intent(SearchContactsActivity.this, CardViewerActivity.class);
					intent.putExtra("query_list_type", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("click_position", alpanum_pos);
					intent.putExtra("new_mode", 0);
					startActivityForResult(intent, 9002);
				}
			}
		});
		// Fills the viewer pane, if present, before any search result exists, which leaves it
		// showing an empty CardModel.
		loadCardViewerIfExist();
	}

	/**
	 * Sums the entries of the three static filter lists, treating a null list as empty.
	 * onActivityResult uses a non-zero count to choose the advanced search over the keyword
	 * search.
	 */
	private int countSearchCondition()
	{
		int conditionNum = 0;
		if (AdvancedSearchContactsFragment.mFilterContactCondition != null)
			conditionNum = AdvancedSearchContactsFragment.mFilterContactCondition.size();

		if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null)
			conditionNum += AdvancedSearchContactsFragment.mFilterCategoryCondition.size();

		if (AdvancedSearchContactsFragment.mFilterDateCondition != null)
			conditionNum += AdvancedSearchContactsFragment.mFilterDateCondition.size();

		return conditionNum;
	}

	/**
	 * Empties the three static filter lists in place without nulling them, so the advanced search
	 * screen sees empty conditions next time.
	 */
	private void clearSearchCondition()
	{
		if (AdvancedSearchContactsFragment.mFilterContactCondition != null)
			AdvancedSearchContactsFragment.mFilterContactCondition.clear();
		if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null)
			AdvancedSearchContactsFragment.mFilterCategoryCondition.clear();
		if (AdvancedSearchContactsFragment.mFilterDateCondition != null)
			AdvancedSearchContactsFragment.mFilterDateCondition.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Same wait-then-finish logic as the back button. The back key is always consumed, and
			// every other key goes to the default handling.
			if (mIsSearchRunning)
			{
				final ProgressDialog progressDialog = new ProgressDialog(SearchContactsActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
				progressDialog.setCancelable(false);
				progressDialog.show();
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (mSignal)
						{
							try
							{
								while (mIsSearchRunning)
									mSignal.wait();
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						if (progressDialog != null)
							progressDialog.dismiss();
						clearSearchCondition();
						SearchContactsActivity.this.setResult(RESULT_CANCELED);
						SearchContactsActivity.this.finish();
					}
				});
				t.start();
			}
			else
			{
				clearSearchCondition();
				SearchContactsActivity.this.setResult(RESULT_CANCELED);
				SearchContactsActivity.this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK returns rerun a search; cancelled child screens leave the results as they
		// are.
		if (resultCode != RESULT_OK)
			return;

		// Returning from the viewer (9002) or the selecting screen refreshes the results.
		// Whichever search is active is rerun: the keyword search when no filters are set, the
		// advanced search otherwise. If a search is already running, the rerun is only flagged.
		if (requestCode == 9002 
				|| requestCode == SelectingActivity.REQUEST_CODE_SELECTING)
		{
			{
				if (mIsSearchRunning == false)
				{
					if(mSearchHandler != null)
					{
						mIsSearchRunning = true;
						mIsNewKeyword = false;
						int nConditionNum = countSearchCondition();
						if(nConditionNum == 0)
							mSearchHandler.postDelayed(mSearchRunnable, 0);
						else
							mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
					}					
				}
				else
					mIsNewKeyword = true;
			}
		}

		// New advanced filters replace any keyword. The list is emptied only if a keyword was
		// showing, then the search box is reset, with mKeyword set first so the watcher does not
		// react, and the advanced search is started or flagged.
		if (requestCode == AdvancedSearchContactsActivity.REQUEST_CODE_ADVANCED_SEARCH)
		{
			if(mKeyword != null && mKeyword.length() > 0)
			{
				mSearchContacts.clear();
				mCardAdapter.putItems(mSearchContacts);
				mCardAdapter.notifyDataSetChanged();
			}
			
			mKeyword = "";
			mSearchEditText.setText("");
			mClearButton.setVisibility(View.GONE);
			mClearButton.clearFocus();
			
			if (mIsSearchRunning)
				mIsNewKeyword = true;
			else if (mSearchHandler != null)
			{
				mIsSearchRunning = true;
				mIsNewKeyword = false;
				mSearchHandler.postDelayed(mAdvanceSearchRunnable, 0);
			}
		}
	}

	/**
	 * Runs on the UI thread through mSearchHandler and starts SearchTask on the shared pool, so it
	 * can run beside other AsyncTasks.
	 */
	private Runnable mSearchRunnable = new Runnable()
	{
		public void run()
		{
			mIsSearchRunning = true;
			mSearchTask = new SearchTask();
			// use thread pool to run a task
			mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch the adapter and views that the background tasks must not.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == FIND_SEARCH_FINISH)
			{
				mIsSearchRunning = false;
				String keyword;
				keyword = (String) msg.obj;

				// Restarts only when the input changed during the search and the searched keyword
				// is no longer current. Example: a search for "ab" finishes while the box holds
				// "abc", so "abc" is searched at once and the "ab" results are never shown.
				if (mIsNewKeyword && !keyword.equals(mKeyword))
				{
					if (mSearchHandler != null)
					{
						mIsSearchRunning = true;
						mIsNewKeyword = false;
						mSearchHandler.postDelayed(mSearchRunnable, 0);
					}
				}
				else
				{
					mIsNewKeyword = false;
					
					{
						// The pane is refreshed before the adapter, using the new mSearchContacts
						// that the task assigned.
						loadCardViewerIfExist();
						mCardAdapter.putItems(mSearchContacts);
						mCardAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private Runnable mAdvanceSearchRunnable = new Runnable()
	{
		// runs on a UI thread
		public void run()
		{
			mIsSearchRunning = true;
			// The spinner shown here is hidden in AdvanceSearchTask.onPostExecute.
			showProgressDialog();
			
			if(mKeyword != null && mKeyword.length() > 0)
			{
				mSearchContacts.clear();
				mCardAdapter.putItems(mSearchContacts);
				mCardAdapter.notifyDataSetChanged();
			}
			
			mKeyword = "";
			mSearchEditText.setText("");
			mClearButton.setVisibility(View.GONE);
			mClearButton.clearFocus();
			
			// Started only after the search box is cleared, so AdvanceSearchTask ends with an
			// empty mKeyword in its finish message.
			mAdvanceSearchTask = new AdvanceSearchTask();
			// use thread pool to run a task
			mAdvanceSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Keyword search. The result list depends on the keyword's script variants and on mCategoryID,
	 * and the finish message carries the keyword snapshot taken in onPreExecute.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Void>
	{
		private String mTaskKeyword = "";

		@Override
		protected void onPreExecute()
		{			
			super.onPreExecute(); // runs on UI thread
			// The keyword is normalised and snapshotted on the UI thread; mHandler later compares
			// mTaskKeyword with the live mKeyword to detect newer input.
			mKeyword = StringUtil.filterNull(mKeyword);
			mTaskKeyword = mKeyword;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Refreshes the unverified snapshot that onItemClick checks.
			mUnverifiedContactsList = (LinkedList<CardModel>)MainActivity.mUnverifiedCardList.clone();
			
			String trad_keyword, simp_keyword;
			String hiragana_keyword, katakana_keyword;

			try
			{
				// Japanese input is searched in both kana forms. When the keyword matches exactly
				// one converted form, that form is passed first and the other second. Otherwise
				// the keyword is used as typed.
				if (CardModelManager.containsJapaneseWord(mKeyword))
				{
					hiragana_keyword = CardModelManager.covertKatakana2Hiragana(mKeyword);
					katakana_keyword = CardModelManager.covertHiragana2Katakana(mKeyword);
					boolean is_hiragana_keyword = mKeyword.equalsIgnoreCase(hiragana_keyword);
					boolean is_katakana_keyword = mKeyword.equalsIgnoreCase(katakana_keyword);

					int categoryID;
					if (is_hiragana_keyword && !is_katakana_keyword)
					{
						categoryID = mCategoryID;
						// Category 2 searches a clone of the favourites list instead of querying
						// through the activity context.
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(hiragana_keyword, katakana_keyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, hiragana_keyword, katakana_keyword);
					}
					else if (is_katakana_keyword && !is_hiragana_keyword)
					{
						categoryID = mCategoryID;
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(katakana_keyword, hiragana_keyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, katakana_keyword, hiragana_keyword);
					}
					else
					{
						categoryID = mCategoryID;
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(mKeyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, mKeyword, mKeyword);
					}
				}
				else
				{
					// Other input is converted with JChineseConvertor to simplified (t2s) and
					// traditional (s2t) forms. The form equal to the keyword goes first and the
					// other second; when the keyword equals both or neither, it is searched as
					// typed.
					simp_keyword = JChineseConvertor.getInstance().t2s(mKeyword);
					trad_keyword = JChineseConvertor.getInstance().s2t(mKeyword);
					boolean is_simp_keyword = mKeyword.equalsIgnoreCase(simp_keyword);
					boolean is_trad_keyword = mKeyword.equalsIgnoreCase(trad_keyword);

					int categoryID;
					if (is_simp_keyword && !is_trad_keyword)
					{
						categoryID = mCategoryID;
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(simp_keyword, trad_keyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, simp_keyword, trad_keyword);
					}
					else if (is_trad_keyword && !is_simp_keyword)
					{
						categoryID = mCategoryID;
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(trad_keyword, simp_keyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, trad_keyword, simp_keyword);
					}
					else
					{
						categoryID = mCategoryID;
						if (categoryID == 2)
							mSearchContacts = Card.querySearchedCardList(mKeyword, (LinkedList) MainActivity.mFavoritesList.clone());
						else
							mSearchContacts = Card.querySearchedCardList(SearchContactsActivity.this, mKeyword, mKeyword);
					}
				}
			}
			catch (IOException e)
			{
				// On an IOException mSearchContacts keeps its previous list, and the finish
				// message is still sent so that mIsSearchRunning is cleared.
				e.printStackTrace();
			}

			// The finish message is sent before doInBackground returns. mHandler, not
			// onPostExecute, clears the running flag and publishes the results.
			Message message = new Message();
			message.obj = mTaskKeyword;
			message.what = FIND_SEARCH_FINISH;
			mHandler.sendMessage(message);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// runs on UI thread after doInBackground() is finished
			synchronized (mSignal)
			{
				// Wakes any back-navigation thread waiting on mSignal; the waiter then rechecks
				// mIsSearchRunning itself.
				mSignal.notifyAll();
			}
		}
	}

	/**
	 * Advanced search. It intersects the results of the contact, category and date filter groups,
	 * resolves the card IDs to models, and sorts and groups them like the main card list.
	 */
	private class AdvanceSearchTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute(); // runs on UI thread
			// Empties the old list on the UI thread before the background work begins.
			mSearchContacts.clear();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Each group runs only when its static list has entries. A group whose matches come
			// back empty ends the search with no results: the later groups are skipped and
			// searchedCards is emptied.
			boolean bContactCondition = true;
			ArrayList<String> contactSearchedCardList = null;
			ArrayList<String> categorySearchedCardList = null;
			ArrayList<String> dateSearchedCardList = null;
			ArrayList<String> searchedCards = new ArrayList<String>();
			if (AdvancedSearchContactsFragment.mFilterContactCondition != null 
					&& AdvancedSearchContactsFragment.mFilterContactCondition.size() > 0)
			{
				contactSearchedCardList = searchContact(AdvancedSearchContactsFragment.mFilterContactCondition);
				if (contactSearchedCardList != null && contactSearchedCardList.size() > 0)
				{
					searchedCards.addAll(contactSearchedCardList);
					bContactCondition = true;
				}
				else
					bContactCondition = false;
			}
			
			// a failed contact condition also skips the date condition
			boolean bCategoryCondition = bContactCondition;
			if(bContactCondition == true)
			{
				if (AdvancedSearchContactsFragment.mFilterCategoryCondition != null
						&& AdvancedSearchContactsFragment.mFilterCategoryCondition.size() > 0)
				{
					categorySearchedCardList = searchContact(AdvancedSearchContactsFragment.mFilterCategoryCondition);
					if (categorySearchedCardList != null && categorySearchedCardList.size() > 0)
					{
						// If the contact group had no conditions, searchedCards is still empty
						// here and is seeded from the category matches; otherwise the two are
						// intersected.
						if(searchedCards.size() == 0)
							searchedCards.addAll(categorySearchedCardList);
						else
							searchedCards = andCondition(searchedCards, categorySearchedCardList);
						bCategoryCondition = true;
					}
					else
					{
						searchedCards.clear();
						bCategoryCondition = false;
					}
				}
			}
			
			if(bCategoryCondition == true)
			{
				if (AdvancedSearchContactsFragment.mFilterDateCondition != null
						&& AdvancedSearchContactsFragment.mFilterDateCondition.size() > 0)
				{
					dateSearchedCardList = searchContact(AdvancedSearchContactsFragment.mFilterDateCondition);
					if (dateSearchedCardList != null && dateSearchedCardList.size() > 0)
					{
						// Unseeded here only when neither the contact nor the category group had
						// conditions.
						if(contactSearchedCardList == null && categorySearchedCardList == null)
							searchedCards.addAll(dateSearchedCardList);
						else
							searchedCards = andCondition(searchedCards, dateSearchedCardList);
					}
					else
					{
						searchedCards.clear();
					}
				}
			}
			
			// Both branches start a fresh empty result list. When no IDs survive the filters, this
			// empty list is what mHandler passes to the adapter.
			if (mSearchContacts == null)
				mSearchContacts = new ArrayList<CardModel>();
			else
				mSearchContacts = new ArrayList<CardModel>();

			if (searchedCards != null && searchedCards.size() > 0)
			{
				// The unverified snapshot is refreshed only when there are results to show.
				mUnverifiedContactsList = (LinkedList<CardModel>)MainActivity.mUnverifiedCardList.clone();
				ArrayList<CardModel> cards = Card.querySimpleCardListBySearch(SearchContactsActivity.this, null, false);
	
				// Sorts the loaded cards by mID, ignoring case, which is the order Bsearch needs
				// to resolve each searched ID.
				Collections.sort(cards, new Comparator<CardModel>()
				{
					@Override
					public int compare(CardModel lhs, CardModel rhs)
					{
						if (lhs.mID.compareToIgnoreCase(rhs.mID) > 0)
							return 1;
						else
							return -1;
					}
				});
	
				ArrayList<CardModel> cardResatul = new ArrayList<CardModel>();
				if (cards.size() > 0)
				{
					// IDs with no matching loaded card are dropped; the rest keep the order of
					// searchedCards until the sort below.
					for (String id : searchedCards)
					{
						CardModel card = Bsearch(cards, 0, cards.size() - 1, id);
						if (card != null)
							cardResatul.add(card);
					}
				}
	
				// Handle Group
				AppPreferenceManager.getInstance();
				int sortField = AppPreferenceManager.getSortField(SearchContactsActivity.this);
				// Only sortField 0 (name, with NameComparator) and 1 (company, with
				// CompanyComparator) are sorted and grouped. Other values leave the cards in
				// searchedCards order.
				if (sortField == 0 || sortField == 1)
				{
					// The index language picks the comparator that orders cards into letter
					// sections; values outside 1–7 fall back to EnglishComparator.
					int sortLang = CardModelManager.getSortLangFromIndexMode(SearchContactsActivity.this);
					switch (sortLang)
					{
					case 1: {
						Collections.sort(cardResatul, new KoreanComparator());
						break;
					}
					case 2: {
						Collections.sort(cardResatul, new HiraganaComparator());
						break;
					}
					case 3: {
						Collections.sort(cardResatul, new ZhuyinComparator());
						break;
					}
					case 4: {
						Collections.sort(cardResatul, new PinyinComparator());
						break;
					}
					case 5: {
						Collections.sort(cardResatul, new StrokeComparator());
						break;
					}
					case 6: {
						Collections.sort(cardResatul, new ThaiComparator());
						break;
					}
					case 7: {
						Collections.sort(cardResatul, new SwedenComparator());
						break;
					}
					default: {
						Collections.sort(cardResatul, new EnglishComparator());
						break;
					}
					}
	
					// Re-sorts each run of cards sharing an mLetter header by name or company,
					// without moving cards across headers. Example with headers A,A,B,B,C: at i=2
					// it sorts [0,2) and at i=4 it sorts [2,4), leaving the single C card alone.
					String header = null;
					int start = 0;
					int end = 0;
					for (int i = 0; i < cardResatul.size(); i++)
					{
						CardModel card = cardResatul.get(i);
						if(header == null)
						{
							header = card.mLetter;
							start = i;
						}
						else if (header.equalsIgnoreCase(card.mLetter) == false
								|| i == cardResatul.size() - 1)
						{
							// At the last index, a changed header closes the previous run before
							// the last card (end = size - 1); an unchanged header includes the
							// last card (end = size).
							if (header.equalsIgnoreCase(card.mLetter) == false && i == cardResatul.size() - 1)
							{
								if (i == cardResatul.size() - 1)
								{
									end = cardResatul.size() - 1;
								}
								else
								{
									end = i;
								}
							}
							else if (i == cardResatul.size() - 1)
							{
								end = cardResatul.size();
							}
							else
							{
								end = i;
							}
	
							if (sortField == 0)
								Collections.sort(cardResatul.subList(start, end), new NameComparator());
							else if (sortField == 1)
								Collections.sort(cardResatul.subList(start, end), new CompanyComparator());
							
							header = card.mLetter;
							start = i;
						}
					}
				}
	
				// Copies the ordered cards into a new list before publishing it to
				// mSearchContacts.
				ArrayList<CardModel> searchContacts = new ArrayList<CardModel>();
				for(CardModel card : cardResatul)
					searchContacts.add(card);
				mSearchContacts = searchContacts;
			}
			
			Message message = new Message();
			// mKeyword was emptied by mAdvanceSearchRunnable before this task started, so the
			// message normally carries an empty keyword.
			message.obj = mKeyword;
			message.what = FIND_SEARCH_FINISH;
			mHandler.sendMessage(message);			
			return null;
		}

		/**
		 * Turns one filter group into a list of card IDs. Each condition becomes a WHERE clause
		 * run through Card.queryAdvanceSearchedCardList, the by-date variant, or a category query.
		 * The first counted condition seeds the list, and each later one is merged by AND
		 * (mCondition 0) or OR according to its own mCondition. A null or empty group returns an
		 * empty list.
		 */
		private ArrayList<String> searchContact(ArrayList<FilterCondition> filterCondition)
		{
			ArrayList<String> searchedCardList = new ArrayList<String>();
			if (filterCondition == null || filterCondition.size() <= 0)
				return searchedCardList;

			try
			{
				int i = 0;
				for (FilterCondition condition : filterCondition)
				{
					// Each condition builds its own clause: a FieldType filter from the first
					// switch followed by value tests from the second.
					String str = " WHERE ";
					// Type 9999 is skipped before i is incremented, so if it comes first, the next
					// condition is the one that seeds the list.
					if (condition.mFiledType == 9999)
						continue;
					switch (condition.mFiledType)
					{
					// Maps the condition type to the database FieldType, or to a bracketed pair of
					// FieldTypes for types 0 and 13. Types with no case here, such as 12, 18 and
					// 19, add no FieldType filter.
					case 0:
						str += "(";
						str += "FieldType=1";
						str += " OR ";
						str += "FieldType=105";
						str += ")";
						str += " AND ";
						break;
					case 1:
						str += "FieldType=2";
						str += " AND ";
						break;
					case 2:
						str += "FieldType=4";
						str += " AND ";
						break;
					case 3:
						str += "FieldType=5";
						str += " AND ";
						break;
					case 4:
						str += "FieldType=6";
						str += " AND ";
						break;
					case 5:
						str += "FieldType=3";
						str += " AND ";
						break;
					case 6:
						str += "FieldType=7";
						str += " AND ";
						break;
					case 7:
						str += "FieldType=8";
						str += " AND ";
						break;
					case 8:
						str += "FieldType=9";
						str += " AND ";
						break;
					case 9:
						str += "FieldType=14";
						str += " AND ";
						break;
					case 10:
						str += "FieldType=11";
						str += " AND ";
						break;
					case 13:
						str += "(";
						str += "FieldType=10";
						str += " OR ";
						str += "FieldType=104";
						str += ")";
						str += " AND ";
						break;
					default: {
						str += "";
						break;
					}
					}

					ArrayList<String> searchedCards = null;
					switch (condition.mFiledType)
					{
					// Type 0 tests FieldValue and Data1–Data9. When the keyword equals at least
					// one of its converted forms, each column is matched against both the
					// simplified and the traditional pattern; otherwise it is matched against the
					// keyword alone. All values are bound as LIKE arguments with % on both sides.
					case 0:
					{
						String trad_keyword, simp_keyword;
						String srt_keyword = condition.mValue1;
						
						if(srt_keyword == null)
							srt_keyword = "";
						
						simp_keyword = JChineseConvertor.getInstance().t2s(srt_keyword);
						trad_keyword = JChineseConvertor.getInstance().s2t(srt_keyword);
						boolean is_simp_keyword = srt_keyword.equalsIgnoreCase(simp_keyword);
						boolean is_trad_keyword = srt_keyword.equalsIgnoreCase(trad_keyword);
						
						if(!is_simp_keyword && !is_trad_keyword)
						{
							str += "(";
							str += "FieldValue LIKE ?";
							str += " OR Data1 LIKE ?";
							str += " OR Data2 LIKE ?";
							str += " OR Data3 LIKE ?";
							str += " OR Data4 LIKE ?";
							str += " OR Data5 LIKE ?";
							str += " OR Data6 LIKE ?";
							str += " OR Data7 LIKE ?";
							str += " OR Data8 LIKE ?";
							str += " OR Data9 LIKE ?";
							str += ")";
							
							String[] selectionArgs = new String[] {
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}
						else
						{
							str += "(";
							str += "FieldValue LIKE ? OR FieldValue LIKE ?";
							str += " OR Data1 LIKE ? OR Data1 LIKE ?";
							str += " OR Data2 LIKE ? OR Data2 LIKE ?";
							str += " OR Data3 LIKE ? OR Data3 LIKE ?";
							str += " OR Data4 LIKE ? OR Data4 LIKE ?";
							str += " OR Data5 LIKE ? OR Data5 LIKE ?";
							str += " OR Data6 LIKE ? OR Data6 LIKE ?";
							str += " OR Data7 LIKE ? OR Data7 LIKE ?";
							str += " OR Data8 LIKE ? OR Data8 LIKE ?";
							str += " OR Data9 LIKE ? OR Data9 LIKE ?";
							str += ")";

							String[] selectionArgs = new String[] {
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}
						break;
					}
					// Types 1–3 use the same variant logic on a smaller column set: FieldValue,
					// Data1, Data2, Data4 and Data6.
					case 1:
					case 2:
					case 3:
					{
						String trad_keyword, simp_keyword;
						String srt_keyword = condition.mValue1;
						
						if(srt_keyword == null)
							srt_keyword = "";
						
						simp_keyword = JChineseConvertor.getInstance().t2s(srt_keyword);
						trad_keyword = JChineseConvertor.getInstance().s2t(srt_keyword);
						boolean is_simp_keyword = srt_keyword.equalsIgnoreCase(simp_keyword);
						boolean is_trad_keyword = srt_keyword.equalsIgnoreCase(trad_keyword);
						
						if(!is_simp_keyword && !is_trad_keyword)
						{
							str += "(";
							str += "FieldValue LIKE ?";
							str += " OR Data1 LIKE ?";
							str += " OR Data2 LIKE ?";
							str += " OR Data4 LIKE ?";
							str += " OR Data6 LIKE ?";
							str += ")";
							
							String[] selectionArgs = new String[] {
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}
						else
						{
							str += "(";
							str += "FieldValue LIKE ? OR FieldValue LIKE ?";
							str += " OR Data1 LIKE ? OR Data1 LIKE ?";
							str += " OR Data2 LIKE ? OR Data2 LIKE ?";
							str += " OR Data4 LIKE ? OR Data4 LIKE ?";
							str += " OR Data6 LIKE ? OR Data6 LIKE ?";
							str += ")";

							String[] selectionArgs = new String[] {
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}

						break;
					}

					// These types match FieldValue only, with the keyword as typed and no script
					// conversion.
					case 4:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 13:
					{	
						String srt_keyword = condition.mValue1;
						
						if(srt_keyword == null)
							srt_keyword = "";
						
						str += "FieldValue LIKE ?";
						
						String[] selectionArgs = new String[] {
								"%" + srt_keyword + "%" };
						searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						break;
					}
					// Type 5 applies the variant logic to FieldValue and Data1–Data6.
					case 5:
					{
						String trad_keyword, simp_keyword;
						String srt_keyword = condition.mValue1;
						
						if(srt_keyword == null)
							srt_keyword = "";
						
						simp_keyword = JChineseConvertor.getInstance().t2s(srt_keyword);
						trad_keyword = JChineseConvertor.getInstance().s2t(srt_keyword);
						boolean is_simp_keyword = srt_keyword.equalsIgnoreCase(simp_keyword);
						boolean is_trad_keyword = srt_keyword.equalsIgnoreCase(trad_keyword);
						
						if(!is_simp_keyword && !is_trad_keyword)
						{
							str += "(";
							str += "FieldValue LIKE ?";
							str += " OR Data1 LIKE ?";
							str += " OR Data2 LIKE ?";
							str += " OR Data3 LIKE ?";
							str += " OR Data4 LIKE ?";
							str += " OR Data5 LIKE ?";
							str += " OR Data6 LIKE ?";
							str += ")";
	
							String[] selectionArgs = new String[] {
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%",
									"%" + srt_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}
						else
						{
							str += "(";
							str += "FieldValue LIKE ? OR FieldValue LIKE ?";
							str += " OR Data1 LIKE ? OR Data1 LIKE ?";
							str += " OR Data2 LIKE ? OR Data2 LIKE ?";
							str += " OR Data3 LIKE ? OR Data3 LIKE ?";
							str += " OR Data4 LIKE ? OR Data4 LIKE ?";
							str += " OR Data5 LIKE ? OR Data5 LIKE ?";
							str += " OR Data6 LIKE ? OR Data6 LIKE ?";
							str += ")";
	
							String[] selectionArgs = new String[] {
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%",
									"%" + simp_keyword + "%",
									"%" + trad_keyword + "%" };
							searchedCards = Card.queryAdvanceSearchedCardList(str, selectionArgs);
						}
						break;
					}
					// Type 12 is a category filter. The IDs in mValues are parsed as integers, and
					// the matching card IDs are taken from the card models returned for those
					// categories.
					case 12: {
						ArrayList<Integer> categoryIDs = new ArrayList<Integer>();

						for (String category : condition.mValues)
							categoryIDs.add(Integer.valueOf(category));
						ArrayList<CardModel> bizCardList = Card.querySimpleCardListBySearch(SearchContactsActivity.this, categoryIDs, true);
						searchedCards = new ArrayList<String>();
						for (CardModel item : bizCardList)
							searchedCards.add(item.mID);
						break;
					}
					// Date filters are written inline: quotes are doubled and the day gets a
					// start-of-day or end-of-day time suffix, making an inclusive range. Example:
					// both bounds set gives " WHERE CreateTime >= '<d1>T00:00:00Z' AND CreateTime
					// <= '<d2>T23:59:59Z'". With neither bound set, "1=1" matches every card.
					case 18:
					{
						String date1 = condition.mValue1;
						String date2 = condition.mValue2;
						if (date1 != null && date1.length() > 0)
						{
							date1 = date1.replace("'", "''") + "T00:00:00Z";
							str += "CreateTime" + " >= '" + date1 + "'";
							if (date2 != null && date2.length() > 0)
							{
								date2 = date2.replace("'", "''") + "T23:59:59Z";
								str += " AND ";
								str += "CreateTime" + " <= '" + date2 + "'";
							}
						}
						else if (date2 != null && date2.length() > 0)
						{
							date2 = date2.replace("'", "''") + "T23:59:59Z";
							str += "CreateTime" + " <= '" + date2 + "'";
						}
						else
							str += "1=1";

						searchedCards = Card.queryAdvanceSearchedCardListByDate(str);
						break;
					}
					// Same range handling as type 18, applied to ModifiedTime.
					case 19:
					{
						String date1 = condition.mValue1;
						String date2 = condition.mValue2;

						if (date1 != null && date1.length() > 0)
						{
							date1 = date1.replace("'", "''") + "T00:00:00Z";
							str += "ModifiedTime" + " >= '" + date1 + "'";
							if (date2 != null && date2.length() > 0)
							{
								date2 = date2.replace("'", "''") + "T23:59:59Z";
								str += " AND ";
								str += "ModifiedTime" + " <= '" + date2 + "'";
							}
						}
						else if (date2 != null && date2.length() > 0)
						{
							date2 = date2.replace("'", "''") + "T23:59:59Z";
							str += "ModifiedTime" + " <= '" + date2 + "'";
						}
						else
							str += "1=1";

						searchedCards = Card.queryAdvanceSearchedCardListByDate(str);
						break;
					}
					default: {
						// Unknown types produce null, which the AND merge skips and the OR merge
						// does not add, so they leave the list unchanged.
						searchedCards = null;
						break;
					}
					}

					if (i != 0)
					{
						// An AND step keeps only IDs present in both lists. An empty match list
						// empties the accumulated list, while null (an unknown type) leaves it as
						// it is.
						if (condition.mCondition == 0) // AND
						{
							if (searchedCards != null)
								searchedCardList = andCondition(searchedCardList, searchedCards);
						}
						else
						{
							// An OR step appends the new matches and then drops one copy of each
							// adjacent equal pair after the IDComparator sort. Example: [x,y] OR
							// [y,z] becomes x,y,y,z; y is recorded once and one copy removed,
							// giving x,y,z.
							if (searchedCards != null && searchedCards.size() > 0)
								searchedCardList.addAll(searchedCards);

							if (searchedCardList.size() > 1)
							{
								Collections.sort(searchedCardList, new IDComparator());
								ArrayList<String> tmpCardList = new ArrayList<String>();
								for (int k = 0; k < searchedCardList.size(); k++)
								{
									if (k != searchedCardList.size() - 1)
									{
										String id1 = searchedCardList.get(k);
										String id2 = searchedCardList.get(k + 1);
										if (id1.compareToIgnoreCase(id2) == 0)
											tmpCardList.add(id1);
									}
								}
								for (String id : tmpCardList)
									searchedCardList.remove(id);
							}
						}
					}
					else
					{
						// The first counted condition seeds the list; if it matches nothing, later
						// AND steps keep the list empty, while OR steps can still add to it.
						if (searchedCards != null && searchedCards.size() > 0)
							searchedCardList.addAll(searchedCards);
					}
					i++;
				}
			}
			catch (IOException e)
			{
				// On an IOException, the IDs gathered by the conditions processed so far are
				// returned.
				e.printStackTrace();
			}
			return searchedCardList;
		}

		/**
		 * Intersects in place: both lists are sorted with IDComparator, and each srcCardList ID
		 * not found in desCardList is removed. prev moves forward only when the scan passes an
		 * ID's position, so for each src ID the scan skips earlier des entries. Example: src
		 * [a,b,c], des [b,c,d] → a stops at b (a < b) and is removed, b and c are found, and the
		 * result is [b,c]. A null des leaves src unchanged; an empty des removes every src ID. The
		 * scan assumes IDComparator orders the same way as compareToIgnoreCase.
		 */
		private ArrayList<String> andCondition(ArrayList<String> srcCardList, ArrayList<String> desCardList)
		{
			if (desCardList != null)
			{
				Collections.sort(desCardList, new IDComparator());
				Collections.sort(srcCardList, new IDComparator());
				ArrayList<String> tmpCardList = new ArrayList<String>();
				boolean isFound = false;
				int prev = 0;
				for (int i = 0; i < srcCardList.size(); i++)
				{
					isFound = false;
					String id1 = srcCardList.get(i);
					for (int j = prev; j < desCardList.size(); j++)
					{
						String id2 = desCardList.get(j);
						if (id1.compareToIgnoreCase(id2) == 0)
						{
							isFound = true;
							break;
						}
						else if (id1.compareToIgnoreCase(id2) < 0)
						{
							prev = j;
							break;
						}
					}

					if (!isFound)
					{
						tmpCardList.add(id1);
					}
				}

				for (String id : tmpCardList)
				{
					srcCardList.remove(id);
				}
			}

			return srcCardList;
		}

		/**
		 * Recursive binary search over the inclusive range [lo, hi] of a list sorted by mID
		 * ignoring case; it returns null once the range is empty. Example: IDs [a,c,e] with key d
		 * → mid 1 (c, d > c) → range [2,2], mid 2 (e, d < e) → range [2,1] → null.
		 */
		CardModel Bsearch(ArrayList<CardModel> array, int lo, int hi, String key)
		{
			if (lo > hi)
				return null;

			int mid = lo + (hi - lo) / 2;
			CardModel obj = array.get(mid);

			if (key.compareToIgnoreCase(obj.mID) == 0)
				return obj; // found
			else if (key.compareToIgnoreCase(obj.mID) < 0) // search left half
				return Bsearch(array, lo, mid - 1, key);
			else
				// search right half
				return Bsearch(array, mid + 1, hi, key);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Hides the spinner from mAdvanceSearchRunnable, then wakes any back-navigation waiter
			// in the same way as SearchTask.
			hideProgressDialog();
			super.onPostExecute(result);
			// runs on UI thread after doInBackground() is finished
			synchronized (mSignal)
			{
				mSignal.notifyAll();
			}
		}
	}

	/**
	 * Fills the side viewer pane when the layout has one and returns true; otherwise returns false
	 * so that callers open CardViewerActivity instead. The pane always receives a one-card list
	 * built from the selected card.
	 */
	private boolean loadCardViewerIfExist()
	{
		// handle card viewer.
		if (mIsCardViewerLayoutExist)
		{
			CardModel login = new CardModel();
			// With no results, the last-shown markers are cleared and login stays an empty
			// CardModel, so the pane shows a blank card.
			if (mSearchContacts == null || mSearchContacts.size() <= 0)
			{
				mLastSelectedGroupCardID = null;
				mLastSelectedGroupCardModifiedTime = null;
			}
			else
			{
				// Without a valid selection, the first result is selected and the last-shown
				// markers are cleared, which forces the reload below. If the selected ID is not in
				// the results, login stays an empty CardModel.
				if (StringUtil.isValid(mSelectedGroupCardID) == false)
				{
					mSelectedGroupCardID = mSearchContacts.get(0).mID;
					mLastSelectedGroupCardID = null;
					mLastSelectedGroupCardModifiedTime = null;
				}

				for (CardModel item : mSearchContacts)
				{
					if (item.mID.equals(mSelectedGroupCardID))
					{
						login = item;
						break;
					}
				}
			}
			
			// The first call creates the fragment for the one-card list at position 0. Later calls
			// reload it only when the card's ID or modified time differs from what was last shown.
			if (mCardViewerPagerFragment == null)
			{
				CardViewerActivity.mCustomSimpleCardList.clear();
				CardViewerActivity.mCustomSimpleCardList.add(login);
				CardViewerActivity.mPagerPosition = 0;
				mCardViewerPagerFragment = CardViewerPagerFragment.newInstance(0);
				getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CardViewerFragment, mCardViewerPagerFragment).commit();
			}
			else if (StringUtil.isValid(mLastSelectedGroupCardID) == false 
					|| mLastSelectedGroupCardID.equals(login.mID) == false
					|| StringUtil.isValid(mLastSelectedGroupCardModifiedTime) == false
					|| mLastSelectedGroupCardModifiedTime.equals(login.mModifiedTime) == false)
			{
				CardViewerActivity.mCustomSimpleCardList.clear();
				CardViewerActivity.mCustomSimpleCardList.add(login);
				CardViewerActivity.mPagerPosition = 0;
				mCardViewerPagerFragment.loadSimpleCardListTask(true);
			}
			// Recorded after every call, so the next call can detect a different card or an edit
			// to the same card.
			mLastSelectedGroupCardID = login.mID;
			mLastSelectedGroupCardModifiedTime = login.mModifiedTime;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The dialog is built once and reused by later advanced searches; it cannot be cancelled by
	 * the user.
	 */
	private void showProgressDialog()
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(SearchContactsActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	private void hideProgressDialog()
	{
		// Dismisses only a dialog that is showing, and skips dismissing once the activity is
		// finishing.
		if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing())
			mProgressDialog.dismiss();
	}
}

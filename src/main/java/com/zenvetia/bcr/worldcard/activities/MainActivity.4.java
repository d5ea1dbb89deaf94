package com.zenvetia.bcr.worldcard.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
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
import com.zenvetia.bcr.worldcard.interfaces.coverflow.CoverFlowFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.LeftDrawerFragment;
import com.zenvetia.bcr.worldcard.interfaces.main.MainFragmentPagerAdapter;
import com.zenvetia.bcr.worldcard.interfaces.main.slidingtab.SlidingTabLayout;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public class MainActivity extends FragmentStateLossActivity {

	public SlidingTabLayout mSlidingTabLayout;
	private CoverFlowFragment mCoverFlowFragment;
	public MainFragmentPagerAdapter mMainFragmentPagerAdapter;
	public ViewPager mMainViewPager;
	public FrameLayout mLeftFrame;
	/**
	 * Static, so shared by every instance of this activity; batchCardHolderList keeps it in
	 * display order.
	 */
	public static LinkedList<CardModel> mGroupCardList = new LinkedList<>();
	public static LinkedList<CardModel> mFavoritesList = new LinkedList<>();
	/**
	 * Set when a tip sequence is scheduled and cleared when it ends; the card holder, favorites
	 * and card viewer tips check it so their sequences do not overlap.
	 */
	public boolean mIsShowingTips;

	public static boolean mIsCardViewerLayoutExist = false;

	private static CardViewerPagerFragment mCardViewerPagerFragment;

	/**
	 * Adds a card to the shared static mGroupCardList in the order of the given mode, skipping a
	 * card whose mID is already listed. Inserts and sorts hold the list's own monitor.
	 */
	private void batchCardHolderList(Context context, CardModel card, int mode) {
		if (hasCardFromCardList(card.mID) == true)	//If we have the same card in our card list, we do not add it into the list.
			return;
		else {
			int cardListSize = mGroupCardList.size();

			if (cardListSize == 0) {	//If we have no any card in our card list, we can just add this card into the list.
				mGroupCardList.add(card);
			}
			else {
				// Mode 5 orders by modified time and every other mode except 0 and 1 by created
				// time. Timestamps are compared as text, ignoring case.
				if ((mode != 0) && (mode != 1)) {	//Time ordered modes (neither name nor company)
					synchronized (mGroupCardList) {
						int i = 0;
						for (CardModel cardItem : mGroupCardList) {
							if (mode == 5) {	//Ordered by modified time
								if (card.mModifiedTime.compareToIgnoreCase(cardItem.mModifiedTime) > 0) {
									if (i > 0) {
										mGroupCardList.add(i - 1, card);
										break;
									} else {
										mGroupCardList.add(i, card);
										break;
									}
								}
							} else {
								if (card.mCreatedTime.compareToIgnoreCase(cardItem.mCreatedTime) > 0) {
									if (i > 0) {
										mGroupCardList.add(i - 1, card);
										break;
									} else {
										mGroupCardList.add(i, card);
										break;
									}
								}
							}
							i++;
						}
					}
				}
				else {
					if ((mode == 0) || (mode == 1)) {	//Sorted by name or by company
						synchronized (mGroupCardList) {
							int i = 0;
							for (CardModel cardItem : mGroupCardList) {
								// Inserts before the first card sharing the new card's letter; for
								// letters A, B, D a card with letter B goes to index 1. With no
								// match the card is appended, and the full sort below moves it
								// into place.
								if (cardItem.mLetter.equalsIgnoreCase(card.mLetter)) {
									mGroupCardList.add(i, card);
									break;
								}
								i++;
							}

							if(i >= cardListSize) {
								mGroupCardList.add(card);
							}
						}
					}
				}
			}

			// In these modes the final order comes from the sorts below rather than from the
			// insertion point above, apart from cards the comparators treat as equal.
			if ((mode == 0) || (mode == 1)) {
				synchronized (mGroupCardList) {
					// The stored sort language picks the comparator; any value other than 1 to 7
					// falls back to EnglishComparator.
					int sortLanguage = CardModelManager.getSortLangFromIndexMode(context);
					switch (sortLanguage) {
						case 7:
							Collections.sort(mGroupCardList, new SwedenComparator());
							break;
						case 1:
							Collections.sort(mGroupCardList, new KoreanComparator());
							break;
						case 6:
							Collections.sort(mGroupCardList, new ThaiComparator());
							break;
						case 5:
							Collections.sort(mGroupCardList, new StrokeComparator());
							break;
						case 4:
							Collections.sort(mGroupCardList, new PinyinComparator());
							break;
						case 3:
							Collections.sort(mGroupCardList, new ZhuyinComparator());
							break;
						case 2:
							Collections.sort(mGroupCardList, new HiraganaComparator());
							break;
						default:
							Collections.sort(mGroupCardList, new EnglishComparator());
					}
				}
				// Second pass sorts each run of cards with equal mLetter using the name or company
				// comparator, keeping the letter order from the language sort. Sorting a subList
				// of a LinkedList only replaces elements in place, so the for-each iterator over
				// the same list stays valid.
				synchronized (mGroupCardList) {
					String tempLetter = null;
					int cardIndex = 0, startIndex = 0;

					for (CardModel cardItem : mGroupCardList) {
						if (tempLetter == null) {
							tempLetter = cardItem.mLetter;
							startIndex = cardIndex;
						} else {
							// A run ends when the letter changes or the last card is reached.
							// Example with letters A, A, B, B: at index 2 the range 0..2 is
							// sorted; at index 3 the letter is still B, so nEnd becomes 4 and
							// range 2..4 is sorted, taking in the last card.
							if ((cardIndex == mGroupCardList.size()-1)|| (!tempLetter.equalsIgnoreCase(cardItem.mLetter))) {
								if (mode == 0)
									Collections.sort(mGroupCardList.subList(startIndex, cardIndex), new NameComparator());
								else if (mode == 1)
									Collections.sort(mGroupCardList.subList(startIndex, cardIndex), new CompanyComparator());

								int nEnd;

								if (tempLetter.equalsIgnoreCase(cardItem.mLetter)) {
									nEnd = (cardIndex == mGroupCardList.size()-1)? mGroupCardList.size():cardIndex;
								}
								else {
									// When the last card starts a new letter it is a run of one
									// and needs no sort, so the range stops before it.
									nEnd = (cardIndex == mGroupCardList.size()-1)? mGroupCardList.size()-1:cardIndex;
								}

								if (mode == 0)
									Collections.sort(mGroupCardList.subList(startIndex, nEnd), new NameComparator());
								else if (mode == 1)
									Collections.sort(mGroupCardList.subList(startIndex, nEnd), new CompanyComparator());

								tempLetter = cardItem.mLetter;
								startIndex = cardIndex;
							}
						}

						cardIndex++;
					}
				}
			}
		}
	}

	private void showRightDrawerTips()  {
		if(AppPreferenceManager.getInstance().getIsFirstOpenNotify(this) == true)  {
			mIsShowingTips = true;
			lockOrientation();
			// Posting defers building the tips to a later pass of the message loop instead of
			// running it inside this call.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TipsManager tipsManager = new TipsManager(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Only a click on the tip clears the first-open flag; any other
							// message still unlocks orientation, so the tip shows again next time.
							if (msg.what == R.id.click_tips)
								AppPreferenceManager.getInstance().setIsFirstOpenNotify(MainActivity.this, false);

							unlockOrientation();
							mIsShowingTips = false;

							super.handleMessage(msg);
						}
					});

					String strTips[] = new String[]{getString(R.string.Tip_title_rightdrawer_notify)};
					String strTipsDescription[] = new String[]{getString(R.string.Tip_content_rightdrawer_notify)};
					int[] mappingTargets = new int[]{R.id.tips_rightdrawer_notify};

					for (int i = 0; i < strTips.length; i++) {
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(strTips[i]);
						window.setDescription(strTipsDescription[i]);

						window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.RECT);
						tipsManager.add(window);
					}

					ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
					if (tipsWindows != null && tipsWindows.size() > 0) {
						tipsManager.play();
					} else {
						unlockOrientation();
						mIsShowingTips = false;
					}
				}
			}, 0);
		}
		else
			unlockOrientation();
	}

	private void showLeftDrawerTips() {
		if (AppPreferenceManager.getInstance().getIsFirstOpenCategory(this) == true) {
			mIsShowingTips = true;
			lockOrientation();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TipsManager tipsManager = new TipsManager(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == R.id.click_tips)
								AppPreferenceManager.getInstance().setIsFirstOpenCategory(MainActivity.this, false);

							unlockOrientation();
							mIsShowingTips = false;

							super.handleMessage(msg);
						}
					});

					// Walk down the left drawer's view tree to the text view of the first category item
					FrameLayout frameLayout = mLeftFrame;
					// Each cast depends on the exact child order of the drawer layouts; another
					// layout makes a cast throw ClassCastException, and a missing child makes
					// getChildAt return null.
					LinearLayout containerLayout = (LinearLayout) frameLayout.getChildAt(0);
					FrameLayout categoryLayer = (FrameLayout) containerLayout.getChildAt(1);
					RecyclerView categoryRecyclerView = (RecyclerView)categoryLayer.getChildAt(0);
					// Takes the second child of the recycler view, so at least two item views must
					// be attached when this runs.
					categoryLayer = (FrameLayout) categoryRecyclerView.getChildAt(1);
					LinearLayout categoryItem = (LinearLayout) categoryLayer.getChildAt(0);
					LinearLayout categoryItemLayout = (LinearLayout) categoryItem.getChildAt(1);
					LinearLayout categoryItemTextLayout = (LinearLayout) categoryItemLayout.getChildAt(0);
					TextView categoryItemTextView = (TextView) categoryItemTextLayout.getChildAt(0);

					String strTips[] = new String[]{getString(R.string.Tip_title_leftdrawer_category)
							, getString(R.string.Tip_title_leftdrawer_edit_category)};
					String strTipsDescription[] = new String[]{getString(R.string.Tip_content_leftdrawer_category)
							, getString(R.string.Tip_content_leftdrawer_edit_category)};
					int[] mappingTargets = new int[]{categoryItemTextView.getId()
							, LeftDrawerFragment.mButtonGroupSectionSettings.getId()};

					for (int i = 0; i < strTips.length; i++) {
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(strTips[i]);
						window.setDescription(strTipsDescription[i]);

						window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.CIRCLE);
						tipsManager.add(window);
					}

					ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
					if (tipsWindows != null && tipsWindows.size() > 0) {
						tipsManager.play();
					} else {
						unlockOrientation();
						mIsShowingTips = false;
					}
				}
			}, 0);
		} else
			unlockOrientation();
	}

	/**
	 * Synchronized on the activity. The chain starts only in portrait, while no tips are showing
	 * and the cover flow is not visible.
	 */
	public synchronized void showCardHolderTips() {
		Configuration configuration = getResources().getConfiguration();

		if ((!mIsShowingTips) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if ((mCoverFlowFragment == null) || (!mCoverFlowFragment.isVisible())) {
				showCardHolderHaveDataTips();
			}
		}
	}

	private void showCardHolderHaveDataTips() {
		if (!mIsShowingTips) {
			if ((AppPreferenceManager.getInstance().getIsFirstOpenCardHolderHaveData(this) == true) && (MainActivity.mGroupCardList.size() > 0)){
				mIsShowingTips = true;
				lockOrientation();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TipsManager tipsManager = new TipsManager(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == R.id.click_tips)
									AppPreferenceManager.getInstance().setIsFirstOpenCardHolderHaveData(MainActivity.this, false);

								// Orientation stays locked here: showCardViewerFragmentTips either
								// hands off to the card viewer fragment or releases the lock.
								mIsShowingTips = false;
								showCardViewerFragmentTips();

								super.handleMessage(msg);
							}
						});

						String strTips[] = new String[]{getString(R.string.Tip_title_cardholder_category_button)
								, getString(R.string.Tip_title_cardholder_favorites_holder)};
						String strTipsDescription[] = new String[]{getString(R.string.Tip_content_cardholder_category_button)
								, getString(R.string.Tip_content_cardholder_favorites_holder)};
						// Needs at least two tab icons; the favorites tip points at the icon at
						// index 1.
						int[] mappingTargets = new int[]{R.id.frameLayout_LeftDrawerButton, mSlidingTabLayout.mTabViewIconList.get(1).getId()};

						for (int i = 0; i < strTips.length; i++) {
							TipsWindow window = new TipsWindow(MainActivity.this);
							window.setTitle(strTips[i]);
							window.setDescription(strTipsDescription[i]);

							window.setMainTarget(new ViewTarget(mappingTargets[i], MainActivity.this));
							window.setMainTargetVisible(true);
							window.setButtonDismiss(true);

							window.setDrawType(FocusRegionType.CIRCLE);
							tipsManager.add(window);
						}

						if ((mMainViewPager != null) && (mMainViewPager.getVisibility() == View.VISIBLE)) {
							final Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_tips_sliding_gesture_down);
							final int iconWidth = drawable.getIntrinsicWidth();
							final int iconHeight = drawable.getIntrinsicHeight();

							final int[] location = new int[2];
							mMainViewPager.getLocationInWindow(location);

							final int iconLeft = location[0] + (mMainViewPager.getWidth() / 2) - (iconWidth / 2);
							final int iconTop = location[1] + (mMainViewPager.getHeight() / 2) - (iconHeight / 2);

							Target customTarget = new Target() {
								@Override
								public Point getPoint() {
									return new Point(location[0] + (mMainViewPager.getWidth() / 2),
											location[1] + (mMainViewPager.getHeight() / 2));
								}

								@Override
								public Rect getRect() {
									return new Rect(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
								}

								@Override
								public int getWidth() {
									return iconWidth;
								}

								@Override
								public int getHeight() {
									return iconHeight;
								}

								@Override
								public void refreshTarget() {
								}
							};
						}

						// Added after the loop, so it follows the category and favorites windows
						// in the manager's list.
						TipsWindow window = new TipsWindow(MainActivity.this);
						window.setTitle(getString(R.string.Tip_title_more_func));
						window.setDescription(getString(R.string.Tip_content_more_func));

						window.setMainTarget(new ViewTarget(R.id.frameLayout_RightDrawerButton, MainActivity.this));
						window.setMainTargetVisible(true);
						window.setButtonDismiss(true);

						window.setDrawType(FocusRegionType.CIRCLE);
						tipsManager.add(window);

						ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
						if (tipsWindows != null && tipsWindows.size() > 0) {
							tipsManager.play();
						} else {
							unlockOrientation();
							mIsShowingTips = false;
						}
					}
				}, 0);

			} else {
				// With the card holder tips already seen or no cards, the chain goes straight on
				// to the card viewer tips.
				showCardViewerFragmentTips();
			}
		}
	}

	private void showFavoritesHolderTips() {
		if (!mIsShowingTips) {
			if ((AppPreferenceManager.getInstance().getIsFirstOpenFavoritesHolder(this) == true) && (MainActivity.mFavoritesList.size() > 0)) {
				mIsShowingTips = true;
				lockOrientation();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TipsManager tipsManager = new TipsManager(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == R.id.click_tips)
									AppPreferenceManager.getInstance().setIsFirstOpenFavoritesHolder(MainActivity.this, false);

								unlockOrientation();
								mIsShowingTips = false;

								super.handleMessage(msg);
							}
						});

						String strTips[] = new String[]{getString(R.string.Tip_title_favoritesholder_order)
								, getString(R.string.Tip_title_favoritesholder_action_button)
						};
						String strTipsDescription[] = new String[]{getString(R.string.Tip_content_favoritesholder_order)
								, getString(R.string.Tip_content_favoritesholder_action_button)
						};

						View[] views = new View[2];

						// Reaches into the first attached row of the favorites list; child 5 of
						// that row holds the view for the second tip, so a row must be attached
						// when this runs.
						FrameLayout frameLayout = (FrameLayout) MainActivity.this.mMainFragmentPagerAdapter.mFavoritesFragment.mRecyclerViewCardList.getChildAt(0);
						LinearLayout linearLayout = (LinearLayout) frameLayout.getChildAt(0);

						views[0] = MainActivity.this.mMainFragmentPagerAdapter.mFavoritesFragment.mFabSort;

						frameLayout = (FrameLayout) linearLayout.getChildAt(5);
						views[1] = (FrameLayout) frameLayout.getChildAt(0);

						for (int i = 0; i < strTips.length; i++) {
							TipsWindow window = new TipsWindow(MainActivity.this);
							window.setTitle(strTips[i]);
							window.setDescription(strTipsDescription[i]);

							window.setMainTarget(new ViewTarget(views[i].getId(), MainActivity.this));
							window.setMainTargetVisible(true);
							window.setButtonDismiss(true);

							window.setDrawType(FocusRegionType.CIRCLE);
							tipsManager.add(window);
						}

						ArrayList<TipsWindow> tipsWindows = tipsManager.getTipsWindowList();
						if (tipsWindows != null && tipsWindows.size() > 0) {
							tipsManager.play();
						} else {
							unlockOrientation();
							mIsShowingTips = false;
						}
					}
				}, 0);
			} else {
				unlockOrientation();
				mIsShowingTips = false;
			}
		}
	}

	/**
	 * Last step of the card holder chain: hands off to the current card viewer fragment's tips
	 * when the viewer layout and its fragment exist, otherwise releases the orientation lock and
	 * the showing flag.
	 */
	private void showCardViewerFragmentTips() {
		if (!mIsShowingTips) {
			if ((mIsCardViewerLayoutExist) && (mCardViewerPagerFragment != null) && (mCardViewerPagerFragment.mCardViewerPagerAdapter != null)
			 	&& (mCardViewerPagerFragment.mCardViewerPagerAdapter.mCurrentCardViewerFragment != null)) {
				mCardViewerPagerFragment.mCardViewerPagerAdapter.mCurrentCardViewerFragment.showTips();
			} else {
				unlockOrientation();
				mIsShowingTips = false;
			}
		}
	}
}

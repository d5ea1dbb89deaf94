package com.zenvetia.bcr.worldcard.superstore;

/**
 * One order from the PP market wizard: the product, how many, who picks it up at which store,
 * and the business number and title for the invoice when one is wanted. Built by Builder.
 */
public class PPMarketOrder {
	/** Unit price of the product. */
	public static final int PRICE = 100;

	private final String mProductName;
	private final int mProductCount;
	private final int mProductUnitPrice;
	private final String mCustomerName;
	private final String mCustomerPhone;
	private final String mBusinessNumber;
	private final String mBusinessTitle;
	private final String mFamilyStoreNumber;
	private final String mNote;
	private final String mInfo;

	private PPMarketOrder(Builder builder) {
		mProductName = builder.mProductName;
		mProductCount = builder.mProductCount;
		mProductUnitPrice = builder.mProductUnitPrice;
		mCustomerName = builder.mCustomerName;
		mCustomerPhone = builder.mCustomerPhone;
		// The business fields belong to the order only when the customer asked for them.
		mBusinessNumber = builder.mIsNeedBusinessNumber ? builder.mBusinessNumber : "";
		mBusinessTitle = builder.mIsNeedBusinessNumber ? builder.mBusinessTitle : "";
		mFamilyStoreNumber = builder.mFamilyStoreNumber;
		mNote = builder.mNote;
		mInfo = builder.mInfo;
	}

	public String getProductName() {
		return mProductName;
	}

	public int getProductCount() {
		return mProductCount;
	}

	public int getProductTotalPrice() {
		return mProductCount * mProductUnitPrice;
	}

	public String getCustomerName() {
		return mCustomerName;
	}

	public String getCustomerPhone() {
		return mCustomerPhone;
	}

	public String getBusinessNumber() {
		return mBusinessNumber;
	}

	public String getBusinessTitle() {
		return mBusinessTitle;
	}

	public String getFamilyStoreNumber() {
		return mFamilyStoreNumber;
	}

	public String getNote() {
		return mNote;
	}

	public String getInfo() {
		return mInfo;
	}

	public static class Builder {
		private String mProductName = "";
		private int mProductCount = 1;
		private final int mProductUnitPrice = PRICE;
		private String mCustomerName = "";
		private String mCustomerPhone = "";
		private boolean mIsNeedBusinessNumber = false;
		private String mBusinessNumber = "";
		private String mBusinessTitle = "";
		private String mFamilyStoreNumber = "";
		private String mNote = "";
		private String mInfo = "";

		public PPMarketOrder create() {
			return new PPMarketOrder(this);
		}

		public void setProductName(String name) {
			mProductName = name;
		}

		public int getProductCount() {
			return mProductCount;
		}

		public void setProductCount(int count) {
			mProductCount = count;
		}

		public int getProductUnitPrice() {
			return mProductUnitPrice;
		}

		public String getCustomerName() {
			return mCustomerName;
		}

		public void setCustomerName(String name) {
			mCustomerName = name;
		}

		public String getCustomerPhone() {
			return mCustomerPhone;
		}

		public void setCustomerPhone(String phone) {
			mCustomerPhone = phone;
		}

		public boolean getIsNeedBusinessNumber() {
			return mIsNeedBusinessNumber;
		}

		public void setIsNeedBusinessNumber(boolean isNeed) {
			mIsNeedBusinessNumber = isNeed;
		}

		public String getBusinessNumber() {
			return mBusinessNumber;
		}

		public void setBusinessNumber(String number) {
			mBusinessNumber = number;
		}

		public String getBusinessTitle() {
			return mBusinessTitle;
		}

		/** The business name is the title printed on the invoice. */
		public void setBusinessName(String name) {
			mBusinessTitle = name;
		}

		public String getFamilyStoreNumber() {
			return mFamilyStoreNumber;
		}

		public void setFamilyStoreNumber(String number) {
			mFamilyStoreNumber = number;
		}

		public String getNote() {
			return mNote;
		}

		public void setNote(String note) {
			mNote = note;
		}

		public void setInfo(String info) {
			mInfo = info;
		}
	}
}

/*
 * Checks the country pickers built by AddressUtil. Codes the user picks move to the front of the
 * frequent list without changing its length. The name tables line up with the code tables, and the
 * secondary tables have equal lengths.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilTest {

	@Test
	public void recentCountriesComeFirstWithTheirNames() {
		Context context = RuntimeEnvironment.getApplication();
		int before = AddressUtil.getFrequentlyDisplayCountryCodeTable(context, "", 3).length;
		AddressUtil.updateUserDefineCountryCode(context, "jp");
		AddressUtil.updateUserDefineCountryCode(context, "TW");
		String[] codes = AddressUtil.getFrequentlyDisplayCountryCodeTable(context, "", 3);
		// The latest pick comes first and codes keep the case they were given in. The list ends
		// with code 1, whose name is "More". Name lookup gives the same result whatever the case
		// of the code.
		assertEquals("TW,jp,1", codes[0] + "," + codes[1] + "," + codes[codes.length - 1]);
		assertEquals(before, codes.length);
		String[] names = AddressUtil.getFrequentlyCountryNameTable(context, "", 3);
		assertEquals(Arrays.asList(AddressUtil.queryCountryNameByCode(context, "tw", 3), AddressUtil.queryCountryNameByCode(context, "JP", 3), "More"),
				Arrays.asList(names[0], names[1], names[names.length - 1]));
		assertEquals(AddressUtil.getSecondDisplayCountryCodeTable(context).length, AddressUtil.getSecondDisplayCountryNameTable(context, 3).length);
		assertEquals(AddressUtil.getSecondDisplayCountryNameTable(context, 3)[0], AddressUtil.queryCountryNameByCode(context, "zz", 3));
	}
}

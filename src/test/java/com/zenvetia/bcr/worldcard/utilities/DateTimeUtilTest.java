/*
 * Checks that changeDateFormat moves a time between zones, turning 23:30 UTC into 07:30 the next
 * day in GMT+8. It also checks that text that cannot be parsed makes convertStringToUnixTime throw
 * ParseException.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

	@Test
	public void changeDateFormatShiftsTheInstantBetweenZones() throws ParseException {
		assertEquals("2024-03-06 07:30", DateTimeUtil.changeDateFormat("2024-03-05 23:30", "yyyy-MM-dd HH:mm",
				TimeZone.getTimeZone("UTC"), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8")));
		assertThrows(ParseException.class, () -> DateTimeUtil.convertStringToUnixTime("no date", "yyyy-MM-dd"));
	}
}

/*
 * Pins down Converter's round trips between dates and text at second precision, and between
 * integer lists and comma-separated text, including the empty and null cases.
 */
package com.lannevex.reklamoid.services.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Test
    public void datesGoToTheSecondAndBackAndUnreadableTextBecomesNow() {
        // Seconds survive the round trip, while empty text and a null date both give null.
        assertEquals("2019-03-05T14:30:00", Converter.fromDate(Converter.fromDateString("2019-03-05T14:30:00")));
        assertNull(Converter.fromDateString(""));
        assertNull(Converter.fromDate(null));
        // Text in another format gives the current time, not null, so the result is checked
        // against the interval around the call.
        long before = System.currentTimeMillis();
        Date unreadable = Converter.fromDateString("5 March 2019");
        assertTrue(unreadable.getTime() >= before && unreadable.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void indexListsAreStoredAsCommaSeparatedText() {
        Converter converter = new Converter();
        assertEquals("3,1,4", Converter.fromIntegerList(Arrays.asList(3, 1, 4)));
        assertEquals(Arrays.asList(3, 1, 4), converter.fromIntegerListString("3,1,4"));
        // An empty list becomes empty text and then an empty list again, while null text stays
        // null, so the two cases stay distinct.
        assertEquals("", Converter.fromIntegerList(Collections.<Integer>emptyList()));
        assertEquals(Collections.emptyList(), converter.fromIntegerListString(""));
        assertNull(converter.fromIntegerListString(null));
    }
}

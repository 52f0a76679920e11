/*
 * Unit checks of the formatting, date, byte and account-name helpers, each asserted with a fixed
 * input and its expected text or value.
 */
package com.quasanor.VRSportSimple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasanor.VRSportSimple.util.ByteUtil;
import com.quasanor.VRSportSimple.util.ByteUtil2;
import com.quasanor.VRSportSimple.util.DateUtil;
import com.quasanor.VRSportSimple.util.PhoneUtil;
import com.quasanor.VRSportSimple.util.TimeSlotUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The rules the screens and the sensor protocol rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void durationsPacesAndSlotsAsTheScreensShowThem() {
        // 3725 s is 1 h, 2 min and 5 s; a zero duration gives the placeholder passed in.
        assertEquals("01:02:05", DateUtil.formatDuration(3725, "--"));
        assertEquals("--", DateUtil.formatDuration(0, "--"));
        // The input is in milliseconds: 3725999 ms truncates to 3725 s, so the text matches the
        // line above.
        assertEquals("01:02:05", ByteUtil2.formatDuration(3725999));
        // 330 s is 5 min 30 s, shown with minute and second marks.
        assertEquals("5'30\"", ByteUtil2.formatSpeed(330));
        // Slots are five minutes: 30 × 5 = 150 min = 02:30, and 287 × 5 = 1435 min = 23:55.
        assertEquals("02:30", TimeSlotUtil.formatSlot(30));
        assertEquals("23:55", TimeSlotUtil.formatSlot(287));
        assertEquals("2024-03-05", DateUtil.formatDate(2024, 3, 5));
    }

    @Test
    public void dayKeysAndTimeOrder() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The offset day comes back as the yyyyMMdd number of that date, checked against the
        // calendar for yesterday.
        assertEquals(Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(yesterday.getTime())),
                DateUtil.getDateOffset(-1));
        assertTrue(DateUtil.isBefore("2024-03-05 08:00:00", "2024-03-05 09:30:00"));
        // Equal times are not before each other, and text that does not parse gives false rather
        // than an exception.
        assertFalse(DateUtil.isBefore("2024-03-05 09:30:00", "2024-03-05 09:30:00"));
        assertFalse(DateUtil.isBefore("not a time", "2024-03-05 09:30:00"));
    }

    @Test
    public void sensorBytesAreBigEndian() {
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xF4}, ByteUtil.intToBytes(0x010203F4));
        byte[] buffer = new byte[10];
        // A long written at offset 2 fills bytes 2 to 9, most significant byte first, and reads
        // back unchanged.
        ByteUtil.writeLong(buffer, 2, 0x80000000000000FFL);
        assertEquals((byte) 0x80, buffer[2]);
        assertEquals((byte) 0xFF, buffer[9]);
        assertEquals(0x80000000000000FFL, ByteUtil.readLong(buffer, 2));
        // Hex output is uppercase, two digits per byte, separated by spaces.
        assertEquals("01 07 FE", ByteUtil.toHexString(new byte[]{1, 7, (byte) 0xFE}));
    }

    @Test
    public void accountNamesAreToldApart() {
        assertTrue(PhoneUtil.isPhoneNumber("13800000000"));
        // An eleven-digit number beginning 12 is rejected, as is a ten-digit one beginning 13.
        assertFalse(PhoneUtil.isPhoneNumber("12800000000"));
        assertFalse(PhoneUtil.isPhoneNumber("1380000000"));
        assertTrue(PhoneUtil.isEmail("runner@example.com"));
        assertFalse(PhoneUtil.isEmail("runner@"));
    }
}

package com.dorsalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HoraCertaTest {

    // 2024-03-05 14:07:09 UTC, a Tuesday
    private static final long T = 1709647629000L;
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void serverClockFromStoredServerAndLocalTimes() throws Exception {
        new DB(RuntimeEnvironment.getApplication()).saveTime(T);
        HoraCerta hora = new HoraCerta();
        long now = Long.parseLong(hora.get());
        assertTrue(now >= T && now < T + 5000);
        assertEquals("2024-03-05", hora.get("date"));
        String[] data = hora.get("data").split(":");
        assertEquals(String.valueOf(T), data[0]);
        assertTrue(Math.abs(Long.parseLong(data[1]) - System.currentTimeMillis()) < 5000);

        assertEquals("3", hora.get("week", T));
        assertEquals("2024-03-05", hora.get("date", T));
        assertEquals("14:07:09", hora.get("time", T));
        assertEquals("2024-03-05 14:07:09", hora.get("datetime", T));
        assertEquals("05 de março de 2024", hora.get("format", T));
        assertEquals("01 de dezembro de 2023", hora.get("format", 1701388800000L));
        assertNull(hora.get("other", T));
        assertNull(hora.get("date", 0L));
    }

    @Test
    public void noValueWhenNoTimeIsStored() {
        new DB(RuntimeEnvironment.getApplication()).save("1", "7", "10", "k", "{}");
        HoraCerta hora = new HoraCerta();
        assertNull(hora.get());
        assertNull(hora.get("date"));
        assertNull(hora.get("datetime"));
        assertEquals("0:0", hora.get("data"));
    }
}

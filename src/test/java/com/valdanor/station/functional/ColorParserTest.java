package com.valdanor.station.functional;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {

    @Test
    public void parsesServerColours() {
        assertEquals(0xFF58595B, ColorParser.parseColor("#58595B"));
        assertEquals(0x66000000, ColorParser.parse("#66000000"));
        assertEquals(Color.RED, ColorParser.parseColor("red"));
    }

    /** Missing or unreadable colours never throw; they give the fallback (transparent by default). */
    @Test
    public void badColoursFallBack() {
        assertEquals(Color.TRANSPARENT, ColorParser.parseColor("#12"));
        assertEquals(Color.TRANSPARENT, ColorParser.parse(null));
        assertEquals(Color.BLACK, ColorParser.parseColor("", Color.BLACK));
        assertEquals(0xff151516, ColorParser.parseColorOrDefault("nope", 0xff151516));
    }
}

/*
 * A launch opens on the menu with all seven buttons shown and a header reading 0 coins and level
 * 1.
 */
package com.renlano.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends AppTestBase {
    @Test
    public void startsOnMenuWithHeader() {
        launch();
        for (int id : new int[]{R.id.play, R.id.settings, R.id.top, R.id.duels, R.id.google_play, R.id.buy, R.id.rules}) {
            assertTrue(shown(id));
        }
        assertEquals("0", text(R.id.g_balls_text));
        assertEquals("1", text(R.id.g_level_text));
    }
}

/*
 * Checks AmsDbHelper's settings store for one key: absent at first, kept at its first value when
 * inserted again, readable through a second helper on the same application, and absent after
 * delete.
 */
package com.telmezo.ams.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmsDbHelperTest {

    @Test
    public void settingsAreStoredKeptAndDeleted() {
        AmsDbHelper db = new AmsDbHelper(RuntimeEnvironment.getApplication());
        String key = AmsContentProvider.Settings.TIMES_RUN.name();
        assertNull(db.getSetting(key));
        db.insertSetting(key, "1");
        // a second insert of the same key leaves the first value
        db.insertSetting(key, "2");
        assertEquals("1", db.getSetting(key));
        // A second helper on the same application still reads "1", so the value is persisted and
        // not only held by the first instance.
        assertEquals("1", new AmsDbHelper(RuntimeEnvironment.getApplication()).getSetting(key));
        db.deleteSetting(key);
        assertNull(db.getSetting(key));
    }
}

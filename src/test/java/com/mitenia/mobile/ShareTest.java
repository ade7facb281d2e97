/*
 * Robolectric tests of Share.stripContainer. They check the output text for object and list
 * inputs, and check that mismatched or broken JSON comes out as JsonParseException.
 */
package com.mitenia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19, Share.stripContainer: the share is taken out of its container; method types 256 and 258
 * take a list of containers. Share exposes no field, so a share is written as "{}". (Robolectric:
 * the helper logs through android.util.Log.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void singleAndListContainersAreUnwrapped() throws Exception {
        assertEquals("{}", Share.stripContainer("{\"share\":{\"id\":7,\"owner\":\"a@t.test\"}}", 1));
        // Each list element is unwrapped on its own: the middle {} has no share and becomes null,
        // while {"share":{}} becomes {}.
        assertEquals("[{},null,{}]", Share.stripContainer("[{\"share\":{\"id\":1}},{},{\"share\":{}}]", 256));
        assertEquals("[]", Share.stripContainer("[]", 258));
        assertEquals("{}", new Share().toString());
    }

    @Test
    public void missingSharesEmptyInputAndBadJson() throws Exception {
        // a container without a share gives JSON null; no input at all gives ""
        assertEquals("null", Share.stripContainer("{}", 1));
        assertEquals("", Share.stripContainer("", 1));
        assertEquals("", Share.stripContainer(null, 256));
        // the wrong form for the method type, or broken JSON, is passed on to the caller
        for (Object[] bad : new Object[][]{{"[{\"share\":{}}]", 1}, {"{\"share\":{}}", 256}, {"{\"share\":", 1}}) {
            try {
                Share.stripContainer((String) bad[0], (Integer) bad[1]);
                // fail throws an AssertionError, which the catch below does not take, so an input
                // that is accepted ends the test.
                fail("accepted " + bad[0]);
            } catch (JsonParseException expected) {
                // rethrown after the log
            }
        }
    }
}

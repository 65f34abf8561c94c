/*
 * Round-trips parameter signing. calcHash's output passes checkHash with the same key, and fails
 * with another key or after a value changes.
 */
package com.talrivel.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashParamsUtilTest {

    @Test
    public void signedParamsPassTheCheckAndATamperedValueOrKeyFails() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("serial", "A1 B2");
        params.put("model", "X");
        Map<String, String> signed = HashParamsUtil.calcHash(params, "secret");

        // Each check gets its own copy of the signed map, so no check sees changes made by
        // another.
        assertTrue(HashParamsUtil.checkHash(new HashMap<>(signed), "secret"));
        assertFalse(HashParamsUtil.checkHash(new HashMap<>(signed), "other"));
        Map<String, String> tampered = new HashMap<>(signed);
        tampered.put("model", "Y");
        assertFalse(HashParamsUtil.checkHash(tampered, "secret"));
    }
}

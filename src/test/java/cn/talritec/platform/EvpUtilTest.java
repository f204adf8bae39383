/*
 * Checks EvpUtil's request signing and its two encryption modes against StringUtil.md5 and DESUtil
 * directly. Each test first obtains the Contact instance.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import cn.talritec.platform.util.DESUtil;
import cn.talritec.platform.util.EvpUtil;
import cn.talritec.platform.util.StringUtil;

import org.junit.Before;
import org.junit.Test;

public class EvpUtilTest extends SdkTestBase {

    @Before
    public void loadLibrary() {
        Contact.getInstance();
    }

    @Test
    public void signsTheSortedParametersWithTheAppKeyAndAppendsTheSign() {
        String[] keys = {"a", "b", "c"};
        // The sign is the md5 of key=value pairs joined with &, followed by & and the app key.
        // Spaces and empty values go in as they are, so "x y" and "c=" appear unchanged.
        String sign = EvpUtil.getSign(keys, new String[] {"1", "x y", ""}, "secret");
        assertEquals(StringUtil.md5("a=1&b=x y&c=&secret"), sign);
        // The signed query takes values as passed, so "x+y" stays as given, and appends sign= with
        // the sign.
        assertEquals("a=1&b=x+y&c=&sign=" + sign, EvpUtil.httpSignedQuery(keys, new String[] {"1", "x+y", ""}, sign));
    }

    @Test
    public void encryptsAsMd5OrDesCbcAndDecryptsTheDesForm() {
        assertEquals(StringUtil.md5("pass"), EvpUtil.encrypt(1, "pass"));
        String des = EvpUtil.encrypt(2, "pass");
        assertNotEquals("pass", des);
        assertEquals("pass", EvpUtil.decrypt(2, des));
        // Mode 2 passes a null input through as null.
        assertEquals(null, EvpUtil.encrypt(2, null));
        assertEquals("pass", DESUtil.decrypt("tr98pk01", DESUtil.encrypt("tr98pk01", "pass")));
    }
}

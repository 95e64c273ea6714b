/*
 * Unit tests of the helpers around the pay SDK. They cover SecurityUtil's encryption, digests,
 * parameter signing, XOR coding and file verification. They also cover DateFormatter's millisecond
 * field, ResponseData's state parsing, StreamUtil's reading and copying, and JarEntryParser's
 * reading of an encrypted entry file. Each test builds its own input in memory or in temp files
 * and compares the result with fixed values.
 */
package cn.uc.paysdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.uc.gamesdk.sa.dateformat.DateFormatter;
import cn.uc.gamesdk.sa.iface.protocol.model.ResponseData;
import cn.uc.paysdk.SharedVars;
import cn.uc.paysdk.common.CommonConst;
import cn.uc.paysdk.dex.JarEntryParser;
import cn.uc.paysdk.face.Commands;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * The MD5 of "abc" in lowercase hex, the form both digest methods answer.
     */
    private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

    @Test
    public void securityEncryptsDigestsSignsAndXors() {
        byte[] encrypted = SecurityUtil.encryptBytes("<project ve=\"3.3.0\"/>");
        // ISO-8859-1 maps each byte to one char, so the plain tag must not appear anywhere in the
        // encrypted bytes.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("project"));
        assertEquals("<project ve=\"3.3.0\"/>", SecurityUtil.decryptToString(encrypted));

        assertEquals(ABC_MD5, SecurityUtil.digestString("abc"));
        assertEquals(ABC_MD5, SecurityUtil.digestStream(new ByteArrayInputStream("abc".getBytes())));

        HashMap<String, String> params = new HashMap<>();
        params.put("z", "1");
        params.put("a", "2");
        params.put("sign", "x");
        // The expected digest shows the signing rule: the three strings joined, then the params
        // sorted by key as key=value with no separator, with the sign entry left out.
        assertEquals(SecurityUtil.digestString("123a=2z=1"), SecurityUtil.signParams("1", "2", "3", params));

        String encoded = SecurityUtil.xorEncode("pay sdk", "uc");
        // Seven input chars give 28 output chars, four per char, and decoding with the same key
        // restores the text.
        assertEquals(28, encoded.length());
        assertEquals("pay sdk", SecurityUtil.xorDecode(encoded, "uc"));
    }

    @Test
    public void verifyFileChecksHeadAndTailDigests() throws Exception {
        SharedVars.context = RuntimeEnvironment.getApplication();
        File file = File.createTempFile("odex", ".dex");
        byte[] bytes = new byte[6000];
        Files.write(file.toPath(), bytes);
        // Under key "k" the 6000-byte zero file passes the first check, and it passes again when
        // the bytes are unchanged.
        assertTrue(SecurityUtil.verifyFile(file.getPath(), "k", false));
        assertTrue(SecurityUtil.verifyFile(file.getPath(), "k", false));
        // Changing only the last byte, in the tail, makes the check fail. A call with true then
        // accepts the new bytes, and later checks without it pass again.
        bytes[5999] = 1;
        Files.write(file.toPath(), bytes);
        assertFalse(SecurityUtil.verifyFile(file.getPath(), "k", false));
        assertTrue(SecurityUtil.verifyFile(file.getPath(), "k", true));
        assertTrue(SecurityUtil.verifyFile(file.getPath(), "k", false));

        // A 5119-byte file fails even on the first check under a fresh key, where the 6000-byte
        // file passed.
        Files.write(file.toPath(), new byte[5119]);
        assertFalse(SecurityUtil.verifyFile(file.getPath(), "short", false));
    }

    @Test
    public void dateFormatterPadsMilliseconds() {
        // 1000000000007 ms ends in 7 ms, so "fff" gives ".007", padded to three digits, while a
        // lone "f" gives "7".
        Date date = new Date(1000000000007L);
        assertTrue(DateFormatter.format("HH:mm:ss.fff", date).toString().endsWith(".007"));
        assertEquals(new java.text.SimpleDateFormat("yyyy").format(date) + " 7",
                DateFormatter.format("yyyy f", date).toString());
        // A spelled-out month before f leaves the millisecond field unpadded.
        assertTrue(DateFormatter.format("MMMM f", date).toString().endsWith(" 7"));
    }

    @Test
    public void responseDataParsesTheState() throws Exception {
        ResponseData data = new ResponseData() {
        };
        // Without a state object, parseFrom answers false.
        assertFalse(data.parseFrom(new JSONObject("{\"data\":{}}")));
        assertTrue(data.parseFrom(new JSONObject("{\"state\":{\"code\":1,\"msg\":\"ok\"}}")));
        assertTrue(data.success());
        assertEquals("ok", data.message());
        // A code other than 1, here 99, makes success false.
        data.parseFrom(new JSONObject("{\"state\":{\"code\":99}}"));
        assertFalse(data.success());
    }

    @Test
    public void streamUtilReadsAndCopies() throws Exception {
        byte[] text = "支付 sdk".getBytes(StandardCharsets.UTF_8);
        assertEquals("支付 sdk", StreamUtil.readToString(new ByteArrayInputStream(text), "UTF-8"));
        assertArrayEquals(text, StreamUtil.readBytes(new ByteArrayInputStream(text)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes through the wrapper reach out, which collects both copies of the text.
        OutputStream synced = StreamUtil.wrapSynchronized(out);
        // copyCount answers the byte count: 10 UTF-8 bytes for the 6 chars.
        assertEquals(text.length, StreamUtil.copyCount(new ByteArrayInputStream(text), synced));
        // With a 3-byte buffer the copy still appends all the bytes in order, so out holds the
        // text twice.
        StreamUtil.copy(new ByteArrayInputStream(text), synced, 3);
        assertEquals("支付 sdk支付 sdk", out.toString("UTF-8"));
    }

    @Test
    public void jarEntryParserReadsEntriesAndRefusesUnknownApis() throws Exception {
        File xml = File.createTempFile("entry", ".xml");
        // ve becomes the version and minspace the size in megabytes. Each jarApi maps a Commands
        // value to an entry name, and each entry gives its class and jar.
        Files.write(xml.toPath(), SecurityUtil.encryptBytes("<project ve=\"3.4.1\" minspace=\"5\">"
                + "<jarApi name=\"Pay\" entry=\"core\"/>"
                + "<entry name=\"core\" entryclass=\"a.B\" entryjar=\"core.jar\"/></project>"));
        JarEntryParser parser = new JarEntryParser();
        parser.parse(xml.getPath());
        assertEquals("3.4.1", parser.getVersion());
        assertEquals(5, parser.getMinSpaceMb());
        assertEquals("core", parser.getCommandEntries().get(Commands.Pay));
        assertEquals("core.jar", parser.getDispatcherPaths().get("core").entryjar);

        // Refund is not an accepted api name, so parse fails with an XmlPullParserException.
        Files.write(xml.toPath(), SecurityUtil.encryptBytes("<project ve=\"3.3.0\"><jarApi name=\"Refund\" entry=\"core\"/></project>"));
        try {
            parser.parse(xml.getPath());
            fail();
        } catch (XmlPullParserException e) {
            assertEquals("解析Jar配置文件出错", e.getMessage());
        } finally {
            // Puts the shared CLIENT_PARAM_KEY_VE back to 3.3.0 however parse ended, so other
            // tests see that value.
            CommonConst.CLIENT_PARAM_KEY_VE = "3.3.0";
        }
    }
}

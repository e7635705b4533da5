/*
 * Checks the calls used before or around initialisation: initSdk refusals, user building and its
 * limits, reading back the discovery config, weight conversion, the resistance adapter holder and
 * init-file parsing. Tests that need the SDK marked initialised call behindLicence first; the rest
 * run with it uninitialised. Each test checks the result codes gathered in results.
 */
package com.yolanda.health.qnblesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dravanex.scale.adapter.DefaultRefResistanceAdapter;
import com.dravanex.scale.adapter.RefResistanceAdapter;
import com.dravanex.scale.adapter.ResistanceAdapterManager;
import com.yolanda.health.qnblesdk.constant.CheckStatus;
import com.yolanda.health.qnblesdk.constant.QNUnit;
import com.yolanda.health.qnblesdk.listen.QNBleDeviceDiscoveryListener;
import com.yolanda.health.qnblesdk.model.DataFileInfo;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNConfig;
import com.yolanda.health.qnblesdk.out.QNUser;
import com.yolanda.health.qnblesdk.utils.DataFileParser;
import com.yolanda.health.qnblesdk.utils.DateUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class SetupTest extends SdkTestSupport {

    /**
     * Writes content to a file in the app's files directory and returns it, for initSdk to read by
     * path or URI.
     */
    private File file(String name, String content) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void initSdkRefusesEveryFileItCannotDecrypt() throws IOException {
        String unreadable = new File(app.getFilesDir(), "missing").getAbsolutePath();
        File empty = file("empty", "");
        // Content that the SDK can read but not decrypt, so it gets past the file checks and fails
        // with ERROR_INIT_FILE.
        File foreign = file("init.qn", "A1B2C3D4E5F60718293A4B5C6D7E8F90");

        // Nine calls give one code each, in order. A null app id comes first, then the null path,
        // then the missing and empty files, which both give ERROR_FIRST_DATA_FILE_URI, then the
        // undecryptable file. For URIs, null, a content URI and a relative one are illegal
        // arguments, and only the file URI reaches decryption.
        api.initSdk(null, foreign.getAbsolutePath(), results);
        api.initSdk("app", (String) null, results);
        api.initSdk("app", unreadable, results);
        api.initSdk("app", empty.getAbsolutePath(), results);
        api.initSdk("app", foreign.getAbsolutePath(), results);
        api.initSdk("app", (URI) null, results);
        api.initSdk("app", URI.create("content://files/init.qn"), results);
        api.initSdk("app", URI.create("init.qn"), results);
        api.initSdk("app", foreign.toURI(), results);

        assertEquals(Arrays.asList(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(), CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode(),
                CheckStatus.ERROR_INIT_FILE.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(),
                CheckStatus.ERROR_INIT_FILE.getCode()), results.codes);
        // None of the refusals marks the SDK initialised.
        assertFalse((Boolean) ReflectionHelpers.getField(api, "hasInitSuc"));
    }

    @Test
    public void buildUserBuildsTheBleUser() {
        Date birthday = DateUtils.getBirthdayByAge(30);
        // Before initialisation, buildUser still returns a user but reports ERROR_NOT_INIT_SDK.
        QNUser user = api.buildUser("u1", 175, "female", birthday, results);

        assertEquals(Collections.singletonList(CheckStatus.ERROR_NOT_INIT_SDK.getCode()), results.codes);
        assertEquals("u1", user.getUserId());
        assertEquals(birthday, user.getBirthday());
        assertEquals(175, user.getBleUser(user).getHeight());
        // "female" maps to gender 0 in the BLE user, and age 30 comes back from the birthday.
        assertEquals(0, user.getBleUser(user).getGender());
        assertEquals(30, user.getBleUser(user).calcAge());
    }

    @Test
    public void buildUserRefusalsAndAgeClamp() {
        behindLicence(Collections.emptyMap(), 0);
        Date birthday = DateUtils.getBirthdayByAge(30);
        // Refusals return null: empty id, height 39 or 241 (outside 40 to 240), "Male" with its
        // capital letter, and a birthday tomorrow.
        assertNull(api.buildUser(null, 175, "male", birthday, results));
        assertNull(api.buildUser("u", 39, "male", birthday, results));
        assertNull(api.buildUser("u", 241, "male", birthday, results));
        assertNull(api.buildUser("u", 175, "Male", birthday, results));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertNull(api.buildUser("u", 175, "male", tomorrow.getTime(), results));
        assertEquals(Arrays.asList(CheckStatus.ERROR_USER_ID_EMPTY.getCode(), CheckStatus.ERROR_USER_HEIGHT.getCode(),
                CheckStatus.ERROR_USER_HEIGHT.getCode(), CheckStatus.ERROR_USER_GENDER.getCode(),
                CheckStatus.ERROR_USER_BIRTHDAY.getCode()), results.codes);

        // Tomorrow's date 20 years back gives age 19, so getAge counts only birthdays already
        // reached.
        tomorrow.add(Calendar.YEAR, -20);
        assertEquals(19, DateUtils.getAge(tomorrow.getTime()));
        // Ages are clamped: a 2-year-old's birthday is stored as age 3 and a 90-year-old's as 80.
        assertEquals(3, DateUtils.getAge(api.buildUser("u", 40, "male", DateUtils.getBirthdayByAge(2), results).getBirthday()));
        assertEquals(80, DateUtils.getAge(api.buildUser("u", 240, "male", DateUtils.getBirthdayByAge(90), results).getBirthday()));
    }

    @Test
    public void getConfigReadsBackTheSavedDiscoveryConfig() {
        behindLicence(Collections.emptyMap(), 0);
        api.setBleDeviceDiscoveryListener(new QNBleDeviceDiscoveryListener() {
            public void onDeviceDiscover(QNBleDevice device) { }
            public void onStartScan() { }
            public void onStopScan() { }
        });
        // Every field set here must come back from getConfig after the scan starts.
        QNConfig config = new QNConfig();
        config.setAllowDuplicates(true);
        config.setOnlyScreenOn(true);
        config.setDuration(5000);
        config.setUnit(QNUnit.WEIGHT_UNIT_ST);
        api.startBleDeviceDiscovery(config, results);

        QNConfig saved = api.getConfig();
        assertEquals(true, saved.isAllowDuplicates());
        assertEquals(true, saved.isOnlyScreenOn());
        assertEquals(5000, saved.getDuration());
        assertEquals(QNUnit.WEIGHT_UNIT_ST, saved.getUnit());
    }

    @Test
    public void convertsWeightToEachUnit() {
        assertEquals("70.0", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_KG));
        // 70 kg is 154.3 lb, 140.0 jin and 11.0 st (70 / 6.35 = 11.02); unit 3 gives the kg value.
        assertEquals("154.3", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_LB));
        assertEquals("140.0", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_JIN));
        assertEquals("11.0", api.convertWeightWithTargetUnit(70, QNUnit.WEIGHT_UNIT_ST));
        assertEquals("70.0", api.convertWeightWithTargetUnit(70, 3));
    }

    @Test
    public void refResistanceAdapterIsHeld() {
        RefResistanceAdapter adapter = new DefaultRefResistanceAdapter();
        api.setRefResistanceAdapter(adapter);
        // The adapter set through the API is the same object the manager hands out.
        assertSame(adapter, ResistanceAdapterManager.getInstance().getResistanceAdapter());
    }

    @Test
    public void parsesDecryptedInitFile() {
        // Parses the JSON left after decryption; the models map keeps hex model keys with integer
        // values.
        DataFileInfo info = DataFileParser.parse("{\"appId\":\"a1\",\"version\":3,\"packageNames\":\"com.x,com.y\","
                + "\"forbidCloud\":1,\"connectOtherDevice\":0,\"models\":{\"0E01\":4,\"0F02\":2}}");
        assertEquals("a1", info.getAppId());
        assertEquals(3, info.getVersion());
        assertEquals("com.x,com.y", info.getPackageNames());
        assertEquals(1, info.getForbidCloud());
        assertEquals(Integer.valueOf(2), info.getModels().get("0F02"));

        // Null input, truncated JSON and JSON without appId all return null.
        assertNull(DataFileParser.parse(null));
        assertNull(DataFileParser.parse("{\"appId\":\"a1\""));
        assertNull(DataFileParser.parse("{\"version\":3}"));
    }
}

package com.alrovan.ipworks3ds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.DirectoryServerInfo;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParametersTest {

  @Test
  public void builderGroupsDirectoryServersListsAndLicence() {
    ConfigParameters cfg = new Builder(Arrays.asList(
            new DirectoryServerInfo("A000000003", "keyA", new String[] {"caA1", "caA2"}),
            new DirectoryServerInfo("A000000004", "keyB", "caB")), "licence")
        .trustedAppStores(Arrays.asList("com.android.vending"))
        .maliciousApps(Arrays.asList("com.bad.app"))
        .deviceParameterBlacklist(Arrays.asList("C001"))
        .appSignature("sig")
        .build();

    assertEquals("keyB", cfg.getParamValue(Builder.GROUP_DIRECTORY_SERVER_KEY, "A000000004"));
    assertEquals("caA1\ncaA2", cfg.getParamValue(Builder.GROUP_DIRECTORY_SERVER_CA, "A000000003"));
    assertEquals("licence", cfg.getParamValue(null, Builder.RUNTIME_LICENSE));
    assertEquals("sig", cfg.getParamValue(null, Builder.APP_SIGNATURE));
    assertEquals(Collections.singletonList("com.bad.app"), cfg.getParamNamesInGroup(Builder.GROUP_MALICIOUS_APPS));
    assertEquals(2, cfg.getGroup(Builder.GROUP_DIRECTORY_SERVER_KEY).size());

    // names compare without case; a removed name reads back empty
    assertEquals("A000000004", cfg.removeParam(Builder.GROUP_DIRECTORY_SERVER_KEY, "a000000004"));
    assertEquals("", cfg.getParamValue(Builder.GROUP_DIRECTORY_SERVER_KEY, "A000000004"));
    assertEquals("", cfg.removeParam(Builder.GROUP_DIRECTORY_SERVER_KEY, "A000000004"));
    assertEquals(1, cfg.getGroup(Builder.GROUP_DIRECTORY_SERVER_KEY).size());
  }

  @Test
  public void addParamReplacesAndGroupLookupFallsBackToUngrouped() {
    ConfigParameters cfg = new ConfigParameters();
    cfg.addParam(null, "name", "1");
    cfg.addParam(null, "NAME", "2");
    assertEquals("2", cfg.getParamValue(null, "name"));
    assertEquals("2", cfg.getParamValue("\uffff", "name"));
    cfg.addParam("group", "other", "3");
    assertEquals("2", cfg.getParamValue("group", "name"));
  }

  @Test
  public void emptyDirectoryServerListAndNullNameAreRejected() {
    assertThrows(InvalidInputException.class,
        () -> new Builder(Collections.<DirectoryServerInfo>emptyList(), "licence").build());
    assertThrows(InvalidInputException.class, () -> new Builder(null, "licence").build());
    ConfigParameters cfg = new ConfigParameters();
    assertThrows(InvalidInputException.class, () -> cfg.addParam("group", null, "value"));
    assertThrows(InvalidInputException.class, () -> cfg.getParamValue("group", null));
    assertThrows(InvalidInputException.class, () -> cfg.removeParam("group", null));
  }
}

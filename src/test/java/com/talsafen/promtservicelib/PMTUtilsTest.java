package com.talsafen.promtservicelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * md5 signs every service request (PROMT-CODE = md5(account id + reqId + key), TranslateRuConnector)
 * and binds installed dictionaries (PMTUtils.obfuscate).
 */
public class PMTUtilsTest {

    @Test
    public void md5IsTheLowerCaseHexOfTheUtf8Text() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PMTUtils.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", PMTUtils.md5(""));
    }
}

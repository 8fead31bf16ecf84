package com.selravik.itm.splunkhec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Tests of the command line and of the public call.<br>
 */
public class SplunkHecAdaptorTest {

    @Test
    public void mainWithWrongArgumentCountThrowsUsageNamingAllParameters() {
        try {
            SplunkHecAdaptor.main(new String[] {"SOA", "AtoB", "ecid1234", "idABC", "1", "2", "3", "4", "5", "6"});
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            assertEquals("technology integrationName ecid id addressCount bankAccountCount bankBicCount"
                         + " emailCount faxNumberCount nameCount phoneNumberCount",
                         e.getMessage().split("\n")[1]);
        }
    }

    @Test
    public void logPersonalDataCountWithNothingListeningReturnsException() {
        String result = SplunkHecAdaptor.logPersonalDataCount("SOA", "AtoB", "ecid1", "id1", 1, 0, 0, 0, 0, 0, 0);
        assertTrue(result, result.startsWith("Exception: "));
    }
}

/*
 * Tests SplunkHecAdaptor's public logging call and its command line against SplunkHecStub, an
 * HTTPS HEC stub that each test starts on port 8088 and `stopStub` stops afterwards. The tests
 * check the posted event's fields, the printed output, the 403 answer to a token the stub does not
 * expect, the usage message for a wrong argument count, and the result when nothing is listening.
 */
package com.selravik.itm.splunkhec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import splunkhecstub.SplunkHecStub;

/**
 * Tests of the command line and of the public call, against the stand-in for Splunk's HEC where one is needed.<br>
 */
public class SplunkHecAdaptorTest {
    /**
     * Expected result: the HTTP status, a space, then the stub's JSON answer body.
     */
    private static final String SUCCESS = "200 {\"text\":\"Success\",\"code\":0}";

    private SplunkHecStub stub;

    /**
     * Runs after every test, so port 8088 is free again for the next one. The null check covers
     * tests that never start a stub.
     */
    @After
    public void stopStub() {
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void logPersonalDataCountPostsEventLeavingOutZeroCounts() throws Exception {
        // A null token makes the stub expect the SPLUNK_TOKEN value from config.properties, minus
        // its "Splunk " prefix.
        stub = SplunkHecStub.start(8088, null);
        // Counts follow the usage order: address 4, bankAccount 0, bankBic 2, email 0, fax 0, name
        // 3, phone 8. The three zeros should be absent from the event.
        String result = SplunkHecAdaptor.logPersonalDataCount("OIC", "CtoD", "ecid-77", "msg-9", 4, 0, 2, 0, 0, 3, 8);
        assertEquals(SUCCESS, result);
        assertEquals(1, stub.events().size());
        String event = stub.events().get(0);
        for (String field : new String[] {"\"technology\": \"OIC\"", "\"integrationName\": \"CtoD\"",
                                          "\"ecid\": \"ecid-77\"", "\"id\": \"msg-9\"", "\"addressCount\": 4",
                                          "\"bankBicCount\": 2", "\"nameCount\": 3", "\"phoneNumberCount\": 8"}) {
            assertTrue(field, event.contains(field));
        }
        for (String zero : new String[] {"bankAccountCount", "emailCount", "faxNumberCount"}) {
            assertFalse(zero, event.contains(zero));
        }
    }

    @Test
    public void mainWithElevenArgumentsPrintsEventAndAnswer() throws Exception {
        stub = SplunkHecStub.start(8088, null);
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            SplunkHecAdaptor.main(new String[] {"SOA", "AtoB", "ecid1234", "idABC", "1", "2", "3", "4", "5", "6", "7"});
        } finally {
            // Restoring System.out in finally keeps later tests printing normally even if main
            // throws.
            System.setOut(stdout);
        }
        String out = captured.toString("UTF-8");
        assertTrue(out, out.contains("token ****\n{\n\t\"time\""));
        assertTrue(out, out.contains("\"phoneNumberCount\": 7\n\t}\n}\n"));
        assertTrue(out, out.trim().endsWith(SUCCESS));
    }

    @Test
    public void logPersonalDataCountWithWrongTokenReturnsHecError() throws Exception {
        // The stub is given its own token instead of the configured one. A request carrying a
        // different token then gets 403 and is not kept.
        stub = SplunkHecStub.start(8088, "00000000-0000-0000-0000-000000000000");
        String result = SplunkHecAdaptor.logPersonalDataCount("SOA", "AtoB", "ecid1", "id1", 1, 0, 0, 0, 0, 0, 0);
        assertTrue(result, result.startsWith("403 "));
        assertTrue(result, result.contains("Invalid token"));
        assertTrue(stub.events().isEmpty());
    }

    @Test
    public void mainWithWrongArgumentCountThrowsUsageNamingAllParameters() {
        try {
            // Only ten arguments are passed, one short of the eleven named in the usage line.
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
        // No stub is running here, so the call should report the failure in its result string
        // rather than throw.
        String result = SplunkHecAdaptor.logPersonalDataCount("SOA", "AtoB", "ecid1", "id1", 1, 0, 0, 0, 0, 0, 0);
        assertTrue(result, result.startsWith("Exception: "));
    }
}

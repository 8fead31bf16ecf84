package com.selravik.itm.splunkhec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import sun.net.www.protocol.https.Handler;

/**
 * Class to transmit log events to a Splunk HEC endpoint.<br>
 */
public class SplunkHecAdaptor {
    private static final String PROPERTIES_FILENAME = "config.properties";
    private static final Properties CONFIG = new Properties();
    
    // HEC endpoint and token, read from the properties file
    private static String SPLUNK_HEC_ENDPOINT;
    private static String SPLUNK_TOKEN;
    
    private static boolean isInitialized;
    private static String  initResult;
    
    static {
        // No leading slash, so the file is looked up next to this class in its package. If it is
        // missing the stream is null, load throws, and initialization is marked failed.
        try (InputStream in = SplunkHecAdaptor.class.getResourceAsStream(PROPERTIES_FILENAME)) {
            CONFIG.load(in);
            // Missing keys give null without an exception, so initialization can succeed with a
            // null endpoint or token.
            SPLUNK_HEC_ENDPOINT = CONFIG.getProperty("SPLUNK_HEC_ENDPOINT");
            SPLUNK_TOKEN = CONFIG.getProperty("SPLUNK_TOKEN");
            isInitialized = true;
        } catch (Exception e) {
            isInitialized = false;
            initResult = e.getMessage();
        }
    }
    
    /**
     * Method to append a entry to the Splunk HEC endpoint, and return the result of the transaction<br>
     * Expects count of personal data to be supplied. Data in event that has a count of 0 will not be shown.<br>
     * 
     * @param technology            the type of integration<br>
     * @param integrationName       the name of the integration<br>
     * @param ecid                  the ECID of the processing<br>
     * @param id                    the ID of the processing. It could be an messageId or some other id<br>
     * @param addressCount          number of instances of addresses handled as part of integration processing<br>
     * @param bankAccountCount      number of instances of bank Account numbers handled as part of integration processing<br>
     * @param bankBicCount          number of instances of bank BIC codes handled as part of integration processing<br>
     * @param emailCount            number of instances of email addresses handled as part of integration processing<br>
     * @param faxNumberCount        number of instances of fax numbers handled as part of integration processing<br>
     * @param nameCount             number of instances of names handled as part of integration processing<br>
     * @param phoneNumberCount      number of instances of phone numbers handled as part of integration processing<br>
     * @return                      returns diagnostics information as string<br>
     */
    public static String logPersonalDataCount(final String technology,
                                              final String integrationName,
                                              final String ecid,
                                              final String id,
                                              final int addressCount, 
                                              final int bankAccountCount, 
                                              final int bankBicCount, 
                                              final int emailCount, 
                                              final int faxNumberCount, 
                                              final int nameCount, 
                                              final int phoneNumberCount) {  
        // Initialization errors are returned as text, not thrown, so callers must check the
        // returned string.
        if (!isInitialized) {
            return "Exception during initialization: " + initResult;
        }
        
        String payload = SplunkEventFormatter.constructLogString(technology,
                                                                 integrationName,
                                                                 ecid,
                                                                 id,
                                                                 addressCount,
                                                                 bankAccountCount,
                                                                 bankBicCount,
                                                                 emailCount,
                                                                 faxNumberCount,
                                                                 nameCount,
                                                                 phoneNumberCount);
        HttpsURLConnection con = null;
        StringBuffer response = new StringBuffer();
        try {
            // The handler is passed explicitly, so the JVM does not look up a handler for the
            // scheme.
            URL url = new URL (null,  SPLUNK_HEC_ENDPOINT, new Handler());
            con = (HttpsURLConnection) url.openConnection();
            con.setHostnameVerifier(new AcceptAllHostnameVerifier());
            // Connect and read are each limited to 1000 ms, so a slow endpoint yields an exception
            // message instead of blocking the caller.
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);

            // The token is sent as-is, so the property must hold the complete header value.
            con.setRequestProperty("Authorization", SPLUNK_TOKEN);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count; for example "é" is one
            // character but two bytes.
            byte[] out = payload.getBytes(StandardCharsets.UTF_8);
            int length = out.length;
            // Must be set before connect; the body written must match this length exactly.
            con.setFixedLengthStreamingMode(length);
            con.connect();
            OutputStream os = con.getOutputStream();
            os.write(out);
            
            // Reading the status sends the request and waits for the reply.
            int status = con.getResponseCode();
            response.append(status);
            response.append(" ");
            Reader streamReader = null;
            // Non-2xx (and 3xx) replies are read from the error stream, because getInputStream
            // throws for error statuses.
            if (status > 299) {
                streamReader = new InputStreamReader(con.getErrorStream());
            } else {
                streamReader = new InputStreamReader(con.getInputStream());
            }
            BufferedReader in = new BufferedReader(streamReader);
            String inputLine;
            
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();   
        } catch (Exception e) {
            // Any failure is folded into the returned text; the result is always "status body" or
            // ends with an exception description.
            response.append("Exception: " + e);
        } finally {
            // Runs on success and failure, so the connection is released either way.
            if (con != null) {
                con.disconnect();
            }

        }
        return response.toString(); 
    }
    
    /**
     * main method used to allow the logging to be triggered from the command line<br>
     *
     * @param args  Command line parameters<br>
     */
    public static void main(String[] args) {
        System.out.println("logging data to Splunk");
        System.out.println("endpoint " + SPLUNK_HEC_ENDPOINT);
        // Prints only whether a token is set, never its value.
        System.out.println("token " + (SPLUNK_TOKEN == null ? null : "****"));
        // All eleven positional arguments are required. Counts that are not integers make parseInt
        // throw NumberFormatException.
        if (args.length != 11) {
            throw new IllegalArgumentException("need the following parameters:\n" +
                                               "technology integrationName ecid id addressCount bankAccountCount bankBicCount emailCount faxNumberCount nameCount phoneNumberCount\n" +
                                               "e.g. SOA AtoB ecid1234 idABC 1 2 3 4 5 6 7");
        }
        String technology = args[0];
        String integrationName = args[1];
        String ecid = args[2];
        String id = args[3];
        int addressCount = Integer.parseInt(args[4]);
        int bankAccountCount = Integer.parseInt(args[5]);
        int bankBicCount = Integer.parseInt(args[6]);
        int emailCount = Integer.parseInt(args[7]);
        int faxNumberCount = Integer.parseInt(args[8]);
        int nameCount = Integer.parseInt(args[9]);
        int phoneNumberCount = Integer.parseInt(args[10]);
        // Prints the payload for inspection; the send below builds its own payload, so its time
        // value can differ.
        System.out.println(SplunkEventFormatter.constructLogString(technology,
                                                                   integrationName,
                                                                   ecid,
                                                                   id,
                                                                   addressCount,
                                                                   bankAccountCount,
                                                                   bankBicCount,
                                                                   emailCount,
                                                                   faxNumberCount,
                                                                   nameCount,
                                                                   phoneNumberCount));
        System.out.println(logPersonalDataCount(technology,
                                                integrationName,
                                                ecid,
                                                id,
                                                addressCount,
                                                bankAccountCount,
                                                bankBicCount,
                                                emailCount,
                                                faxNumberCount,
                                                nameCount,
                                                phoneNumberCount));  
    }
}

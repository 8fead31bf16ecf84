package com.selravik.itm.splunkhec;

import java.time.Instant;
import java.util.Locale;

/**
 * Class used to format an event as a JSON string that is suitable for a Splunk HEC endpoint.<br>
 */
class SplunkEventFormatter {
    
    
    /**
     * Writes "key": "value" indented by tabLevel tabs, with no trailing comma or newline; the
     * caller adds separators.
     */
    private static void appendJsonKeyValue(StringBuilder result,
                                           String key,
                                           String value,
                                           int tabLevel) {
        for (int i=0; i < tabLevel; i++) {
            result.append("\t");
        }
        result.append("\"");
        result.append(key);
        result.append("\": \"");
        result.append(value);
        result.append("\"");
    }
    
    /**
     * Writes the value unquoted so it is a JSON number, not a string.
     */
    private static void appendJsonKeyValue(StringBuilder result,
                                           String key,
                                           int value,
                                           int tabLevel) {
        for (int i=0; i < tabLevel; i++) {
            result.append("\t");
        }
        result.append("\"");
        result.append(key);
        result.append("\": ");
        result.append(value);
    }
    
    private static void appendIfNotZero(StringBuilder keyvalue, 
                                        String key,
                                        int value) {
        // Only zero is skipped; negative counts are still written.
        if (value != 0) {
            // append comma to previous key/value pair
            if (keyvalue.length() > 0) {
                keyvalue.append(",\n");
            }
            appendJsonKeyValue(keyvalue,key,value,2);
        }
    }
    
    /**
     * Method to create a string representing a Splunk HEC event which can be appended to Splunk HEC endpoint.<br>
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
     * @return                      the content for the Splunk HEC event which can be logged<br>
     */
    protected static String constructLogString(final String technology,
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
        // Fields are joined by hand; callers must add ",\n" between pairs or the output is not
        // valid JSON.
        StringBuilder result = new StringBuilder();
        result.append("{\n");
        
        Instant instant = Instant.now();
        long timeStampMillis = instant.toEpochMilli();
        // Divides by 1000.0 to get floating seconds, e.g. 1234567 ms becomes 1234.567.
        double timeAsEpoch = timeStampMillis/1000.0;
        // Locale.US forces a dot decimal separator; a comma would give a value that is not a JSON
        // number. Three decimals keep full millisecond precision.
        String timeAsEpochString = String.format(Locale.US, "%.03f", timeAsEpoch);
        // The formatted time is quoted by the string overload, so it is sent as a JSON string.
        appendJsonKeyValue(result,"time",timeAsEpochString,1);
        
        result.append(",\n");
        result.append("\t\"event\": {\n");
        // Built separately so appendIfNotZero can check whether a previous pair exists before
        // adding a comma.
        StringBuilder event = new StringBuilder();
        appendJsonKeyValue(event,"technology",technology,2);
        event.append(",\n");
        appendJsonKeyValue(event,"integrationName",integrationName,2);
        event.append(",\n");
        appendJsonKeyValue(event,"ecid",ecid,2);
        event.append(",\n");
        appendJsonKeyValue(event,"id",id,2);
        appendIfNotZero(event,"addressCount",addressCount);
        appendIfNotZero(event,"bankAccountCount",bankAccountCount);
        appendIfNotZero(event,"bankBicCount",bankBicCount);
        appendIfNotZero(event,"emailCount",emailCount);
        appendIfNotZero(event,"faxNumberCount",faxNumberCount);
        appendIfNotZero(event,"nameCount",nameCount);
        appendIfNotZero(event,"phoneNumberCount",phoneNumberCount);
        
        result.append(event);
        // Closes the event object and then the outer object; the last pair has no trailing comma.
        result.append("\n\t}\n}");        
        return result.toString();
    }
}

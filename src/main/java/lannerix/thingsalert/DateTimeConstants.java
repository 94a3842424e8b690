/*
 * Date patterns: one for the daily SMS counter keys, one for parsing feed timestamps.
 */
package lannerix.thingsalert;

public class DateTimeConstants {
    public static final String dateFormat="dd-MMM-yyyy";
    public static final String timeStampWithX="yyyy-MM-dd'T'HH:mm:ss'Z'";
}

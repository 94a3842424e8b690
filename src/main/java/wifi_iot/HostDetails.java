package wifi_iot;

/**
 * What a device's Node-RED answers at hostdetails; Gson fills the fields from the JSON.
 */
public class HostDetails {

    private String hostname;

    public String getHostname() {
        return hostname;
    }
}

package retrofit;

import retrofit2.Call;
import retrofit2.http.GET;

import wifi_iot.HostDetails;

public class RetrofitAPIInterface {

    /**
     * The calls that a device's Node-RED answers.
     */
    public interface APIInterface {
        @GET("hostdetails")
        Call<HostDetails> getHostDetails();
    }
}

package retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Node-RED's port on the phone itself; NodeRedScan points each client at its device.
     */
    private static final String BASE_URL = "http://localhost:1880/";

    /**
     * A new client on each call: a Retrofit keeps its base URL in every service method it has
     * parsed, so one shared client would keep asking the first device.
     */
    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}

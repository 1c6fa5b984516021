/*
 * Retrofit service interface; loadTrainServiceAlerts returns an unexecuted Call that GETs the
 * alerts path and parses the body into an LtaDataResponse.
 */
package com.mivalix.trainsity.singapore.model.webdata

import com.mivalix.trainsity.singapore.model.webdata.json.LtaDataResponse
import retrofit2.Call
import retrofit2.http.GET

interface LtaDataServiceProxy {

    @GET(LTA_DATA_TRAIN_SERVICE_ALERTS_PATH)
    fun loadTrainServiceAlerts(): Call<LtaDataResponse>

    companion object {
        const val LTA_DATA_SVC_ENDPOINT = "https://alerts-api.example/"
        // Has no leading slash, so Retrofit appends it to the base URL's path instead of replacing
        // that path.
        const val LTA_DATA_TRAIN_SERVICE_ALERTS_PATH = "ltadata/train_service_alerts"
    }
}

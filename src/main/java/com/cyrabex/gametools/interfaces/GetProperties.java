/*
 * Declares a Retrofit GET whose address is given on each call, with Gson turning the response body
 * into a Properties object.
 */
package com.cyrabex.gametools.interfaces;

import com.cyrabex.gametools.models.Properties;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface GetProperties {
    @GET
    Call<Properties> getProperties(@Url String url);


    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://tools.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();
}

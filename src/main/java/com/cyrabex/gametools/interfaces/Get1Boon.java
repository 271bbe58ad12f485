/*
 * Declares a Retrofit GET whose full address is given on each call, with Gson turning the response
 * body into EntListData.
 */
package com.cyrabex.gametools.interfaces;

import com.cyrabex.gametools.models.EntListData;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface Get1Boon {
    @GET
    Call<EntListData> getProperties(@Url String url);


    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("https://1boon.kakao.com/ch/")
            .addConverterFactory(GsonConverterFactory.create())
            .build();
}

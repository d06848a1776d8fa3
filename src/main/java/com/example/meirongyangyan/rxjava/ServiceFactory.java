/*
 * Builds Retrofit service proxies that all share one OkHttp client, whose interceptor stamps each
 * outgoing request with the "token" value saved through SharePrefrenceUtil. getInstance lazily
 * creates the single factory. createService then builds a Retrofit against baseUrl() with Gson
 * conversion and RxJava call adapters.
 */
package com.example.meirongyangyan.rxjava;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 生成Retrofit服务；地址取系统属性 life.server，每个请求头带上保存的token
 */
public class ServiceFactory {
    private static ServiceFactory instance;
    /**
     * Shared by every service this factory creates, so all of them pass through the same token
     * interceptor and connection pool.
     */
    private final OkHttpClient client;

    private ServiceFactory() {
        client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // 请求时才读token，登录后立即生效
                String token = String.valueOf(SharePrefrenceUtil.getParam(
                        LifeApplication.mInstance.getApplicationContext(), "token", ""));
                // header() replaces any "token" header the caller already set. With nothing saved,
                // the value sent is the empty-string default.
                Request request = chain.request().newBuilder().header("token", token).build();
                return chain.proceed(request);
            }
        }).build();
    }

    /**
     * Synchronized so that two threads calling at once cannot each construct a factory.
     */
    public static synchronized ServiceFactory getInstance() {
        if (instance == null) {
            instance = new ServiceFactory();
        }
        return instance;
    }

    /** 服务器地址：系统属性 life.server，默认本机 */
    public static String baseUrl() {
        return System.getProperty("life.server", "http://127.0.0.1:8686/");
    }

    public <T> T createService(Class<T> service) {
        // A new Retrofit is built on each call, so a changed life.server property applies to
        // services created afterwards but not to ones already made.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }
}

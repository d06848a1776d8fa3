/*
 * Declares the server calls for Retrofit, each returning an Observable of the CommonData wrapper
 * around its typed payload. Each path is resolved against the base URL of the Retrofit instance
 * that creates the service. Methods with parameters send them as form fields and carry
 * @FormUrlEncoded. Methods without parameters post an empty body and must not carry it, since
 * Retrofit rejects a form-encoded method with no @Field. With Retrofit's RxJava adapter, a request
 * is sent only when the returned Observable is subscribed.
 */
package com.example.meirongyangyan.rxjava;

import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.AlarmMessage;
import com.example.meirongyangyan.entity.AppInfos;
import com.example.meirongyangyan.entity.AppVersion;
import com.example.meirongyangyan.entity.CommonCity;
import com.example.meirongyangyan.entity.Discovery;
import com.example.meirongyangyan.entity.DiscussList;
import com.example.meirongyangyan.entity.DynamicDetail;
import com.example.meirongyangyan.entity.ExceriseRecord;
import com.example.meirongyangyan.entity.FirstPage;
import com.example.meirongyangyan.entity.Mine;
import com.example.meirongyangyan.entity.PlanList;
import com.example.meirongyangyan.entity.SitLongKnowgle;
import com.example.meirongyangyan.entity.Tip;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.entity.VedioDown;
import com.example.meirongyangyan.entity.VedioDtail;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * 服务器接口：每个请求都以表单POST发往 app/方法名，请求头带着保存的token，
 * 返回 {code, msg, data}。
 */
public interface RxGankService {

    /**
     * Registration with phone, pwd, code and an int type, answered with a User.
     */
    @FormUrlEncoded
    @POST("app/registerLifeAdd")
    Observable<CommonData<User>> registerLifeAdd(@Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code, @Field("type") int type);

    @FormUrlEncoded
    @POST("app/getAppToken")
    Observable<CommonData<User>> getAppToken(@Field("phone") String phone);

    /**
     * Asks for a code for a phone number; the data comes back as a plain String.
     */
    @FormUrlEncoded
    @POST("app/getValicode")
    Observable<CommonData<String>> getValicode(@Field("phone") String phone, @Field("sign") String sign, @Field("type") int type);

    /**
     * Third-party login: profile fields plus openid, unionid and a platform number go up, and a
     * User comes back.
     */
    @FormUrlEncoded
    @POST("app/wechatLogin")
    Observable<CommonData<User>> wechatLogin(@Field("nickname") String nickname, @Field("head_image") String head_image, @Field("gender") int gender, @Field("openid") String openid, @Field("unionid") String unionid, @Field("platform") int platform);

    @FormUrlEncoded
    @POST("app/updatePwd")
    Observable<CommonData<User>> updatePwd(@Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    @POST("app/loginOut")
    Observable<CommonData<User>> loginOut();

    @POST("app/getAlarm")
    Observable<CommonData<AlarmMessage>> getAlarm();

    @POST("app/getVersion")
    Observable<CommonData<AppVersion>> getVersion();

    @POST("app/getAppInfo")
    Observable<CommonData<AppInfos>> getAppInfo();

    @POST("app/getDiscovey")
    Observable<CommonData<Discovery>> getDiscovey();

    /**
     * Paged by page and limit; answers with the FirstPage summary.
     */
    @FormUrlEncoded
    @POST("app/firstPageInfo")
    Observable<CommonData<FirstPage>> firstPageInfo(@Field("page") int page, @Field("limit") int limit);

    @FormUrlEncoded
    @POST("app/getVedioParts")
    Observable<CommonData<VedioDown>> getVedioParts(@Field("vedio_id") int vedio_id);

    @FormUrlEncoded
    @POST("app/collectActivity")
    Observable<CommonData<String>> collectActivity(@Field("vedio_id") int vedio_id);

    @FormUrlEncoded
    @POST("app/startActivitys")
    Observable<CommonData<String>> startActivitys(@Field("vedio_id") int vedio_id);

    @POST("app/usrInfoLifeAdd")
    Observable<CommonData<User>> usrInfoLifeAdd();

    /**
     * Nine form fields in this order, passed by position, so swapping two ints such as gender and
     * work_year still compiles.
     */
    @FormUrlEncoded
    @POST("app/saveUserInfo")
    Observable<CommonData<String>> saveUserInfo(@Field("head_image") String head_image, @Field("nickname") String nickname, @Field("gender") int gender, @Field("birthday") String birthday, @Field("provice_code") int provice_code, @Field("city_code") int city_code, @Field("work_year") int work_year, @Field("sit_long") int sit_long, @Field("sign") String sign);

    /**
     * Upload credentials arrive as a User, in its token and domain fields.
     */
    @POST("app/getQiNiuToken")
    Observable<CommonData<User>> getQiNiuToken();

    @FormUrlEncoded
    @POST("app/loginLifeAdd")
    Observable<CommonData<User>> loginLifeAdd(@Field("phone") String phone, @Field("pwd") String pwd);

    @FormUrlEncoded
    @POST("app/getVedioDetail")
    Observable<CommonData<VedioDtail>> getVedioDetail(@Field("vedio_id") int vedio_id);

    @POST("app/randTip")
    Observable<CommonData<SitLongKnowgle>> randTip();

    @FormUrlEncoded
    @POST("app/deleteExecise")
    Observable<CommonData<String>> deleteExecise(@Field("vedio_id") int vedio_id);

    @FormUrlEncoded
    @POST("app/activityCompleted")
    Observable<CommonData<String>> activityCompleted(@Field("vedio_id") int vedio_id);

    /**
     * Comments of one post, selected by amic_id and paged by page and limit.
     */
    @FormUrlEncoded
    @POST("app/getDiscussList")
    Observable<CommonData<DiscussList>> getDiscussList(@Field("page") int page, @Field("limit") int limit, @Field("amic_id") int amic_id);

    @FormUrlEncoded
    @POST("app/getamicDetail")
    Observable<CommonData<DynamicDetail>> getamicDetail(@Field("amic_id") int amic_id);

    /**
     * Path strings and field names go out verbatim, so their spelling must match the server
     * exactly as written.
     */
    @FormUrlEncoded
    @POST("app/deleleDynamic")
    Observable<CommonData<String>> deleleDynamic(@Field("amic_id") int amic_id);

    @FormUrlEncoded
    @POST("app/sendDiscuss")
    Observable<CommonData<String>> sendDiscuss(@Field("amic_id") int amic_id, @Field("content") String content);

    @FormUrlEncoded
    @POST("app/praise")
    Observable<CommonData<String>> praise(@Field("amic_id") int amic_id);

    @FormUrlEncoded
    @POST("app/focus")
    Observable<CommonData<String>> focus(@Field("userid") int userid);

    @FormUrlEncoded
    @POST("app/exceriseRecords")
    Observable<CommonData<ExceriseRecord>> exceriseRecords(@Field("page") int page, @Field("limit") int limit);

    @FormUrlEncoded
    @POST("app/feedBack")
    Observable<CommonData<String>> feedBack(@Field("content") String content);

    /**
     * Paged plan list narrowed by an int type, answered with PlanList.
     */
    @FormUrlEncoded
    @POST("app/getPlans")
    Observable<CommonData<PlanList>> getPlans(@Field("page") int page, @Field("limit") int limit, @Field("type") int type);

    /**
     * MineFragment calls this with the stored userid, or -1 when none is saved; the reply is a
     * Mine.
     */
    @FormUrlEncoded
    @POST("app/userPage")
    Observable<CommonData<Mine>> userPage(@Field("user_id") int user_id);

    /**
     * images travels as a single String field alongside title, detail and vedio_id.
     */
    @FormUrlEncoded
    @POST("app/amicSend")
    Observable<CommonData<String>> amicSend(@Field("title") String title, @Field("detail") String detail, @Field("images") String images, @Field("vedio_id") int vedio_id);

    /**
     * Cities of one state, paged by page and limit.
     */
    @FormUrlEncoded
    @POST("app/cityList")
    Observable<CommonData<CommonCity>> cityList(@Field("page") int page, @Field("limit") int limit, @Field("stateid") int stateid);

    @POST("app/initAlarm")
    Observable<CommonData<String>> initAlarm();

    @FormUrlEncoded
    @POST("app/setAlarm")
    Observable<CommonData<String>> setAlarm(@Field("weekend_close") int weekend_close, @Field("is_close") int is_close, @Field("alarm_time") String alarm_time, @Field("status") int status);

    /**
     * No fields, so it is sent as an empty POST; answers with a Tip.
     */
    @POST("app/needMinites")
    Observable<CommonData<Tip>> needMinites();
}

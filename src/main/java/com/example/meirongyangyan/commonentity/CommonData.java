/*
 * Holds a server reply's status code, message and typed payload. There are no setters, so the
 * fields are filled by reflection-based parsing such as Gson's, and data stays null when the reply
 * has none.
 */
package com.example.meirongyangyan.commonentity;

/**
 * 服务器统一返回：{code, msg, data}，code为1表示成功
 */
public class CommonData<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CommonData{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}

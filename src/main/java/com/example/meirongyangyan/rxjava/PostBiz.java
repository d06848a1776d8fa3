/*
 * Posts an int on the shared RxBus, boxed to Integer for tObservable(Integer.class) listeners.
 */
package com.example.meirongyangyan.rxjava;

/**
 * 通过RxBus发送一个整数消息
 */
public class PostBiz {

    public PostBiz() {
    }

    public void postMessage(int what) {
        RxBus.getInstance().post(what);
    }
}

// meirongyangyan.aidl
package com.life.meirongyangyan;

// 本地服务与远程服务互相绑定所用的接口
interface meirongyangyan {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
}

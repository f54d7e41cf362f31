package com.welteren.gcd10000.core.P2PInterface;

/**
 * 设备应答的接收者 (DevicesOperate 的回调类型)
 */
public interface IReceiveSettingListener extends ISettingListener {
}

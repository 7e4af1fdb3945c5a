/*
 * Returns one persisted random UUID: the first call that finds nothing stored creates and saves
 * it, and later calls read it back.
 */
package com.reyun.solar.engine.infos;

import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.UUID;

/**
 * The device's _uuid: made once and kept under "UUID".
 */
public final class DeviceInfo {

    /**
     * Synchronized so that concurrent first calls on one instance cannot store two different ids.
     */
    public synchronized String getUUID() {
        String uuid = SPUtils.getString("UUID", "");
        if (Objects.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SPUtils.putString("UUID", uuid);
        }
        return uuid;
    }
}

/*
 * Settings object for SDK startup, assembled through the nested Builder and passed to
 * Global.initialize, which reads debug, remote config, named configs and reporter type from it.
 * The builder collects values with chainable setters, and build copies them into the config's
 * fields. After building, only the attribution listener and the GDPR flag can still change.
 */
package com.reyun.solar.engine;

import com.reyun.solar.engine.autotrack.AutoTrackEventType;
import com.reyun.solar.engine.autotrack.AutoTrackManager;
import com.reyun.solar.engine.config.BaseConfig;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.reporter.ReporterType;
import com.reyun.solar.engine.utils.Objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

public final class SolarEngineConfig {
    private OnAttributionListener attributionListener;
    /**
     * debug comes from logEnabled and drives the logger Global creates, while isDebugModel is a
     * separate flag set by isDebugModel(boolean).
     */
    private final boolean debug;
    private final Map<String, BaseConfig> configs;
    private final X509TrustManager trustManager;
    private final HostnameVerifier hostnameVerifier;
    private final ReporterType reporterType;

    private final RemoteConfig remoteConfig;
    private final List<AutoTrackEventType> autoTrackEventTypeList;
    //GDPR 区域
    private boolean isGDPRArea;
    //日志开关
    private boolean disableRecordLog = false;

    //Debug
    private final boolean isDebugModel;

    public static final class Builder {

        private final Map<String, BaseConfig> configs;

        private HostnameVerifier hostnameVerifier;
        private X509TrustManager trustManager;
        private boolean isGDPRArea;
        private boolean debug;
        /**
         * This field and remoteConfig below are public, so callers can also set them directly
         * without the setter methods.
         */
        public boolean disableRecordLog;
        private ReporterType reporterType;

        public RemoteConfig remoteConfig;
        private List<AutoTrackEventType> autoTrackEventTypeList;

        private boolean isDebugModel;

        /**
         * Defaults: every flag is false, the config map is empty and the reporter type is the
         * default one. The trust manager, hostname verifier, remote config and auto-track list
         * stay null until set.
         */
        public Builder() {
            debug = false;
            isGDPRArea = false;
            configs = new HashMap<>();
            disableRecordLog = false;
            reporterType = ReporterType.REPORTER_TYPE_DEFAULT;
            isDebugModel = false;
        }

        /**
         * Configs are keyed by name, so reusing a name replaces the earlier config.
         */
        public Builder withConfig(String configName, BaseConfig baseConfig) {
            configs.put(configName, baseConfig);
            return this;
        }

        public Builder logEnabled() {
            debug = true;
            return this;
        }


        public Builder withRemoteConfig(RemoteConfig remoteConfig) {
            this.remoteConfig = remoteConfig;

            return this;
        }

        public Builder isDebugModel(boolean isDebugModel) {
            this.isDebugModel = isDebugModel;
            return this;
        }

        public Builder withReporterType(ReporterType reporterType) {
            this.reporterType = reporterType;
            return this;
        }

        public Builder withTrustManager(X509TrustManager trustManager) {
            this.trustManager = trustManager;
            return this;
        }

        public Builder withHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder isGDPRArea(boolean isGDPRArea) {
            this.isGDPRArea = isGDPRArea;
            return this;
        }

        public Builder disableRecordLog(boolean disableRecordLog) {
            this.disableRecordLog = disableRecordLog;
            return this;
        }

        /**
         * Acts on the global AutoTrackManager immediately rather than at build time, and only ever
         * switches page view and click tracking on. A null or empty list changes no switch, though
         * it is still stored.
         */
        public Builder enableAutoTrackEvent(List<AutoTrackEventType> autoTrackEventTypeList) {
            this.autoTrackEventTypeList = autoTrackEventTypeList;
            if (Objects.isNotNull(autoTrackEventTypeList) && autoTrackEventTypeList.size() > 0) {
                if (autoTrackEventTypeList.contains(AutoTrackEventType.AutoTrackAppViewScreen)) {
                    AutoTrackManager.getInstance().setEnableAutoTrackAppViewScreen(true);
                }
                if (autoTrackEventTypeList.contains(AutoTrackEventType.AutotrackAppClick)) {
                    AutoTrackManager.getInstance().setEnableAutoTrackAppClick(true);
                }
            }
            return this;
        }

        /**
         * Each call makes a new SolarEngineConfig, but all of them share this builder's config
         * map.
         */
        public SolarEngineConfig build() {

            return new SolarEngineConfig(this);
        }
    }

    /**
     * Fields are copied by reference. The configs map in particular is the builder's own map, so
     * withConfig calls made after build also change the built config.
     */
    public SolarEngineConfig(Builder builder) {
        this.configs = builder.configs;
        this.debug = builder.debug;
        this.trustManager = builder.trustManager;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.reporterType = builder.reporterType;
        this.remoteConfig = builder.remoteConfig;
        this.isGDPRArea = builder.isGDPRArea;
        this.isDebugModel = builder.isDebugModel;
        this.autoTrackEventTypeList = builder.autoTrackEventTypeList;
        this.disableRecordLog = builder.disableRecordLog;
    }


    /**
     * Can be set or replaced after build; until then the value is null.
     */
    public void setOnAttributionListener(OnAttributionListener attributionListener) {

        this.attributionListener = attributionListener;
    }

    public OnAttributionListener getAttributionListener() {
        return attributionListener;
    }

    public boolean isDebug() {
        return debug;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public Map<String, BaseConfig> getConfigs() {
        return configs;
    }

    public ReporterType getReporterType() {
        return reporterType;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public List<AutoTrackEventType> getAutoTrackEventTypeList() {
        return autoTrackEventTypeList;
    }

    public boolean isGDPRArea() {
        return isGDPRArea;
    }

    public boolean isDisableRecordLog() {
        return disableRecordLog;
    }

    /**
     * Lets the GDPR flag change after build, overriding the value taken from the builder.
     */
    public void setGDPRArea(boolean GDPRArea) {
        isGDPRArea = GDPRArea;
    }

    public boolean isDebugModel() {
        return isDebugModel;
    }
}

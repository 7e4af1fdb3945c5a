/*
 * Holds the process-wide SDK state: keys, session, context, config-derived settings and the helper
 * objects other parts fetch through getters. initialize validates its inputs, stores the values,
 * builds the helpers in a fixed order and registers the activity lifecycle callbacks, then opens
 * the database and starts data collation. Until it has run, every getter that does not create its
 * object on demand returns null. SolarEngineManager's isInit flag records the outcome: false on
 * any rejected input, true once the helpers exist.
 */
package com.reyun.solar.engine;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.config.ConfigCollection;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.crash.SolarEngineCrashHandler;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.infos.DeviceInfo;
import com.reyun.solar.engine.infos.PropertyManager;
import com.reyun.solar.engine.infos.RemoteConfigSDKParam;
import com.reyun.solar.engine.infos.SDCardCache;
import com.reyun.solar.engine.infos.SettingInfo;
import com.reyun.solar.engine.infos.UserInfo;
import com.reyun.solar.engine.log.Logger;
import com.reyun.solar.engine.log.LoggerWrapper;
import com.reyun.solar.engine.reporter.ReporterType;
import com.reyun.solar.engine.utils.DomainNameManagement;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.OsUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.lang.ref.WeakReference;

import route.RemoteConfigSDKRoute;

public final class Global {

    private static final String TAG = "SELog.Global";

    private String appKey;
    private String domainName;

    private String userId;
    private String sessionId;
    private long startTime;

    private Context context;
    private WeakReference<Context> contextWrapper;

    private SPUtils sharedPreferences;

    private boolean debug;
    private SolarEngineConfig config;

    private ConfigCollection configCollection;

    private ReporterType reporterType;

    private Director director;
    private Logger logger;

    private DomainNameManagement domainNameManagement;

    private AuthorizeManager authorizeManager;

    private DeviceInfo deviceInfo;
    private PropertyManager propertyManager;
    private RemoteConfigSDKParam remoteConfigSDKParam;
    private RemoteConfig remoteConfig;
    private RemoteConfigSDKRoute remoteConfigSDKRoute;

    private SDCardCache sdCardCache;
    private UserInfo userInfo;
    private SettingInfo settingInfo;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialization makes that creation happen exactly once, even across threads.
     */
    private static final class ClassHolder {

        private static final Global INSTANCE = new Global();
    }

    public static Global getInstance() {

        return Global.ClassHolder.INSTANCE;
    }

    private Global() {
    }

    /**
     * Rejects a null context or an empty appKey or userId by logging and clearing isInit, and
     * leaves earlier state untouched.
     */
    public void initialize(Context context,
                           String appKey,
                           String userId,
                           SolarEngineConfig config) {
        if (Objects.isNull(context)) {
            Log.e(TAG, "context can not be null");
            SolarEngineManager.getInstance().isInit = false;
            return;
        }

        if (Objects.isEmpty(appKey)) {
            Log.e(TAG, "advertiserID appID userId or token can not be empty");
            SolarEngineManager.getInstance().isInit = false;
            return;
        }

        if (Objects.isEmpty(userId)) {
            Log.e(TAG, "advertiserID appID userId or token can not be empty");
            SolarEngineManager.getInstance().isInit = false;
            return;
        }

        this.userId = userId;
        this.appKey = appKey;
        this.config = config;
        debug = config.isDebug();
        remoteConfig = config.getRemoteConfig();
        this.context = context;

        // A fresh session id is made on every initialize; the lifecycle callbacks replace it later
        // when a resume counts as a new start.
        sessionId = OsUtil.getSessionId();

        remoteConfigSDKRoute = new RemoteConfigSDKRoute();
        // The stored context always ends up as the Application, never the Activity or Service
        // passed in; holding that component here would keep it alive for the life of the process.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        SolarEngineCrashHandler.init();
        logger = new LoggerWrapper(debug);

        configCollection = new ConfigCollection(this.config.getConfigs());

        domainNameManagement = new DomainNameManagement();

        // Must be set before the Director below is constructed, because the Director's handler
        // reads getReporterType when it is created.
        reporterType = config.getReporterType();

        // Shared preferences, user info and setting info are only created while still null, so a
        // repeated initialize keeps them, while the other helpers are replaced.
        if (Objects.isNull(sharedPreferences)) {
            sharedPreferences = SPUtils.init(this.context);
        }
        authorizeManager = new AuthorizeManager();

        deviceInfo = new DeviceInfo();

        remoteConfigSDKParam = new RemoteConfigSDKParam();

        if (Objects.isNull(userInfo)) {
            userInfo = new UserInfo();
        }

        sdCardCache = new SDCardCache();

        if (Objects.isNull(settingInfo)) {
            settingInfo = new SettingInfo();
        }

        director = new Director();

        // Wraps the context exactly as passed in, not the application context kept in the context
        // field.
        contextWrapper = new WeakReference<>(context);
        // isInit becomes true before the lifecycle callbacks, database and collation start, so
        // anything they trigger already sees the SDK as initialized.
        SolarEngineManager.getInstance().isInit = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new SolarEngineAppLifecycleCallbacks());

        SeDbManager.getInstance().initDatabase(context);
        DataCollationManager.getInstance().init();
        if (remoteConfigSDKRoute.isSupportRemoteConfigSDK()) {
            remoteConfigSDKRoute.rcInitialize();
        }
        Log.e(TAG, "solar engine SDK init success!");
    }

    /**
     * Created lazily with the first non-null context. Later calls return that same instance
     * whatever context they pass, and the method returns null while no context has been given.
     */
    public PropertyManager getPropertyManager(Context context) {
        if (Objects.isNull(propertyManager) && Objects.isNotNull(context)) {
            propertyManager = new PropertyManager(context);
        }
        return propertyManager;
    }

    public WeakReference<Context> getContextWrapper() {
        return contextWrapper;
    }

    public Director getDirector() {
        return director;
    }

    public AuthorizeManager getAuthorizeManager() {
        return authorizeManager;
    }

    public Logger getLogger() {
        return logger;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Set by the lifecycle callbacks when a resume counts as a new start.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * This getter, like the setting info and device info getters, creates its object on demand, so
     * it never returns null, even before initialize.
     */
    public UserInfo getUserInfo() {
        if (Objects.isNull(userInfo)) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    public SettingInfo getSettingInfo() {
        if (Objects.isNull(settingInfo)) {
            settingInfo = new SettingInfo();
        }
        return settingInfo;
    }

    public SDCardCache getSDCardCache() {
        return sdCardCache;
    }

    public RemoteConfigSDKParam getRemoteConfigSDKParam() {
        return remoteConfigSDKParam;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public RemoteConfigSDKRoute getRemoteConfigSDKRoute() {
        return remoteConfigSDKRoute;
    }

    public DeviceInfo getDeviceInfo() {
        if (Objects.isNull(deviceInfo)) {
            deviceInfo = new DeviceInfo();
        }
        return deviceInfo;
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public SolarEngineConfig getConfig() {
        return config;
    }

    public String getDomainName() {
        return domainName;
    }

    public ConfigCollection getConfigCollection() {
        return configCollection;
    }

    public ReporterType getReporterType() {
        return reporterType;
    }

    public SPUtils getSharedPreferences() {
        return sharedPreferences;
    }

    public DomainNameManagement getDomainNameManagement() {
        return domainNameManagement;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Called when the app comes back after a long background stay, replacing the id made during
     * initialize.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

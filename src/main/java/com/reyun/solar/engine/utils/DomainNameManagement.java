/*
 * Resolves the base URL for three kinds of request: event reporting, rule settings and SDK log
 * upload. Each getter uses the matching domain from the global setting info when it is non-empty,
 * and otherwise takes the region plugin's domain. It then makes sure the result ends with a slash.
 * Log upload falls back to the event domain, not a separate one.
 */
package com.reyun.solar.engine.utils;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.region.lib.SolarEngineRegionPluginManager;

/**
 * 域名管理
 */
public final class DomainNameManagement {

    private final static String TAG = "SELog.DomainNameManagement";

    private final static String DOMAIN_NAME_SUFFIX = "/";

    public String getBaseDomainName(){
        String baseDomainName = null;
       //可支持动态修改
       if(!Objects.isEmpty(Global.getInstance().getSettingInfo().receiverDomain)){
           baseDomainName = Global.getInstance().getSettingInfo().receiverDomain;
       }
       else{
           baseDomainName = SolarEngineRegionPluginManager.getEventDomain();
       }

       // Appends the slash only when it is missing: "a.example" becomes "a.example/" and
       // "a.example/" is kept. The chosen domain must be non-null, because endsWith is called on
       // it.
       if(!baseDomainName.endsWith(DOMAIN_NAME_SUFFIX)){
           baseDomainName = baseDomainName + DOMAIN_NAME_SUFFIX;
       }

        return baseDomainName;
    }


    public String getRuleDomainName(){
        String domainName = null;
       //可支持动态修改
       if(!Objects.isEmpty(Global.getInstance().getSettingInfo().ruleDomain)){
           domainName = Global.getInstance().getSettingInfo().ruleDomain;
       }
       else{
           domainName = SolarEngineRegionPluginManager.getRuleDomain();
       }

       if(!domainName.endsWith(DOMAIN_NAME_SUFFIX)){
           domainName = domainName + DOMAIN_NAME_SUFFIX;
       }

        return domainName;
    }

    public String getRecordLogDomainName(){
       String domainName = null;
       //可支持动态修改
       if(!Objects.isEmpty(Global.getInstance().getSettingInfo().receiverSDKLogDomain)){
           domainName = Global.getInstance().getSettingInfo().receiverSDKLogDomain;
       }
       else{
           domainName = SolarEngineRegionPluginManager.getEventDomain();
       }

       if(!domainName.endsWith(DOMAIN_NAME_SUFFIX)){
           domainName = domainName + DOMAIN_NAME_SUFFIX;
       }

       return domainName;
    }
}

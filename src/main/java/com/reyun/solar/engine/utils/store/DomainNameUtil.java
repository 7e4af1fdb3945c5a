/*
 * Decides whether a server address is a private deployment by checking it against a fixed set of
 * three built-in receiver base URLs.
 */
package com.reyun.solar.engine.utils.store;

import java.util.ArrayList;
import java.util.List;

public final class DomainNameUtil {

    private static final List<String> mValidDomainNameList = new ArrayList<String>(){
        {
            add("https://api-receiver.sample-tracker.example/");

            add("http://test-partner.sample-tracker.example/");

            add("https://vg-api-receiver.sample-tracker.example/");
        }
    };

    /**
     * Matching is exact string equality, so any difference in scheme, host or trailing slash
     * counts as private.
     */
    public static boolean isPrivateDomainName(String domainName) {
        // 如果不在内置的域名列表中，则认为是私有化部署的域名
        return !mValidDomainNameList.contains(domainName);
    }
}

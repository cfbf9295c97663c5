/*
 * Maps short module codes to full module names and back, and keeps a fixed table linking
 * permission digits to permission words. The enum constants are built first, then the static block
 * fills the lookup maps from values(), so the maps are complete once the class has initialised.
 */
package com.lorlanor.security.module.util;

import java.util.HashMap;
import java.util.Map;

public enum ModuleEnum {

    AD("ADMIN"),
    AL("ALERT"),
    AP("API"),
    APRL1("PDF-REPORT-LEVEL-1"),
    APRL0("PDF-REPORT-LEVEL-0"),
    AU("AUTHENTICATION"),
    AVP("AL-VEHICLE-PROVISION"),
    CA("CACHE-ATTRIBUTES"),
    CU("CUSTOMER"),
    CM("CAMPAIGN"),
    DB("DASHBOARD"),
    DE("DEVICE"),
    DN("DESTINATION"),
    DR("DEVELOPER"),
    DER("DEVICE-REPLACE"),
    DS("DEVICE-SHIFT"),
    DT("DATA"),
    FL("FILE"),
    FQ("FAQ"),
    GP("GROUP"),
    HE("HEADER"),
    IM("IMPERSONATE"),
    LI("LIVE"),
    OF("OTA-FILE"),
    OR("ORDER"),
    OT("OTA"),
    PL("PLACE"),
    RL("ROLE"),
    RP("REPORT"),
    RU("RULE"),
    UR("USER"),
    SC("SCORE"),
    SO("SUPPORT-OTA"),
    SP("SUPPORT"),
    ST("SETTING"),
    SU("SUPPORT-USER"),
    TL("TOOLS"),
    TR("TRIPS");

    /**
     * Full module name, e.g. "ADMIN" for AD, and the key used in longLookup.
     */
    private String fullName;

    ModuleEnum(String fullName){
        this.fullName  = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Constant name to full name, e.g. "AD" -> "ADMIN"; longLookup is the reverse, "ADMIN" ->
     * "AD".
     */
    public static Map<String, String> shortLookup = new HashMap<>();
    public static Map<String, String> longLookup = new HashMap<>();

    //Permissions
    public static Map<String,String> permissionLookup = new HashMap<>();
    public static Map<String,String> permissionLongLookup = new HashMap<>();

    static {
        // Both maps end with one entry per constant, 38 each, because every full name is distinct;
        // a repeated full name would leave longLookup pointing at the later constant.
        for (ModuleEnum moduleEnum : ModuleEnum.values()) {
            shortLookup.put(moduleEnum.name(), moduleEnum.getFullName());
            longLookup.put(moduleEnum.getFullName(), moduleEnum.name()) ;
        }

        permissionLookup.put("1","READ");
        permissionLookup.put("2","WRITE");
        permissionLookup.put("3","UPDATE");
        permissionLookup.put("4","DELETE");

        permissionLongLookup.put("READ","1");
        permissionLongLookup.put("WRITE","2");
        permissionLongLookup.put("UPDATE","3");
        permissionLongLookup.put("DELETE","4");

    }
}

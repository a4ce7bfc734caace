/*
 * Shared constants: result codes and messages passed to IDHSDKCallback, request codes sent as the
 * callback's first argument, the log tag, and a language enum that maps each constant to a locale
 * string.
 */
package com.dh.framework.constant;

/**
 * 常量定义。
 */
public  abstract class DHConst {
    public static final int MODE_OVERSEA = 0;
    public static final int MODE_DOMESTIC = 1;

    public static final int RET_OK = 0;
    public static final int RET_FAIL = 1;
    public static final String MSG_OK = "operation ok";
    public static final String MSG_FAIL = "operation fail";
    public static final String MSG_FAIL_CONTEXT_NULL = "no context referenced";
    public static final String MSG_FAIL_INIT_PARAMS = "init params fail";
    public static final String MSG_NET_FAIL = "device has no active network";

    public static final String LOG_TAG = "DHUnion";

    /**************************** 一级接口编码 ***************************************/
    public static final int REQ_INIT = 0;
    public static final int REQ_EXIT = 3;

    public enum Language {
        DEFAULT("default"),

        EN_US("en-us"),
        ZH_CH("zh-cn"),
        ZH_TW("zh-tw"),
        KO_KR("ko-kr"),
        IN_ID("in-id"),
        DE_DE("de-de"),
        ES_ES("es-es"),
        FR_FR("fr-fr"),
        JA_JP("ja-jp"),
        PT_PT("pt-pt"),
        RU_RU("ru-ru"),
        TH_TH("th-th");

        private Language(String name){
            langName =name;
        }
        /**
         * Linear search by declaration position: 1 gives "en-us", 0 gives "default", and any index
         * outside 0..12 gives an empty string.
         */
        public static String getName(int index) {
            for (Language language : Language.values()) {
                if (language.ordinal() == index) {
                    return language.langName;
                }
            }
            return "";
        }
        public String getName(){
            return langName;
        }
        private String langName;

        /**
         * Enum constants are single shared instances, so a renamed language stays renamed for
         * every user of it.
         */
        public void setName(String name){
            this.langName = name;
        }
    }
}

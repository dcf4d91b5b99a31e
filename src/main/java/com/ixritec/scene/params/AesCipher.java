package com.ixritec.scene.params;

public class AesCipher {

        public final static String jsonString = "json_string";

        public final static String canRepeat = "can_repeat";  //request can repeat or not
        public final static String needLogin = "need_login";  //request need login or not
        public final static String needUid = "need_uid";      //request need uid or not

        // language setting of the request
        public final static String locale = "locale";
}

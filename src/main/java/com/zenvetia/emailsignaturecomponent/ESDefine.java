package com.zenvetia.emailsignaturecomponent;

/**
 * Extra names of the e-mail signature screen (EmailSignatureMain).
 */
public class ESDefine {

    public static class Pref {

        /** In: boolean, true on the first use, when the screen shows how it works. */
        public static final String INTNET_ID_IS_FIRST_OPEN = "es_is_first_open";
        /** Out: int, 0 when fields were found in the signature, 1 when only the text is kept. */
        public static final String JUDGECODEID = "es_judge_code";
        /** Out: char[], the recogniser's result for the signature text. */
        public static final String IDENTRESULT = "es_ident_result";
        /** Out: String, the signature text as entered. */
        public static final String INTNET_ID_E_SIGNATURE_STRING = "es_signature_string";
    }
}

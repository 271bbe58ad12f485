/*
 * Holds the app's remote settings, which Gson fills from the GetProperties response. No field has
 * @SerializedName, so each JSON key must match a field name exactly, including case, such as
 * APP_NAME. Gson calls the no-argument constructor and then writes the package-private fields
 * directly, so the field initializers act as defaults and the accessors play no part in parsing.
 * Code outside this package can reach a field only through its getter.
 */
package com.cyrabex.gametools.models;

public class Properties {

    /**
     * Starts as true, so a response without this key keeps landscape on. Only an explicit false
     * turns it off.
     */
    boolean LANDSCAPE = true;
    String APP_NAME;
    String EXIT_MESSAGE;
    String MANAGER;
    String VERSION_INFO;

    /**
     * Text settings taken as sent by the server. A key that is absent leaves null, so each of
     * these getters can return null.
     */
    String BBS_LIST;
    String BBS_PROPERTIES;
    String BBS_PROPERTIES_1;
    String BBS_PROPERTIES_2;
    String BBS_PROPERTIES_3;
    String BBS_PROPERTIES_4;
    String BBS_PROPERTIES_5;
    String BBS_PROPERTIES_6;
    String BBS_PROPERTIES_7;
    String BBS_PROPERTIES_8;
    String BBS_PROPERTIES_9;
    String BBS_PROPERTIES_10;
    String TARGET_PACKAGE;
    String FILTER_APP_NAME;

    String APP_TITLE;
    String PUSH_SERVER_KEY;

    /**
     * Has no initializer, so a missing key gives 0, the same value an explicit 0 gives.
     */
    int START_TAB_INDEX;

    /**
     * Integer settings. A fractional JSON number such as 2.5 makes Gson throw, which fails the
     * whole response conversion, while a missing key gives 0.
     */
    int LIST_REQUEST_COUNT;
    int AD_INTERVAL;
    int AD_TYPE;
    String PROMOTION_TITLE;
    String PROMOTION_CONTENT;
    String PROMOTION_PACKAGE;
    String PROMOTION_IMG;
    /**
     * The ad key strings are stored unchecked. Each one is null when its key is absent.
     */
    String FACEBOOK_KEY_BANNER;
    String FACEBOOK_KEY_FRONT;
    String FACEBOOK_KEY_BACKPRESS;
    String FACEBOOK_KEY_NATIVE;
    String ADMOB_KEY_BANNER;
    String ADMOB_KEY_FRONT;
    String ADMOB_KEY_BACKPRESS;
    String ADMOB_KEY_NATIVE;

    /**
     * These strings are kept exactly as received and are null when absent.
     */
    String REQ_01;
    String REQ_02;
    String REQ_0;
    String REQ_1;
    String REQ_2;
    String REQ_3;
    String REQ_4;
    String REQ_5;
    String REQ_6;

    /**
     * Gson calls this constructor, which is why the LANDSCAPE initializer takes effect. If an
     * instance were allocated without a constructor, LANDSCAPE would start as false.
     */
    public Properties(){
    }

    /**
     * The setters only replace a value in memory after parsing. Nothing here saves it or sends it
     * anywhere.
     */
    public String getBBS_LIST() {
        return BBS_LIST;
    }

    public void setBBS_LIST(String BBS_LIST) {
        this.BBS_LIST = BBS_LIST;
    }

    public String getBBS_PROPERTIES_1() {
        return BBS_PROPERTIES_1;
    }

    public void setBBS_PROPERTIES_1(String BBS_PROPERTIES_1) {
        this.BBS_PROPERTIES_1 = BBS_PROPERTIES_1;
    }

    public String getBBS_PROPERTIES_2() {
        return BBS_PROPERTIES_2;
    }

    public void setBBS_PROPERTIES_2(String BBS_PROPERTIES_2) {
        this.BBS_PROPERTIES_2 = BBS_PROPERTIES_2;
    }

    public String getBBS_PROPERTIES_3() {
        return BBS_PROPERTIES_3;
    }

    public void setBBS_PROPERTIES_3(String BBS_PROPERTIES_3) {
        this.BBS_PROPERTIES_3 = BBS_PROPERTIES_3;
    }

    public String getBBS_PROPERTIES_4() {
        return BBS_PROPERTIES_4;
    }

    public void setBBS_PROPERTIES_4(String BBS_PROPERTIES_4) {
        this.BBS_PROPERTIES_4 = BBS_PROPERTIES_4;
    }

    public String getBBS_PROPERTIES_5() {
        return BBS_PROPERTIES_5;
    }

    public void setBBS_PROPERTIES_5(String BBS_PROPERTIES_5) {
        this.BBS_PROPERTIES_5 = BBS_PROPERTIES_5;
    }

    public String getBBS_PROPERTIES_6() {
        return BBS_PROPERTIES_6;
    }

    public void setBBS_PROPERTIES_6(String BBS_PROPERTIES_6) {
        this.BBS_PROPERTIES_6 = BBS_PROPERTIES_6;
    }

    public String getBBS_PROPERTIES_7() {
        return BBS_PROPERTIES_7;
    }

    public void setBBS_PROPERTIES_7(String BBS_PROPERTIES_7) {
        this.BBS_PROPERTIES_7 = BBS_PROPERTIES_7;
    }

    public String getBBS_PROPERTIES_8() {
        return BBS_PROPERTIES_8;
    }

    public void setBBS_PROPERTIES_8(String BBS_PROPERTIES_8) {
        this.BBS_PROPERTIES_8 = BBS_PROPERTIES_8;
    }

    public String getBBS_PROPERTIES_9() {
        return BBS_PROPERTIES_9;
    }

    public void setBBS_PROPERTIES_9(String BBS_PROPERTIES_9) {
        this.BBS_PROPERTIES_9 = BBS_PROPERTIES_9;
    }

    public String getBBS_PROPERTIES_10() {
        return BBS_PROPERTIES_10;
    }

    public void setBBS_PROPERTIES_10(String BBS_PROPERTIES_10) {
        this.BBS_PROPERTIES_10 = BBS_PROPERTIES_10;
    }

    public String getPROMOTION_TITLE() {
        return PROMOTION_TITLE;
    }

    public void setPROMOTION_TITLE(String PROMOTION_TITLE) {
        this.PROMOTION_TITLE = PROMOTION_TITLE;
    }

    public String getPROMOTION_CONTENT() {
        return PROMOTION_CONTENT;
    }

    public void setPROMOTION_CONTENT(String PROMOTION_CONTENT) {
        this.PROMOTION_CONTENT = PROMOTION_CONTENT;
    }

    public String getPROMOTION_PACKAGE() {
        return PROMOTION_PACKAGE;
    }

    public void setPROMOTION_PACKAGE(String PROMOTION_PACKAGE) {
        this.PROMOTION_PACKAGE = PROMOTION_PACKAGE;
    }


    public String getPROMOTION_IMG() {
        return PROMOTION_IMG;
    }

    public void setPROMOTION_IMG(String PROMOTION_IMG) {
        this.PROMOTION_IMG = PROMOTION_IMG;
    }


    public String getEXIT_MESSAGE() {
        return EXIT_MESSAGE;
    }

    public void setEXIT_MESSAGE(String EXIT_MESSAGE) {
        this.EXIT_MESSAGE = EXIT_MESSAGE;
    }

    public String getMANAGER() {
        return MANAGER;
    }

    public void setMANAGER(String MANAGER) {
        this.MANAGER = MANAGER;
    }

    /**
     * There is no setter, so the value comes only from parsing or from code in this package.
     */
    public String getBBS_PROPERTIES() {
        return BBS_PROPERTIES;
    }


    public String getAPP_NAME() {
        return APP_NAME;
    }

    public void setAPP_NAME(String APP_NAME) {
        this.APP_NAME = APP_NAME;
    }

    public String getTARGET_PACKAGE() {
        return TARGET_PACKAGE;
    }


    public String getFILTER_APP_NAME() {
        return FILTER_APP_NAME;
    }


    /**
     * Returned as received, with no range check, so a caller that uses it as a tab position has to
     * keep it within the tab count.
     */
    public int getSTART_TAB_INDEX() {
        return START_TAB_INDEX;
    }

    public int getAD_TYPE() {
        return AD_TYPE;
    }

    public String getPUSH_SERVER_KEY() {
        return PUSH_SERVER_KEY;
    }

    public String getAPP_TITLE() {
        return APP_TITLE;
    }

    /**
     * Returned as received. It is 0 when the response did not include the key.
     */
    public int getLIST_REQUEST_COUNT() {
        return LIST_REQUEST_COUNT;
    }

    public int getAD_INTERVAL() {
        return AD_INTERVAL;
    }

    public String getVERSION_INFO() {
        return VERSION_INFO;
    }

    public String getFACEBOOK_KEY_BANNER() {
        return FACEBOOK_KEY_BANNER;
    }

    public String getFACEBOOK_KEY_FRONT() {
        return FACEBOOK_KEY_FRONT;
    }

    public String getFACEBOOK_KEY_BACKPRESS() {
        return FACEBOOK_KEY_BACKPRESS;
    }

    public String getFACEBOOK_KEY_NATIVE() { return FACEBOOK_KEY_NATIVE;
    }

    public String getADMOB_KEY_BANNER() {
        return ADMOB_KEY_BANNER;
    }

    public String getADMOB_KEY_FRONT() {
        return ADMOB_KEY_FRONT;
    }

    public String getADMOB_KEY_BACKPRESS() {
        return ADMOB_KEY_BACKPRESS;
    }

    public void setADMOB_KEY_BACKPRESS(String ADMOB_KEY_BACKPRESS) {
        this.ADMOB_KEY_BACKPRESS = ADMOB_KEY_BACKPRESS;
    }

    public String getADMOB_KEY_NATIVE() {
        return ADMOB_KEY_NATIVE;
    }

    public void setADMOB_KEY_NATIVE(String ADMOB_KEY_NATIVE) {
        this.ADMOB_KEY_NATIVE = ADMOB_KEY_NATIVE;
    }

    public String getREQ_01() {
        return REQ_01;
    }

    public void setREQ_01(String REQ_01) {
        this.REQ_01 = REQ_01;
    }

    public String getREQ_02() {
        return REQ_02;
    }

    public void setREQ_02(String REQ_02) {
        this.REQ_02 = REQ_02;
    }

    public String getREQ_0() {
        return REQ_0;
    }

    public void setREQ_0(String REQ_0) {
        this.REQ_0 = REQ_0;
    }

    public String getREQ_1() {
        return REQ_1;
    }

    public void setREQ_1(String REQ_1) {
        this.REQ_1 = REQ_1;
    }

    public String getREQ_2() {
        return REQ_2;
    }

    public void setREQ_2(String REQ_2) {
        this.REQ_2 = REQ_2;
    }

    public String getREQ_3() {
        return REQ_3;
    }

    public void setREQ_3(String REQ_3) {
        this.REQ_3 = REQ_3;
    }

    public String getREQ_4() {
        return REQ_4;
    }

    public void setREQ_4(String REQ_4) {
        this.REQ_4 = REQ_4;
    }

    public String getREQ_5() {
        return REQ_5;
    }

    public void setREQ_5(String REQ_5) {
        this.REQ_5 = REQ_5;
    }

    public String getREQ_6() {
        return REQ_6;
    }

    public void setREQ_6(String REQ_6) {
        this.REQ_6 = REQ_6;
    }

    /**
     * The method name differs from the field, but Gson ignores methods, so the JSON key is still
     * LANDSCAPE.
     */
    public boolean isLandScape(){
        return LANDSCAPE;
    }

    public void setLandScape(boolean isLandscape){
        this.LANDSCAPE = isLandscape;
    }
}

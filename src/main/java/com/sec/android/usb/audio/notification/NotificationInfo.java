/*
 * Plain holder for the strings and icon id that describe one notification; it has no logic. Fields
 * stay null, or 0 for the icon, until set. createNotification reads only the title and the text.
 * The other fields are only stored and returned here.
 */
package com.sec.android.usb.audio.notification;

public class NotificationInfo {
    private String intentAction;

    private String builderActionText_1;
    private String builderActionText_2;

    private String appName;
    /**
     * Read by all four known categories in createNotification. The progress category leaves
     * contentText unused.
     */
    private String contentTitle;
    private String contentText;
    /**
     * createNotification uses a fixed drawable, so this value does not reach the built
     * notification.
     */
    private int smallIconImg;

    public String getIntentAction(){
        return intentAction;
    }

    public void setIntentAction(String intentAction){
        this.intentAction = intentAction;
    }

    public String getBuilderActionText_1(){
        return builderActionText_1;
    }

    public void setBuilderActionText_1(String builderActionText_1){
        this.builderActionText_1 = builderActionText_1;
    }

    public String getBuilderActionText_2(){
        return builderActionText_2;
    }

    public void setBuilderActionText_2(String builderActionText_2){
        this.builderActionText_2 = builderActionText_2;
    }

    public void setAppName(String appName){
        this.appName = appName;
    }

    public void setContentTitle(String contentTitle){
        this.contentTitle = contentTitle;
    }

    public void setContentText(String contentText){
        this.contentText = contentText;
    }

    public void setSmallIconImg(int smallIconImg){
        this.smallIconImg = smallIconImg;
    }

    public int getSmallIconImg(){
        return smallIconImg;
    }

    public String getAppName(){
        return appName;
    }

    public String getContentTitle(){
        return contentTitle;
    }

    public String getContentText(){
        return contentText;
    }
}

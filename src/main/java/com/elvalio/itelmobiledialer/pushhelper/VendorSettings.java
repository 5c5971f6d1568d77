/*
 * Plain holder for one brand's settings prompt: the brand shown as the dialog title, a message
 * format string that takes the app name, the button label, and the package and activity names that
 * form the component to launch. BrandSettings fills these in its static block, and the prompt code
 * only reads them.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public class VendorSettings {
    private String message;
    private String buttonLabel;
    private String packageName;
    private String activityName;
    private String brand;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {

        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

}

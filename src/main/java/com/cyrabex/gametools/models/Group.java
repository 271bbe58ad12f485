package com.cyrabex.gametools.models;

/**
 * One paid item of the user's purchase history, as MyPaidAppFragment stores it under
 * APP_NAME/PAID_APP/<uid> and lists it.
 */
public class Group {

    private int index;
    private String name;
    private String date;
    private String price;
    private String packageName;
    private String img;
    private String receipt;

    public Group() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}

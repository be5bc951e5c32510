/*
 * Pairs an image URL string with an int type code from the constants 0 to 4. The one-argument
 * constructor uses Default_Img (0), and toPrint shows both values.
 */
package com.solrifen.cnmooc.gzdx.phone.entity;

/**
 * 图片地址及类型
 */
public class Image {

    public static final String Img_Type = "Img_Type";

    public static final int Default_Img = 0;
    public static final int Course_Img = 1;
    public static final int Head_Img = 2;
    public static final int Comment_Head_Img = 3;
    public static final int Match_Test_Img = 4;

    public String imgUrls;
    public int imgType;

    public Image(String imgUrls, int imgType) {
        this.imgUrls = imgUrls;
        this.imgType = imgType;
    }

    public Image(String imgUrls) {
        this.imgUrls = imgUrls;
        this.imgType = Default_Img;
    }

    public String toPrint() {
        return "imgUrls= " + imgUrls + ", imgType= " + imgType + "; ";
    }
}

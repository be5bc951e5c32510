package com.solrifen.cnmooc.gzdx.phone;

/**
 * 服务器地址: the system property zhitu.server points both at the server (the stand-in on this
 * machine, see README).
 */
public class Constants {
	/** 接口地址, every cmd is posted here */
	public static final String Http_ZhiTu_Prefix = System.getProperty("zhitu.server", "http://localhost:8080/");
	/** 相对图片、文件地址的前缀 */
	public static final String Http_HaoDaXue = Http_ZhiTu_Prefix;
}

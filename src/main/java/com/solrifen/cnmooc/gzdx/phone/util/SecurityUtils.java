package com.solrifen.cnmooc.gzdx.phone.util;

import java.security.MessageDigest;
import java.util.List;

public class SecurityUtils {
	/** 签名: MD5 (hex) of the values joined in order */
	public static String setHashMD5List(List<String> list) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			sb.append(s);
		}
		return md5(sb.toString());
	}

	/** 密码加密: one-way (MD5 hex), so the server compares it with its own hash */
	public static String encryptText(String text) {
		try {
			return md5(text);
		} catch (Exception e) {
			return "";
		}
	}

	private static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}

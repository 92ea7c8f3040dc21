/*
 * Computes an HMAC-SHA1 tag of a text under a key, both encoded as UTF-8 bytes.
 */
package com.quatadex.android.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacSHA1 {

	private static final String MAC_NAME = "HmacSHA1";
	private static final String ENCODING = "UTF-8";
	
	public static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException{
		byte[] data = encryptKey.getBytes(ENCODING);
		//根据给定的字节数组构造一个密钥,第二个参数指定一个密钥算法的名称
		SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);
		//生成一个指定 Mac 算法 的 Mac 对象
		Mac mac =Mac.getInstance(MAC_NAME);
		//用给定密钥初始化 Mac 对象
		mac.init(secretKey);
		
		// doFinal returns the 20-byte HMAC-SHA1 value; a new Mac is created on each call, so no
		// state is shared between calls.
		byte[] text = encryptText.getBytes(ENCODING);
		//完成 Mac 操作 
		return mac.doFinal(text);
	}
	
}

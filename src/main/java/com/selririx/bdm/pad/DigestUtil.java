package com.selririx.bdm.pad;

public class DigestUtil  {

	public static void main(String[] args) {
		byte[] b   = Xorcode("hello world".getBytes(), 2);

	}

	/**
	 * 异或加密
	 * @param buff 需要加密的字节数组
	 * @param gKey key
	 */
	public static byte[] Xorcode(byte[] buff, int gKey) {
		for (int i = 0; i < buff.length; i++) {
			buff[i] = (byte) (buff[i] ^ gKey);
		}
		return buff;
	}

}

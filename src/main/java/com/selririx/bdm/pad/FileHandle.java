/*
 * XOR-scrambles file and stream contents with an int key through DigestUtil.Xorcode; since XOR is
 * its own inverse, the same key both scrambles and restores. SingleFileEncryption rewrites a file
 * in place through a .temp sibling, FileEncryt turns a scrambled stream into UTF-8 text, and
 * SingleFileDecrypt returns a file's restored bytes.
 */
package com.selririx.bdm.pad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FileHandle {


	/**
	 *  文件加密
	 */
	public static void SingleFileEncryption(String sourcePath, int gKey) throws IOException {
		File file = new File(sourcePath);


		if (!file.exists()) {
			throw new FileNotFoundException("文件不存在：" + sourcePath);
		}

		if (!file.isFile()) {
			throw new FileNotFoundException("目标不是文件：" + sourcePath);
		}

		// Output goes to a sibling file so the original is not overwritten while it is still being
		// read.
		File temp = new File(sourcePath+".temp");
		if (!temp.exists()) {
			temp.createNewFile();
		}

		//读源文件 写入到新文件中
		FileInputStream fileInputStream = new FileInputStream(file);
		//写入流
		FileOutputStream fileOutputStream = new FileOutputStream(temp);
		byte[] buff = new byte[1024];

		int len = 0;
		while ((len = fileInputStream.read(buff, 0, buff.length)) != -1) {
			// Xorcode changes the whole buffer in place, but only the first len bytes came from
			// this read and only those are written.
			buff = DigestUtil.Xorcode(buff, gKey);
			fileOutputStream.write(buff, 0, len);
		}

		fileInputStream.close();
		fileOutputStream.close();

		//删除原文件 重命名新文件
		file.delete();
		// The original is deleted first so the temp file can take its name.
		temp.renameTo(file);
	}

	/**
	 * 流内容异或解密为字符串
	 */
	public static StringBuffer FileEncryt(InputStream is, int gKey) throws IOException {
		byte[] buff = new byte[1024];
		int len = 0;
		StringBuffer stringBuffer = new StringBuffer();
		// 读完再整体解码，跨块的多字节字符不会被拆开
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while ((len  = is.read(buff, 0, buff.length)) != -1) {
			// Only the low 8 bits of gKey take effect: 587 (0x24B) acts as 0x4B.
			buff = DigestUtil.Xorcode(buff, gKey);
			bytes.write(buff, 0, len);
		}
		Charset charset = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.wrap(bytes.toByteArray());
		// Charset.decode replaces malformed sequences, so a wrong key gives garbled text rather
		// than an exception.
		CharBuffer charBuffer = charset.decode(bb);
		stringBuffer.append(charBuffer);
		return stringBuffer;
	}


	/**
	 * 单个文件解密
	 */
	public static byte[] SingleFileDecrypt(String path, int gKey) throws IOException {
		File file = new File(path);
		// File.length() is 0 for a missing path, so sizing the array before the existence checks
		// does not throw.
		byte[] buff = new byte[(int) file.length()];

		if (!file.exists()) {
			throw new FileNotFoundException("文件不存在：" + path);
		}

		if (!file.isFile()) {
			throw new FileNotFoundException("目标不是文件：" + path);
		}

		FileInputStream fileInputStream = new FileInputStream(file);

		while (fileInputStream.read(buff, 0, buff.length) > 0) { // 空文件读到 0 字节即止
			buff = DigestUtil.Xorcode(buff, gKey);
		}
		fileInputStream.close();
		return buff;
	}


	public static void main(String[] args) {
		try {
			FileInputStream inputStream = new FileInputStream("/Users/devuser/Downloads/svgtest/07.svg");
			byte [] buffer = new byte[1024];
			int len = 0;
			List<Data> multiList = new ArrayList<>();
			while ((len = inputStream.read(buffer,0,1024)) != -1) {
				Data<byte[]> data = new Data<>();
				data.setOff(0L);
				data.setLn(len);
				data.setData(buffer);
				multiList.add(data);
			}

			for (Data data : multiList) {

			}

		}catch (Exception e) {
			e.printStackTrace();
		}

	}
}

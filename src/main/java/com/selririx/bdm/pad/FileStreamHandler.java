/*
 * Reads a zip of XOR-scrambled SVG entries, restores each non-directory entry to UTF-8 text
 * through FileHandle.FileEncryt, and returns SvgFile objects in zip order, each numbered from its
 * entry name.
 */
package com.selririx.bdm.pad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileStreamHandler {

	/**
	 * zip 文件解析
	 * @param zipFilePath  文件压缩包
	 * @param gKey  秘钥
	 * @return 返回 list 列表  包含了 文件名称 以及文件内容
	 */
	public List<SvgFile> SVGFileRead(String zipFilePath, int gKey) throws IOException {
		File file = new File(zipFilePath);

		// A missing path is not a directory, so it passes this check and is caught by the
		// existence check below.
		if (file.isDirectory()) {
			throw new FileNotFoundException(zipFilePath + " 不是一个文件");
		}

		if (!file.exists()) {
			throw new FileNotFoundException(zipFilePath + " 文件不存在");
		}

		FileInputStream fileInputStream = new FileInputStream(file);
		ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
		try {
			ZipEntry nextEntry = zipInputStream.getNextEntry();
			List<SvgFile> list = new ArrayList<>();
			while (nextEntry != null) {
				if (!nextEntry.isDirectory()) {
					String name = nextEntry.getName();
					// ZipInputStream.read returns -1 at the end of the current entry, so each call
					// consumes exactly one entry.
					StringBuffer stringBuffer = FileHandle.FileEncryt(zipInputStream,gKey);
					SvgFile svgFile = new SvgFile();
					// Entry "01.svg" gives order 1; a name that is not all digits once ".svg" is
					// removed throws NumberFormatException.
					svgFile.setOrder(Integer.parseInt(name.replace(".svg","")));
					svgFile.setText(stringBuffer.toString());
					list.add(svgFile);
				}
				nextEntry = zipInputStream.getNextEntry();
			}
			return list;
		} finally {
			// Closing the zip stream also closes the underlying file stream.
			zipInputStream.close();
		}
	}


	public StringBuffer readSVG() throws Exception {
		File file = new File("/Users/devuser/Downloads/svgtest/WY00001/BASS_-0/01.svg");
		FileReader reader = new FileReader(file);
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuffer sb = new StringBuffer();

		String line = null;
		while ( (line =bufferedReader.readLine()) != null) {
			sb.append(line);
		}
		bufferedReader.close();

		return sb;
	}

	public static void main(String[] args) {
		try {
			FileStreamHandler fileStreamHandler = new FileStreamHandler();
			List<SvgFile> list = fileStreamHandler.SVGFileRead("/Users/devuser/Downloads/svgtest/f047cf2f-c50f-4790-ae2c-1a7609ebc633.zip",587);

			for (SvgFile svgFile : list) {
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}

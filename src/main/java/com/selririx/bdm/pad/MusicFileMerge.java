package com.selririx.bdm.pad;

import java.util.List;

/**
 * The JSON index of a merged song: its name, the XOR key, the md5 of the merged file and its files.
 */
public class MusicFileMerge {
	private String name; // 歌曲名称
	private int x; // 异或 key
	private String md5;
	private List<MusicFileBean> files;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public List<MusicFileBean> getFiles() {
		return files;
	}

	public void setFiles(List<MusicFileBean> files) {
		this.files = files;
	}

}

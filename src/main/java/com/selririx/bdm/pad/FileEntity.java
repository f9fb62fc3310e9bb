package com.selririx.bdm.pad;

/**
 * The file being encrypted.
 */
public class FileEntity {
	private String path; // 文件路径

	public void setPath(String path) {
		this.path = path;
	}

}

package com.selririx.bdm.pad;

/**
 * What FileOperation.FileMerge writes: the merged, encrypted file and its JSON index.
 */
public class MusicMergePath {
	private String resourcePath; // 加密文件路径
	private String jsonTextPath; // json 文件路径

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getJsonTextPath() {
		return jsonTextPath;
	}

	public void setJsonTextPath(String jsonTextPath) {
		this.jsonTextPath = jsonTextPath;
	}

}

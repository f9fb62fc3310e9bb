package com.selririx.bdm.pad;

/**
 * One piece read from a file: its offset, its length and its content.
 */
public class Data<T> {
	private long off;
	private int ln;
	private T data;

	public void setOff(long off) {
		this.off = off;
	}

	public void setLn(int ln) {
		this.ln = ln;
	}

	public void setData(T data) {
		this.data = data;
	}

}

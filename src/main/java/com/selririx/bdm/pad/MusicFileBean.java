/*
 * Holds a description of one music file, its name, size, instrument name and format plus a long
 * named strat, each behind a plain getter and setter. Nothing is checked or derived; unset fields
 * stay null or 0.
 */
package com.selririx.bdm.pad;

public class MusicFileBean {
	private String name; // 文件名称
	private long strat;
	private long size; // 文件大小
	private String instrumentsname; // 乐器名字
	private String format; // 类型

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getStrat() {
		return strat;
	}

	public void setStrat(long strat) {
		this.strat = strat;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getInstrumentsname() {
		return instrumentsname;
	}

	public void setInstrumentsname(String instrumentsname) {
		this.instrumentsname = instrumentsname;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}

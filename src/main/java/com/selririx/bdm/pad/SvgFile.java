package com.selririx.bdm.pad;

/**
 * One score page: its order, from the name 01.svg, 02.svg …, and its decrypted text.
 */
public class SvgFile {
	private int order;
	private String text;

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}

/*
 * Holds one item's file number and size as strings, both "0" until set.
 */
package org.teltevik.eng.passover;

public class FileList {
	private String file_no = "0";
	private String file_size = "0";
	
	public String getFileNo() {
		return this.file_no;
	}
	public void setFileNo(String f_no) {
		this.file_no = f_no;
	}
	public String getFileSize() {
		return this.file_size;
	}
	public void setFileSize(String f_size) {
		this.file_size = f_size;
	}
}

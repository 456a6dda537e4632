/*
 * SAX handler that turns each item element into a map with "file_no" and "file_size" keys and
 * collects the maps in list. startElement creates a FileList per item and marks which child's text
 * is being read, characters appends that text, and endElement copies both values into a map when
 * the item closes. For example, <item><file_no>7</file_no><file_size>1024</file_size></item> gives
 * {file_no="7", file_size="1024"}. getParsedData returns the list started by the last
 * startDocument.
 */
package org.teltevik.eng.passover;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXmlHandler extends DefaultHandler {
	private FileList fList;
	private String position = "";
	
	public ArrayList<HashMap<String, Object>> list;
	
	public ArrayList<HashMap<String, Object>> getParsedData() {
		return this.list;
	}
	
	@Override
	public void startDocument() throws SAXException {
		this.list = new ArrayList<HashMap<String, Object>>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (qName.equals("item")) {
			// file_no and file_size must appear inside an item, because fList is only created
			// here.
			this.fList = new FileList();
		} else if (qName.equals("file_no")) {
			this.position = "file_no";
			// Cleared so that characters appends to an empty string instead of the default "0"; an
			// item without this child keeps "0".
			this.fList.setFileNo("");
		} else if (qName.equals("file_size")) {
			this.position = "file_size";
			this.fList.setFileSize("");
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Clearing the marker on every closing tag keeps whitespace between elements out of the
		// fields.
		this.position = "";
		if (qName.equals("item")) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			
			item.put("file_no", this.fList.getFileNo());
			item.put("file_size", this.fList.getFileSize());
			
			this.list.add(item);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if (position.equals("file_no")) {
			this.fList.setFileNo(this.fList.getFileNo() + new String(ch, start, length).trim());	// the text may come in parts; trim to get rid of \n
		} else if (position.equals("file_size")) {
			this.fList.setFileSize(this.fList.getFileSize() + new String(ch, start, length).trim());	// the text may come in parts; trim to get rid of \n
		}
	}
}

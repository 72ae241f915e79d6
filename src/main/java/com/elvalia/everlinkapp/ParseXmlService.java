/*
 * Parses an XML stream with the platform DOM parser and maps each element child of the root to its
 * full text content.
 */
package com.elvalia.everlinkapp;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a flat XML file (a root holding simple elements) into element name -> text.
 */
public class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(inStream).getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Whitespace, text and comment nodes between elements are skipped; a repeated element
			// name keeps its last value, since put overwrites.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hashMap.put(child.getNodeName(), child.getTextContent());
			}
		}
		return hashMap;
	}
}

/*
 * Mutable tree node for message bodies, holding a name, optional text and an ordered child list
 * that may contain several children with the same name. Lookups return the first match, appends
 * always add at the end, and getChildOrAppend reuses a match or creates one. The raw bytes of a
 * received message can be attached to a node.
 */
package com.cytetor.esb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 报文树的一个节点：名称、文本以及有序的子节点
 */
public class SocketParam {

	private String name;

	private String text;

	/**
	 * getChildren returns this live list, so a caller's edits change the tree directly.
	 */
	private List<SocketParam> children = new ArrayList<SocketParam>();

	//原始报文
	private byte[] original;

	public SocketParam(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<SocketParam> getChildren() {
		return children;
	}

	/**
	 * 第一个同名子节点，没有时返回null
	 */
	public SocketParam getChild(String name) {
		for (SocketParam child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getChildText(String name) {
		SocketParam child = getChild(name);
		return child == null ? null : child.getText();
	}

	public SocketParam appendChild(String name) {
		SocketParam child = new SocketParam(name);
		children.add(child);
		return child;
	}

	public SocketParam appendChild(String name, String text) {
		SocketParam child = appendChild(name);
		child.setText(text);
		return child;
	}

	public SocketParam getChildOrAppend(String name) {
		SocketParam child = getChild(name);
		return child == null ? appendChild(name) : child;
	}

	/**
	 * 删除所有同名子节点
	 */
	public void remove(String name) {
		// Removing through the iterator lets entries be deleted during the loop; every match goes,
		// not only the first.
		for (Iterator<SocketParam> it = children.iterator(); it.hasNext();) {
			if (it.next().getName().equals(name)) {
				it.remove();
			}
		}
	}

	public byte[] getOriginal() {
		return original;
	}

	public void setOriginal(byte[] original) {
		this.original = original;
	}
}

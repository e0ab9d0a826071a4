package com.garmedor.taskforce.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The previews of a log entry's attachments, with the server's answer code.
 */
public class AttachmentsPreview {
	private int code;
	private String description = "";
	private List<Previews> previewses = new ArrayList<Previews>();

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Previews> getPreviewses() {
		return previewses;
	}

	public void setPreviewses(List<Previews> previewses) {
		this.previewses = previewses;
	}
}

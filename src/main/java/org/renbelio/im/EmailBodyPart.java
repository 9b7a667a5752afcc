/*
 * Holds one part of an email: its position number, a type from the BODY_PART constants, optional
 * text, an optional file name and a validFile flag that starts at 1. toJSON turns the part into a
 * JSON object for output.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class EmailBodyPart {
	public static int BODY_PART_TEXT = 1;
	public static int BODY_PART_HTML = 2;
	public static int BODY_PART_BINARY = 3;
	public static int BODY_PART_ATTACHEMENT = 4;

	private int numberId;
	private int bodyType;
	private String textBodyPart;
	private String fileName;
	private int validFile;

	public EmailBodyPart(int numberId, int bodyType) {
		this.numberId = numberId;
		this.bodyType = bodyType;
		this.textBodyPart = null;
		this.fileName = null;
		this.validFile = 1;

	}

	/**
	 * Returns null if building the object throws. The filename key appears only when a name is
	 * set, and with org.json a null textBodyPart leaves that key out too.
	 */
	public JSONObject toJSON() {

		try {

			JSONObject lvJSON = new JSONObject();
			lvJSON.put("id", numberId);
			lvJSON.put("bodyType", bodyType);
			lvJSON.put("textBodyPart", textBodyPart);
			if (fileName != null)
				lvJSON.put("filename", fileName);

			lvJSON.put("validFile", validFile);

			return lvJSON;

		} catch (Exception e) {
		}
		return null;

	}

	public int getValidFile() {
		return validFile;
	}

	public void setValidFile(int validFile) {
		this.validFile = validFile;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setBodyText(String body) {
		textBodyPart = body;
	}

	public int getNumberId() {
		return numberId;
	}

	public int getBodyType() {
		return bodyType;
	}

	public String getTextBodyPart() {
		return textBodyPart;
	}

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

}

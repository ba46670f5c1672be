/*
 * Models the editor configuration as nested objects. document carries file type, key, title, URL
 * and a Permissions block. editorConfig carries mode, language, callback URL, a User and a
 * Customization block. The flags are Boolean wrappers, so an unset flag stays null instead of
 * false.
 */
package com.telrevel.doc.api.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * Configuration handed to the ONLYOFFICE document editor: the document, the editor settings and,
 * when JWT is enabled, a token signed over both.
 */
@Data
public class OnlyofficeConfigVo implements Serializable {
	private Document document;
	private EditorConfig editorConfig;
	private String token;

	@Data
	public static class Document implements Serializable {
		private String fileType;
		private String key;
		private String title;
		private String url;
		private Permissions permissions;
	}

	@Data
	public static class Permissions implements Serializable {
		private Boolean chat;
		private Boolean comment;
		private Boolean modifyFilter;
		private Boolean copy;
		private Boolean download;
		private Boolean print;
	}

	@Data
	public static class EditorConfig implements Serializable {
		private String mode;
		private String lang;
		private User user;
		private Customization customization;
		private String callbackUrl;
	}

	@Data
	public static class User implements Serializable {
		private String id;
		private String name;
	}

	@Data
	public static class Customization implements Serializable {
		private String uiTheme;
		private Boolean forcesave;
		private Boolean help;
		private String zoom;
	}
}

/*
 * Carries an uploaded file's URL and name.
 */
package com.telrevel.doc.vo;

import lombok.Data;

@Data
public class FileUploadResult {
    private String url;
    private String name;

    /**
     * Because this constructor is declared, Lombok generates no other, so both values are
     * required.
     */
    public FileUploadResult(String url, String name) {
        this.url = url;
        this.name = name;
    }

    @Override
    public String toString() {
        return "FileUploadResultVo(url=" + getUrl() + ", name=" + getName() + ")";
    }
}

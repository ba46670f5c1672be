/*
 * A serializable Lombok data holder describing one uploaded file by id, UUID, type, URL, key and
 * charset.
 */
package com.telrevel.doc.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class UploadOriginFileVo implements Serializable {

    private Long fileId;

    private String fileUuid;

    private String fileType;

    private String url;

    private String key;

    private String charset;

}

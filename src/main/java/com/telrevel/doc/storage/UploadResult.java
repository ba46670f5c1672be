/*
 * Pairs the public URL of an uploaded file with its object key.
 */
package com.telrevel.doc.storage;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UploadResult {

    private String fileUrl;

    private String objectPath;
}

/*
 * Defines the operations every storage backend provides: report its type, upload a file, turn a
 * stored record into an access URL, and delete a stored object.
 */
package com.telrevel.doc.storage;

import com.telrevel.doc.x.result.ApiResult;
import org.springframework.web.multipart.MultipartFile;

public interface FileStorage {

    StorageType getStorageType();

    ApiResult<UploadResult> upload(MultipartFile file, String userId);

    String resolveAccessUrl(String fileUuid, String storedUrl);
    
    void delete(String fileUuid, String objectPath);
}

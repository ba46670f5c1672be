/*
 * Keys every injected FileStorage bean by its storage type's integer value, then hands out
 * handlers by stored type or by configured type. Spring runs init after injecting the list,
 * filling a static map that both lookups read, so they find nothing before then.
 */
package com.telrevel.doc.storage;

import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class StorageRouter {

    @Resource
    private List<FileStorage> handlers;

    private static final Map<Integer, FileStorage> handlerMap = new HashMap<>();

    @PostConstruct
    private void init(){
        handlers.forEach(handler->{
            // When two handlers report the same value, the later one in the list replaces the
            // earlier.
            FileStorage put = handlerMap.put(handler.getStorageType().getValue(), handler);
        });
    }

    public static FileStorage getHandler(Integer fileChunkStorageType){
        // An unregistered type falls back to the disk handler, which is itself null if no disk
        // handler was registered.
        return handlerMap.getOrDefault(fileChunkStorageType, handlerMap.get(StorageType.DISK.getValue()));
    }

    public FileStorage getCurrentHandler(){
        return handlerMap.get(resolveStorageType().getValue());
    }

    public StorageType resolveStorageType(){
        String storageType = SystemConfigHolder.getWikiStorage().getFileStorageType();
        if (StringUtils.isBlank(storageType)){
            throw new AssertionException(ErrorMessage.FILE_STORAGE_METHOD_NOT_CONFIGURED);
        }
        // A non-blank code that fromCode does not recognise yields null, so it resolves to DISK
        // instead of failing.
        StorageType storageTypeValue = StorageType.fromCode(storageType);
        if(storageTypeValue != null){
            return storageTypeValue;
        }
        return StorageType.DISK;
    }

}

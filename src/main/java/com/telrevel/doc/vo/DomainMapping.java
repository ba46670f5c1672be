/*
 * Holds a visit domain with the type, numeric id and UUID it maps to; Lombok supplies accessors,
 * equality and hash code.
 */
package com.telrevel.doc.vo;

import lombok.Data;

@Data
public class DomainMapping {
    private String visitDomain;
    private Integer mappingType;
    private Long mappingId;
    private String mappingUuid;

    @Override
    public String toString() {
        return "DomainMappingVo(visitDomain=" + getVisitDomain() + ", mappingType=" + getMappingType() + ", mappingId="
                + getMappingId() + ", mappingUuid=" + getMappingUuid() + ")";
    }
}

/*
 * A Lombok bean holding an auth type and a list of space ids, built through its builder, its
 * all-args constructor or its no-args constructor.
 */
package com.telrevel.doc.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SpaceListParam {
    private String authType;
    private List<Long> spaceIds;
}

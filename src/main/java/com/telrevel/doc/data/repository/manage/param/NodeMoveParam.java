/*
 * Holds the node to move, the target node id and a target type code.
 */
package com.telrevel.doc.data.repository.manage.param;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class NodeMoveParam {
    private Long id;
    private Long targetId;
    private Integer targetType;
}

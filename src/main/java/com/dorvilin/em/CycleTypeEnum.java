/*
 * Each constant carries an Integer type code, 0 or 1.
 */
package com.dorvilin.em;

public enum CycleTypeEnum {
    间隔查询(0),
    递增查询(1);
    private Integer type;
    CycleTypeEnum(Integer type){
        this.type=type;
    }

    public Integer getType() {
        return type;
    }
}

/*
 * Lists the read operations, each with a numeric id and the module type it reads; fromId finds a
 * spec by id with a linear scan and returns null for an unknown id.
 */
package com.ralvavo.dc.service.module;

public enum OperateSpec {
    SHT30_READ(1, ModuleDefine.ModuleType.SHT30),
    TM7705_READ(2, ModuleDefine.ModuleType.TM7705);

    private final int id;
    private final ModuleDefine.ModuleType moduleType;

    OperateSpec(int id, ModuleDefine.ModuleType moduleType) {
        this.id = id;
        this.moduleType = moduleType;
    }

    public int getId() {
        return id;
    }

    public ModuleDefine.ModuleType getModuleType() {
        return moduleType;
    }

    public static OperateSpec fromId(int id) {
        for (OperateSpec spec : values()) {
            if (spec.id == id) {
                return spec;
            }
        }
        return null;
    }
}
